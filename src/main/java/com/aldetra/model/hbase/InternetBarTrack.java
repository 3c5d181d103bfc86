/*
 * An internet-bar session record stored in HBase, plus builders for the endpoint query condition.
 * For a query, ids become String hashes, the index type is picked by which time is searched, and
 * InternetBarTrackRule then derives the scan start and stop keys from that same builder. For a
 * write, createDataRowKey makes the data row key from a region prefix and generateIndexRow makes
 * one index row per rule ending in that key. convertResultTo turns a stored row back into the
 * fields.
 */
package com.aldetra.model.hbase;

import com.google.protobuf.ByteString;
import com.aldetra.hbase.RowKeyUtils;
import com.aldetra.hbase.proto.InternetBarTrackTableEndPoint;
import com.aldetra.model.indexrule.InternetBarTrackRule;
import com.aldetra.utils.StringUtils;

import java.io.Serializable;
import java.util.List;

import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;

public class InternetBarTrack extends HbaseTrackModel implements Serializable{

	private static final long serialVersionUID = -4813213425063694174L;
	private String id;
	private String idCard;
	private String xm;
	private String barId;                 //网吧id
    private String computerNum;          //计算机代码
    /**
     * Both times are primitive long, so generateIndexRow writes them as 8-byte longs rather than
     * hashes.
     */
    private long onlineTime;         //上机时间
    private long offlineTime;            //下机时间
	
	/**
	 * Null or empty strings become hash 0. Index type and bar id must be on the builder before
	 * getStartIndex and getStopIndex run, since they read them back; idCard and xm only travel in
	 * the request.
	 */
	public static InternetBarTrackTableEndPoint.InternetBarTrackTableRequest.condition getQueryConForOnlineTime(String idCard, 
			String xm,
			String barId, 
			long queryStartTime, 
			long queryEndTime,
			int sourceIndex){
		
		InternetBarTrackTableEndPoint.InternetBarTrackTableRequest.condition.Builder con
		= InternetBarTrackTableEndPoint.InternetBarTrackTableRequest.condition.newBuilder();
		con.setIdCard(StringUtils.isNotEmpty(idCard) == true ? idCard.hashCode() : 0);
		con.setXm(StringUtils.isNotEmpty(xm) == true ? xm.hashCode() : 0);
		con.setBarId(StringUtils.isNotEmpty(barId) == true ? barId.hashCode() : 0);
		con.setQueryStartTime(queryStartTime);
		con.setQueryEndTime(queryEndTime);
		con.setSourceIndex(sourceIndex);
		
		con.setIndexType(ByteString.copyFrom(InternetBarTrackRule.getIndexRule(1)));
		con.setStartRowKey(ByteString.copyFrom(InternetBarTrackRule.getStartIndex(con)));
		con.setStopRowKey(ByteString.copyFrom(InternetBarTrackRule.getStopIndex(con)));
		
		// The unique filter holds the raw bar id, not its hash, and stays unset when barId is
		// empty.
		if(StringUtils.isNotEmpty(barId) == true){
			con.setUniqueFilter(ByteString.copyFrom(InternetBarTrackRule.getUniqueFilter(barId)));
		}
		
		return con.build();
	}
	
	/**
	 * Same as getQueryConForOnlineTime except that it selects index rule 2, keyed on bar id and
	 * offline time.
	 */
	public static InternetBarTrackTableEndPoint.InternetBarTrackTableRequest.condition getQueryConForOfflineTime(String idCard, 
			String xm,
			String barId, 
			long queryStartTime, 
			long queryEndTime,
			int sourceIndex){
		
		InternetBarTrackTableEndPoint.InternetBarTrackTableRequest.condition.Builder con
		= InternetBarTrackTableEndPoint.InternetBarTrackTableRequest.condition.newBuilder();
		con.setIdCard(StringUtils.isNotEmpty(idCard) == true ? idCard.hashCode() : 0);
		con.setXm(StringUtils.isNotEmpty(xm) == true ? xm.hashCode() : 0);
		con.setBarId(StringUtils.isNotEmpty(barId) == true ? barId.hashCode() : 0);
		con.setQueryStartTime(queryStartTime);
		con.setQueryEndTime(queryEndTime);
		con.setSourceIndex(sourceIndex);
		
		con.setIndexType(ByteString.copyFrom(InternetBarTrackRule.getIndexRule(2)));
		con.setStartRowKey(ByteString.copyFrom(InternetBarTrackRule.getStartIndex(con)));
		con.setStopRowKey(ByteString.copyFrom(InternetBarTrackRule.getStopIndex(con)));
		
		if(StringUtils.isNotEmpty(barId) == true){
			con.setUniqueFilter(ByteString.copyFrom(InternetBarTrackRule.getUniqueFilter(barId)));
		}
		
		return con.build();
	}

