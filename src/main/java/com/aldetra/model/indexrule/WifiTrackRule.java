/*
 * Builds HBase index keys and a unique-filter payload for WiFi track queries with two rules: byte
 * 1 when mac is non-zero, byte 2 when only wifiId is. getStartIndex and getStopIndex prepend that
 * byte to the chosen value and a time bound. They return an empty key when the time or both key
 * fields are zero.
 */
package com.aldetra.model.indexrule;

import com.google.gson.Gson;
import com.aldetra.hbase.UniqueFilter;
import com.aldetra.hbase.proto.WifiTrackTableEndPoint;
import com.aldetra.utils.StringUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.hadoop.hbase.util.Bytes;

public class WifiTrackRule {
	public static Map<Byte, String[]> ruleMap = new LinkedHashMap<Byte, String[]>();
	public static int RegionMaxData = 50000000;// Region最大数据量
	public static int incrementRegionNum = 30;// 每次增量的Region数

	static {
		ruleMap.put(Byte.valueOf("1"),
				new String[] { "mac", "wifiTime", "wifiId" });
		ruleMap.put(Byte.valueOf("2"), new String[] { "wifiId", "wifiTime" });

	}

	/**
	 * mac takes precedence over wifiId; null is returned when both are zero.
	 */
	public static byte[] getIndexRule(WifiTrackTableEndPoint.WifiTrackTableRequest.condition.Builder con) {
		byte[] bs = null;
		if (con.getMac() != 0) {
			bs = new byte[] { 1 };
		} else if (con.getWifiId() != 0) {
			bs = new byte[] { 2 };
		}
		return bs;
	}

	public static byte[] getStartIndex(WifiTrackTableEndPoint.WifiTrackTableRequest.condition.Builder con) {
		byte[][] bs = {};
		if (con.getQueryStartTime() != 0) {
			if (con.getMac() != 0) {
				bs = new byte[][] { new byte[] { 1 }, Bytes.toBytes(con.getMac()), Bytes.toBytes(con.getQueryStartTime())};
			} else if (con.getWifiId() != 0) {
				bs = new byte[][] { new byte[] { 2 }, Bytes.toBytes(con.getWifiId()), Bytes.toBytes(con.getQueryStartTime())};
			} 
		}
		return Bytes.add(bs);
	}

	public static byte[] getStopIndex(WifiTrackTableEndPoint.WifiTrackTableRequest.condition.Builder con) {
		byte[][] bs = {};
		if (con.getQueryEndTime() != 0) {
			if (con.getMac() != 0) {
				// The end time is raised by one so an exclusive upper bound still includes rows at
				// queryEndTime itself.
				bs =  new byte[][] { new byte[] { 1 }, Bytes.toBytes(con.getMac()), Bytes.toBytes(con.getQueryEndTime() + 1L) };
			} else if (con.getWifiId() != 0) {
				bs =  new byte[][] { new byte[] { 2 }, Bytes.toBytes(con.getWifiId()), Bytes.toBytes(con.getQueryEndTime() + 1L) };
			} 
		}
		return Bytes.add(bs);
	}

	public static byte[] getUniqueFilter(String mac ) {
		UniqueFilter uniqueFilter = null;
		if (StringUtils.isNotEmpty(mac)) {
			uniqueFilter = new UniqueFilter();
			uniqueFilter.setFilterColumn("mac");
			uniqueFilter.setValue(mac);
		}
		// Returns null when isNotEmpty rejects mac, so callers send no filter.
		if (uniqueFilter == null) {
			return null;
		}
		Gson gson = new Gson();
		return Bytes.toBytes(gson.toJson(uniqueFilter));
	}
	
}
