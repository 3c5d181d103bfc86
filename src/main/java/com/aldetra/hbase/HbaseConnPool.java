package com.aldetra.hbase;

import java.io.IOException;

import org.apache.hadoop.hbase.client.Connection;

/**
 * One HBase connection shared within the JVM; callers do not close it.
 */
public class HbaseConnPool {
	private static Connection conn;

	public static synchronized Connection getConn() throws IOException {
		if (conn == null || conn.isClosed()) {
			conn = HbaseUtils.getConn();
		}
		return conn;
	}
}
