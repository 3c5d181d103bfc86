/*
 * An immutable pair read from DB_TABLE. The id selects the table's INPUT_FIELD rows, and the name
 * becomes the JDBC dbtable option.
 */
package com.aldetra.model.spark;

import java.io.Serializable;

/**
 * One source table of a schedule.
 */
public class DbTable implements Serializable {
	private static final long serialVersionUID = 6020837170398611349L;
	private int id;
	private String tableName;

	public DbTable(int id, String tableName) {
		this.id = id;
		this.tableName = tableName;
	}

	public int getId() {
		return id;
	}

	public String getTableName() {
		return tableName;
	}
}
