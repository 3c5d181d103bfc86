package com.aldetra.hbase;

/**
 * Sent to an endpoint as JSON: only tracks whose data row holds value in the info column
 * filterColumn are kept, which removes the hash collisions of the index.
 */
public class UniqueFilter {
	private String filterColumn;
	private String value;

	public String getFilterColumn() {
		return filterColumn;
	}

	public void setFilterColumn(String filterColumn) {
		this.filterColumn = filterColumn;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
