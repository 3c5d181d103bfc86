/*
 * Lists the kinds an input field can be, each with a Chinese label kept in value.
 */
package com.aldetra.utils;

public enum inputFieldType {
	
	ID("表主键"),
	NORMAL("普通"),
	TIME("时间筛选"),
	TIMEFORMAT("时间格式"),
	DATEFORMAT("日期格式"),
	CARNUM("车牌号码"),
	MAC("MAC地址"),
	IDCARD("身份证号"),
	UNIQUERELATIONID("唯一关联Id"),
	CODECOLUMN("码表映射");
	
	
	public final String value;
	
	private inputFieldType(String value) {
		this.value = value;
	}
	
	
}
