package com.aldetra.spark.resource;

import com.aldetra.model.hbase.WifiTrack;
import com.aldetra.spark.database.OracleUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Source wifiIds and the wifiIds they stand for, from the configuration database's WIFI_TO_WIFI
 * table, read once when this class loads.
 */
public class WifiToWifiResource {
	public static Map<String, String> wifiToWifiMap = load();

	private static Map<String, String> load() {
		Map<String, String> map = new HashMap<String, String>();
		try (Connection conn = OracleUtils.getConfDBConn();
				PreparedStatement ps = conn.prepareStatement("SELECT SOURCE_WIFI_ID, WIFI_ID FROM WIFI_TO_WIFI");
				ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				map.put(rs.getString(1), rs.getString(2));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return map;
	}

	/**
	 * Replaces the track's wifiId by the one it stands for; false when it has none.
	 */
	public static boolean updateWifiId(WifiTrack track, Map<String, String> map) {
		String wifiId = map.get(track.getWifiId());
		if (wifiId == null) {
			return false;
		}
		track.setWifiId(wifiId);
		return true;
	}
}
