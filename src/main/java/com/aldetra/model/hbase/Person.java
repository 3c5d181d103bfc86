/*
 * Carries a profile as plain String maps keyed by name. It does no HBase reads or writes itself
 * and keeps whatever it is given, nulls included.
 */
package com.aldetra.model.hbase;

import java.util.Map;

/**
 * A person's profile row: the four fixed families, and every other family in tables.
 */
public class Person {
	/**
	 * Kept as text, unlike the byte[] rowKey of HbaseTrackModel.
	 */
	private String rowKey;
	private Map<String, Map<String, String>> tables;
	private Map<String, String> customData;
	private Map<String, String> tags;
	private Map<String, String> logs;
	private Map<String, String> examines;

	public String getRowKey() {
		return rowKey;
	}

	public void setRowKey(String rowKey) {
		this.rowKey = rowKey;
	}

	public Map<String, Map<String, String>> getTables() {
		return tables;
	}

	/**
	 * Stores the caller's map itself, not a copy, so later changes to that map show here; every
	 * setter of this class works the same way.
	 */
	public void setTables(Map<String, Map<String, String>> tables) {
		this.tables = tables;
	}

	public Map<String, String> getCustomData() {
		return customData;
	}

	public void setCustomData(Map<String, String> customData) {
		this.customData = customData;
	}

	public Map<String, String> getTags() {
		return tags;
	}

	public void setTags(Map<String, String> tags) {
		this.tags = tags;
	}

	public Map<String, String> getLogs() {
		return logs;
	}

	public void setLogs(Map<String, String> logs) {
		this.logs = logs;
	}

	public Map<String, String> getExamines() {
		return examines;
	}

	public void setExamines(Map<String, String> examines) {
		this.examines = examines;
	}
}
