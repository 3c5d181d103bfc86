package com.aldetra.model.spark;

import java.io.Serializable;

/**
 * A schedule of one source database: its kind, JDBC settings, the DataType name of its tracks and
 * the time window (yyyy-MM-dd HH:mm:ss) to load or remove.
 */
public class DbScheduler implements Serializable {
	private static final long serialVersionUID = -2300926451925734427L;
	private int id;
	private String dbType;
	private String url;
	private String userName;
	private String password;
	private String dataType;
	private String startTime;
	private String endTime;

	public DbScheduler(int id, String dbType, String url, String userName, String password, String dataType,
			String startTime, String endTime) {
		this.id = id;
		this.dbType = dbType;
		this.url = url;
		this.userName = userName;
		this.password = password;
		this.dataType = dataType;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public int getId() {
		return id;
	}

	public String getDbType() {
		return dbType;
	}

	public String getUrl() {
		return url;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public String getDataType() {
		return dataType;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getEndTime() {
		return endTime;
	}
}
