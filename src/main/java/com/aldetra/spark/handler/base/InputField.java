package com.aldetra.spark.handler.base;

import java.io.Serializable;

/**
 * A source column, the WifiTrack field it fills and its inputFieldType name.
 */
public class InputField implements Serializable {
	private static final long serialVersionUID = -1562263117354183460L;
	private String fieldName;
	private String asField;
	private String type;

	public InputField(String fieldName, String asField, String type) {
		this.fieldName = fieldName;
		this.asField = asField;
		this.type = type;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getAsField() {
		return asField;
	}

	public String getType() {
		return type;
	}
}
