/*
 * Reads the configuration database over plain JDBC. getConfDBConn opens a connection that the
 * caller owns and closes. Each reader takes that connection, runs one parameterized query and
 * returns the rows as model objects in a fixed order. The readers chain together: a schedule's ID
 * selects its DB_TABLE rows, and a table's ID selects its INPUT_FIELD rows.
 */
package com.aldetra.spark.database;

import com.aldetra.model.spark.DbScheduler;
import com.aldetra.model.spark.DbTable;
import com.aldetra.spark.handler.base.InputField;
import com.aldetra.utils.ServerConf;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The configuration database: schedules, their tables and fields, wifi counts and mappings.
 */
public class OracleUtils {

	public static Connection getConfDBConn() throws SQLException {
		// Opens a new connection on each call; InsertDataFactory opens one and reuses it for every
		// read.
		return DriverManager.getConnection(ServerConf.confDbUrl, ServerConf.confDbUser, ServerConf.confDbPassword);
	}

	/**
	 * The schedules whose tracks are of the given DataType name.
	 */
	public static List<DbScheduler> getSchedulers(Connection conn, String dataType) throws SQLException {
		List<DbScheduler> list = new ArrayList<DbScheduler>();
		// ORDER BY ID keeps the schedules, and so the load order, the same from run to run; no
		// match gives an empty list.
		try (PreparedStatement ps = conn.prepareStatement("SELECT ID, DB_TYPE, URL, USER_NAME, PASSWORD, "
				+ "DATA_TYPE, START_TIME, END_TIME FROM DB_SCHEDULER WHERE DATA_TYPE = ? ORDER BY ID")) {
			// Callers pass the enum's name, such as DataType.WIFI.name(), not its value.
			ps.setString(1, dataType);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					// Columns are read by position, so the select list must stay in the order of
					// the DbScheduler constructor's parameters.
					list.add(new DbScheduler(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getString(4),
							rs.getString(5), rs.getString(6), rs.getString(7), rs.getString(8)));
				}
			}
		}
		return list;
	}

	public static List<DbTable> getTables(Connection conn, int schedulerId) throws SQLException {
		List<DbTable> list = new ArrayList<DbTable>();
		try (PreparedStatement ps = conn
				.prepareStatement("SELECT ID, TABLE_NAME FROM DB_TABLE WHERE SCHEDULER_ID = ? ORDER BY ID")) {
			ps.setInt(1, schedulerId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					list.add(new DbTable(rs.getInt(1), rs.getString(2)));
				}
			}
		}
		return list;
	}

	/**
	 * The table's fields in SORT_NO order; the first one is the track's id.
	 */
	public static List<InputField> getFields(Connection conn, int tableId) throws SQLException {
		List<InputField> list = new ArrayList<InputField>();
		// SORT_NO fixes the order of the columns that getTableData selects and sorts by.
		try (PreparedStatement ps = conn.prepareStatement(
				"SELECT FIELD_NAME, AS_FIELD, FIELD_TYPE FROM INPUT_FIELD WHERE TABLE_ID = ? ORDER BY SORT_NO")) {
			ps.setInt(1, tableId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					list.add(new InputField(rs.getString(1), rs.getString(2), rs.getString(3)));
				}
			}
		}
		return list;
	}
}