	/**
	 * Built lazily by getHFieldNames and null until then, unless setFieldNames fills it.
	 */
	private String[] fieldNames;

	@Override
	public String[] getHFieldNames() {
		// These names are the same columns convertResultTo reads back.
		if (fieldNames == null) {
			fieldNames = new String[] {"id", "idCard","xm","barId",
					"computerNum","onlineTime","offlineTime"};
		}
		return fieldNames;
	}
	
	
	@Override
	public void convertResultTo(String family, Result result) {
		// Every column is read as a string; the two times are turned back into long by toLong.
		this.id = Bytes.toString(result.getValue(family.getBytes(), "id".getBytes()));
		this.idCard = Bytes.toString(result.getValue(family.getBytes(), "idCard".getBytes()));
		this.xm = Bytes.toString(result.getValue(family.getBytes(), "xm".getBytes()));
		this.barId = Bytes.toString(result.getValue(family.getBytes(), "barId".getBytes()));
		this.computerNum = Bytes.toString(result.getValue(family.getBytes(), "computerNum".getBytes()));
		this.onlineTime = toLong(Bytes.toString(result.getValue(family.getBytes(), "onlineTime".getBytes())));
		this.offlineTime = toLong(Bytes.toString(result.getValue(family.getBytes(), "offlineTime".getBytes())));
		// The data row's own key is kept in the inherited rowKey.
		this.rowKey = result.getRow();
	}
	
	/**
	 * Key is startRowKey, '|', the 8 bytes of a random double, the 4-byte table-name hash and the
	 * 4-byte id hash, so a 4-byte prefix gives 21 bytes. The random part keeps rows with the same
	 * id and table apart; id must not be null here.
	 */
	@Override
	public byte[] createDataRowKey(byte[] startRowKey, String tableName){
		byte[] split = "|".getBytes();
		byte[] randomNum = Bytes.toBytes(Math.random());
		byte[] source = Bytes.toBytes(tableName.hashCode());
		byte[] id = Bytes.toBytes(this.id.hashCode());	
		
		byte[][] bs = new byte[][]{startRowKey, split, randomNum, source, id};  
		byte[] rowKey = Bytes.add(bs); 
		return rowKey;
	}	
	
	/**
	 * One Put per rule-map entry, so each record yields two index rows that share dataRowKey.
	 */
	@Override
	public List<Put> generateIndexRow(byte[] startRowKey, byte[] dataRowKey)
			throws NoSuchFieldException, SecurityException,
			IllegalArgumentException, IllegalAccessException {
		
		// Index rows follow the online- and offline-time rule map, whose field names must be
		// declared fields of this class.
		return RowKeyUtils.generateIndexRow(this, startRowKey, dataRowKey, 
				InternetBarTrackRule.ruleMap);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getIdCard() {
		return idCard;
	}

	public void setIdCard(String idCard) {
		this.idCard = idCard;
	}

	/**
	 * Returns null until getHFieldNames or setFieldNames has filled the array.
	 */
	public String[] getFieldNames() {
		return fieldNames;
	}

	public void setFieldNames(String[] fieldNames) {
		this.fieldNames = fieldNames;
	}

	public String getXm() {
		return xm;
	}

	public void setXm(String xm) {
		this.xm = xm;
	}

	public String getBarId() {
		return barId;
	}

	public void setBarId(String barId) {
		this.barId = barId;
	}

	public String getComputerNum() {
		return computerNum;
	}

	public void setComputerNum(String computerNum) {
		this.computerNum = computerNum;
	}

	public long getOfflineTime() {
		return offlineTime;
	}

	public void setOfflineTime(long offlineTime) {
		this.offlineTime = offlineTime;
	}

	public long getOnlineTime() {
		return onlineTime;
	}

	public void setOnlineTime(long onlineTime) {
		this.onlineTime = onlineTime;
	}

}
