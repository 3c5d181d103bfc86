package com.aldetra.model.hbase;

import java.util.List;

import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;

/**
 * A track stored as one data row (info cells named by getHFieldNames) and the index rows of its
 * rule class.
 */
public abstract class HbaseTrackModel {
	/**
	 * Key of the row the model was read from.
	 */
	protected byte[] rowKey;

	public abstract String[] getHFieldNames();

	public abstract void convertResultTo(String family, Result result);

	public abstract byte[] createDataRowKey(byte[] startRowKey, String tableName);

	public abstract List<Put> generateIndexRow(byte[] startRowKey, byte[] dataRowKey)
			throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException;

	/**
	 * A time cell's text as a long; 0 when the cell is missing.
	 */
	protected static long toLong(String text) {
		return text == null ? 0 : Long.parseLong(text);
	}
}
