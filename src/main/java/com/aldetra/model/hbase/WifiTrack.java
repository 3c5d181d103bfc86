/*
 * Maps one wifi sighting between an HBase data row and its fields. convertResultTo fills the
 * fields from a Result of any family, getHFieldNames names the cells that
 * HbaseUtils.convertEntityToPut writes, createDataRowKey derives the row key from the table name
 * and id, and generateIndexRow hands the model to RowKeyUtils with WifiTrackRule's rules.
 */
package com.aldetra.model.hbase;

import com.aldetra.hbase.RowKeyUtils;
import com.aldetra.model.indexrule.WifiTrackRule;

import java.io.Serializable;
import java.util.List;

import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;

public class WifiTrack extends HbaseTrackModel implements Serializable {

	private static final long serialVersionUID = 2716519016542411207L;
	/**
	 * Public, unlike the other fields; its hash forms the second half of the data row key.
	 */
	public String id;
	private String mac;
	private String wifiId;
	/**
	 * yyyyMMddHHmmss; a primitive long, so index rows hold it as 8 ordered bytes.
	 */
	private long wifiTime;

	@Override
	public String[] getHFieldNames() {
		// Each name must be a declared field of this class, because convertEntityToPut looks it up
		// with getDeclaredField; an unknown name throws NoSuchFieldException.
		return new String[] { "id", "mac", "wifiId", "wifiTime" };
	}

	@Override
	public void convertResultTo(String family, Result result) {
		this.id = Bytes.toString(result.getValue(family.getBytes(), "id".getBytes()));
		this.mac = Bytes.toString(result.getValue(family.getBytes(), "mac".getBytes()));
		this.wifiId = Bytes.toString(result.getValue(family.getBytes(), "wifiId".getBytes()));
		// A missing wifiTime cell gives 0 rather than a parse error.
		this.wifiTime = toLong(Bytes.toString(result.getValue(family.getBytes(), "wifiTime".getBytes())));
		this.rowKey = result.getRow();
	}

	/**
	 * The source table's name hash, then the id's hash: the key WifiHandler.removeData deletes.
	 */
	@Override
	public byte[] createDataRowKey(byte[] startRowKey, String tableName) {
		// Always 8 bytes, 4 from each int hash, and startRowKey is not used. The same id from the
		// same table gives the same key, so loading a row again writes over it instead of adding a
		// second one. A null id throws NullPointerException.
		return Bytes.add(Bytes.toBytes(tableName.hashCode()), Bytes.toBytes(this.id.hashCode()));
	}

	@Override
	public List<Put> generateIndexRow(byte[] startRowKey, byte[] dataRowKey)
			throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {
		return RowKeyUtils.generateIndexRow(this, startRowKey, dataRowKey, WifiTrackRule.ruleMap);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getWifiId() {
		return wifiId;
	}

	public void setWifiId(String wifiId) {
		this.wifiId = wifiId;
	}

	public long getWifiTime() {
		return wifiTime;
	}

	public void setWifiTime(long wifiTime) {
		this.wifiTime = wifiTime;
	}
}
