/*
 * Keeps per-wifiId, per-day track counts. update tallies tracks into a nested map keyed first by
 * wifiId, then by yyyyMMdd day. insertData and deleteData then push those tallies into WIFI_COUNT
 * with a sign of +1 or -1, using one MERGE per (wifiId, day) pair. add is synchronized on the
 * class, so concurrent pushes in one JVM run their merges one after another.
 */
package com.aldetra.spark.mould.wifi;

import com.aldetra.model.hbase.WifiTrack;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Wifi track counts per wifiId and day, kept in the configuration database's WIFI_COUNT table.
 */
public class WifiCount {

	/**
	 * Counts the track under its wifiId and day (yyyyMMdd of wifiTime).
	 */
	public static void update(WifiTrack track, Map<String, Map<String, Integer>> countMap) {
		// wifiTime is a yyyyMMddHHmmss number, so dividing by 1000000 drops HHmmss, e.g.
		// 20260101083000 / 1000000 = 20260101.
		String day = String.valueOf(track.getWifiTime() / 1000000);
		// The inner map is created the first time a wifiId is seen; merge then starts the day at 1
		// or adds 1 to it.
		countMap.computeIfAbsent(track.getWifiId(), k -> new HashMap<String, Integer>()).merge(day, 1, Integer::sum);
	}

	/**
	 * Adds the counts; endTime is the time they are current to.
	 */
	public static void insertData(Connection conn, Map<String, Map<String, Integer>> countMap, String endTime)
			throws SQLException {
		add(conn, countMap, endTime, 1);
	}

	public static void deleteData(Connection conn, Map<String, Map<String, Integer>> countMap, String endTime)
			throws SQLException {
		add(conn, countMap, endTime, -1);
	}

	/**
	 * A matched (wifiId, day) row gets the signed count added to TOTAL; an unmatched pair is
	 * inserted with the signed count as its TOTAL. Both branches stamp UPDATE_TIME with endTime.
	 */
	private static synchronized void add(Connection conn, Map<String, Map<String, Integer>> countMap, String endTime,
			int sign) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement("MERGE INTO WIFI_COUNT T USING (SELECT CAST(? AS VARCHAR(100)) "
				+ "WIFI_ID, CAST(? AS VARCHAR(8)) COUNT_DATE FROM DUAL) S "
				+ "ON (T.WIFI_ID = S.WIFI_ID AND T.COUNT_DATE = S.COUNT_DATE) "
				+ "WHEN MATCHED THEN UPDATE SET T.TOTAL = T.TOTAL + ?, T.UPDATE_TIME = ? "
				+ "WHEN NOT MATCHED THEN INSERT (WIFI_ID, COUNT_DATE, TOTAL, UPDATE_TIME) VALUES (S.WIFI_ID, S.COUNT_DATE, ?, ?)")) {
			for (Map.Entry<String, Map<String, Integer>> wifi : countMap.entrySet()) {
				for (Map.Entry<String, Integer> day : wifi.getValue().entrySet()) {
					ps.setString(1, wifi.getKey());
					ps.setString(2, day.getKey());
					// Parameters 3 and 5 both carry the signed count, e.g. 3 tracks under
					// deleteData give -3. Parameters 4 and 6 both carry endTime.
					ps.setLong(3, sign * day.getValue());
					ps.setString(4, endTime);
					ps.setLong(5, sign * day.getValue());
					ps.setString(6, endTime);
					ps.executeUpdate();
				}
			}
		}
	}
}
