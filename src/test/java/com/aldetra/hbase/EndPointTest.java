/*
 * Exercises the coprocessor endpoints through TableScanner against the shared mini cluster. Each
 * test creates a table with HbaseUtils.createTable, passing 2 and an endpoint class, and writes
 * data rows plus their index rows into region 0 or 1. It then builds a protobuf condition with the
 * track's rule class: index type, start and stop row keys, time range and sometimes a unique
 * filter. With that condition it checks query, count and group answers. write lets a model
 * generate its own index rows, while writeRow builds them with RowKeyUtils and a rule map from
 * plain holder objects. sum folds the per-region key/count messages into one map, so answers from
 * both regions compare as a whole.
 */
package com.aldetra.hbase;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.aldetra.TestCluster;
import com.aldetra.hbase.endpoint.BayonetTrackEndPoint;
import com.aldetra.hbase.endpoint.HotelTrackEndPoint;
import com.aldetra.hbase.endpoint.HotspotTrackEndPoint;
import com.aldetra.hbase.endpoint.InternetBarTrackEndPoint;
import com.aldetra.hbase.endpoint.TrainTicketTrackEndPoint;
import com.aldetra.hbase.endpoint.WifiTrackEndPoint;
import com.aldetra.hbase.proto.BayonetTrackTableEndPoint.BayonetTrackTableRequest;
import com.aldetra.hbase.proto.HotelTrackTableEndPoint.HotelTrackTableRequest;
import com.aldetra.hbase.proto.HotspotTrackTableEndPoint.HotspotTrackTableRequest;
import com.aldetra.hbase.proto.InternetBarTrackTableEndPoint.InternetBarTrackTableRequest;
import com.aldetra.hbase.proto.TrainTicketTrackTableEndPoint.TrainTicketTrackTableRequest;
import com.aldetra.hbase.proto.WifiTrackTableEndPoint.WifiTrackTableRequest;
import com.aldetra.model.hbase.HbaseTrackModel;
import com.aldetra.model.hbase.InternetBarTrack;
import com.aldetra.model.hbase.WifiTrack;
import com.aldetra.model.indexrule.BayonetTrackRule;
import com.aldetra.model.indexrule.HotelTrackRule;
import com.aldetra.model.indexrule.HotspotTrackRule;
import com.aldetra.model.indexrule.TrainTicketTrackRule;
import com.aldetra.model.indexrule.WifiTrackRule;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class EndPointTest {
	/**
	 * Times are yyyyMMddHHmmss numbers at midnight, so adding HHmmss gives a time of day, e.g.
	 * DAY1 + 80000 = 20260101080000. DAY2 + 235959 is the last second of the second day.
	 */
	static final long DAY1 = 20260101000000L, DAY2 = 20260102000000L;

	@BeforeAll
	static void start() throws Exception {
		TestCluster.start();
	}

	static String table(String name, Class<?> endPoint) throws Exception {
		// Each test uses its own table name, so rows written by one test never show up in
		// another's answers.
		HbaseUtils.createTable(HbaseConnPool.getConn(), "aldetra:" + name, 2, endPoint);
		return "aldetra:" + name;
	}

	/** Writes a track as the loads do: its data row and its index rows, in region 0 or 1. */
	static byte[] write(String table, HbaseTrackModel track, int region) throws Exception {
		// getRegionNo gives the 4-byte region prefix, e.g. region 1 is {0,0,0,1} by the digit
		// layout HbaseLayerTest checks.
		byte[] start = RowKeyUtils.getRegionNo(region);
		Put p = HbaseUtils.convertEntityToPut(start, track, "src");
		try (Table t = HbaseUtils.getHTable(table)) {
			t.put(p);
			// Index rows are written after the data row, and each ends with the data row's key.
			t.put(track.generateIndexRow(start, p.getRow()));
		}
		return p.getRow();
	}

	static WifiTrack wifi(String id, String mac, String wifiId, long time) {
		WifiTrack t = new WifiTrack();
		t.setId(id);
		t.setMac(mac);
		t.setWifiId(wifiId);
		t.setWifiTime(time);
		return t;
	}

	/** Sums the per-region key / count entries of a count or group answer. */
	static Map<String, Long> sum(List<? extends Message> results) {
		// A TreeMap keeps the keys sorted. Equality with Map.of depends only on entries, not on
		// the map class.
		Map<String, Long> sums = new TreeMap<String, Long>();
		for (Message m : results) {
			// Fields are found by name through the descriptor, so any result type with key and
			// count fields works. Equal keys from different regions are added together.
			sums.merge((String) m.getField(m.getDescriptorForType().findFieldByName("key")),
					(Long) m.getField(m.getDescriptorForType().findFieldByName("count")), Long::sum);
		}
		return sums;
	}

	static Set<ByteString> keys(byte[]... rows) {
		Set<ByteString> set = new HashSet<ByteString>();
		for (byte[] r : rows) {
			// byte[] compares by identity, so keys are wrapped in ByteString to compare by
			// content.
			set.add(ByteString.copyFrom(r));
		}
		return set;
	}

	static WifiTrackTableRequest.Builder wifiRequest(String mac, boolean unique) {
		// The mac goes in as its hashCode. The window runs from DAY1 00:00:00 to DAY2 23:59:59.
		WifiTrackTableRequest.condition.Builder con = WifiTrackTableRequest.condition.newBuilder()
				.setMac(mac.hashCode()).setQueryStartTime(DAY1).setQueryEndTime(DAY2 + 235959);
		// The index type is set on the builder before the start and stop keys are computed from
		// that same builder.
		con.setIndexType(ByteString.copyFrom(WifiTrackRule.getIndexRule(con)));
		con.setStartRowKey(ByteString.copyFrom(WifiTrackRule.getStartIndex(con)));
		con.setStopRowKey(ByteString.copyFrom(WifiTrackRule.getStopIndex(con)));
		if (unique) {
			// The unique filter is built from the raw mac string, so it can tell apart macs whose
			// hashes are equal.
			con.setUniqueFilter(ByteString.copyFrom(WifiTrackRule.getUniqueFilter(mac)));
		}
		return WifiTrackTableRequest.newBuilder().setCon(con);
	}

	@Test
	void wifiTracksAreQueriedCountedAndGroupedThroughTheIndex() throws Exception {
		String table = table("EpWifi", WifiTrackEndPoint.class);
		// "Aa" and "BB" share a hash code, so only the unique filter tells them apart
		byte[] t1 = write(table, wifi("1", "Aa", "W1", DAY1 + 80000), 0);
		// Tracks 1 and 2 are Aa inside the window, in regions 0 and 1. Track 3 is Aa on 20260105,
		// outside the window. Track 4 is BB, with Aa's hash, in region 1. Track 5 is cc, with
		// another hash.
		byte[] t2 = write(table, wifi("2", "Aa", "W2", DAY2 + 90000), 1);
		write(table, wifi("3", "Aa", "W1", 20260105090000L), 0);
		byte[] t4 = write(table, wifi("4", "BB", "W1", DAY1 + 100000), 1);
		write(table, wifi("5", "cc", "W1", DAY1 + 100000), 0);

		List<byte[]> found = new ArrayList<byte[]>();
		for (ByteString b : TableScanner.queryWifiTrack(table, wifiRequest("Aa", true), 100).getResultsList()) {
			found.add(b.toByteArray());
		}
		// With the unique filter only Aa's in-window tracks are left: t1 and t2.
		assertEquals(keys(t1, t2), keys(found.toArray(new byte[0][])));
		Set<String> ids = new HashSet<String>();
		for (HbaseTrackModel m : TableScanner.getByRowIds(table, found, WifiTrack.class)) {
			ids.add(((WifiTrack) m).getId());
		}
		assertEquals(Set.of("1", "2"), ids);

		// Without the filter, BB's t4 matches on the shared hash. Track 3 is still dropped by time
		// and track 5 by hash.
		assertEquals(keys(t1, t2, t4),
				new HashSet<ByteString>(TableScanner.queryWifiTrack(table, wifiRequest("Aa", false), 100).getResultsList()));
		// at most cacheNum tracks a region: one of t2 and t4 is left out
		assertEquals(2, TableScanner.queryWifiTrack(table, wifiRequest("Aa", false), 1).getResultsCount());

		// Counted by day: t1 on 20260101 and t2 on 20260102.
		assertEquals(Map.of("20260101", 1L, "20260102", 1L),
				sum(TableScanner.getWifiTrackCount(table, wifiRequest("Aa", true), 100)));
		// Grouped by wifiId without the filter: t1 and t4 give W1 = 2, t2 gives W2 = 1.
		assertEquals(Map.of("W1", 2L, "W2", 1L),
				sum(TableScanner.getWifiTrackGroup(table, wifiRequest("Aa", false), 100, "wifiId")));
	}

	@Test
	void internetBarTracksAreFoundByOnlineAndOfflineTime() throws Exception {
		String table = table("EpBar", InternetBarTrackEndPoint.class);
		InternetBarTrack bar = new InternetBarTrack();
		bar.setId("b1");
		bar.setBarId("B1");
		// Online at 10:00 and offline at 12:00 on DAY1.
		bar.setOnlineTime(DAY1 + 100000);
		bar.setOfflineTime(DAY1 + 120000);
		byte[] row = write(table, bar, 1);

		InternetBarTrackTableRequest.Builder online = InternetBarTrackTableRequest.newBuilder()
				.setCon(InternetBarTrack.getQueryConForOnlineTime(null, null, "B1", DAY1, DAY1 + 110000, 0));
		assertEquals(keys(row), new HashSet<ByteString>(TableScanner.queryInternetBarTrack(table, online, 10).getResultsList()));
		InternetBarTrackTableRequest.Builder offline = InternetBarTrackTableRequest.newBuilder()
				.setCon(InternetBarTrack.getQueryConForOfflineTime(null, null, "B1", DAY1 + 110000, DAY1 + 130000, 0));
		assertEquals(keys(row), new HashSet<ByteString>(TableScanner.queryInternetBarTrack(table, offline, 10).getResultsList()));
		InternetBarTrackTableRequest.Builder offlineBefore = InternetBarTrackTableRequest.newBuilder()
				.setCon(InternetBarTrack.getQueryConForOfflineTime(null, null, "B1", DAY1, DAY1 + 110000, 0));
		assertEquals(0, TableScanner.queryInternetBarTrack(table, offlineBefore, 10).getResultsCount());
	}

	/**
	 * Bare holder objects handed to RowKeyUtils.generateIndexRow with a rule map, instead of model
	 * classes.
	 */
	static class Bayonet {
		String carNum, cpColor, bayonetId, direction;
		long bayonetTime;
	}

	static class Hotel {
		String hotelId;
		long checkTime, checkOutTime;
	}

	static class Hotspot {
		String IMSI, phoneNum, IMEI, gsd, hotspotId;
		long hotspotTime;
	}

	static class TrainTicket {
		String idCard, xm, trainNo;
		long trainTime;
	}

	/**
	 * Writes the index rows RowKeyUtils lays out for the row and a data row of the given info
	 * cells (name, value, ...) in region 0 or 1.
	 */
	static byte[] writeRow(String table, Object row, Map<Byte, String[]> ruleMap, int region, String id,
			String... cells) throws Exception {
		// The data row key here is the id's plain bytes. Cells alternate name and value, so an odd
		// count fails at cells[i + 1].
		byte[] key = Bytes.toBytes(id);
		Put data = new Put(key);
		for (int i = 0; i < cells.length; i += 2) {
			data.addColumn(Bytes.toBytes(HbaseParams.InfoFamily), Bytes.toBytes(cells[i]), Bytes.toBytes(cells[i + 1]));
		}
		try (Table t = HbaseUtils.getHTable(table)) {
			t.put(data);
			// Index rows from the rule map, prefixed with the region and ending with the data row
			// key.
			t.put(RowKeyUtils.generateIndexRow(row, RowKeyUtils.getRegionNo(region), key, ruleMap));
		}
		return key;
	}

	@Test
	void bayonetTracksAnswerQueryCountAndGroup() throws Exception {
		String table = table("EpBayonet", BayonetTrackEndPoint.class);
		byte[][] rows = new byte[2][];
		// bay0 is A1 on DAY1 in region 0, bay1 is A1 on DAY2 in region 1, and bay2 is Z9 on DAY1
		// in region 0. Only the two A1 keys are kept as the expected rows.
		String[] cars = { "A1", "A1", "Z9" };
		for (int i = 0; i < 3; i++) {
			Bayonet b = new Bayonet();
			b.carNum = cars[i];
			b.bayonetId = "K" + i;
			b.bayonetTime = (i == 1 ? DAY2 : DAY1) + 10000;
			byte[] key = writeRow(table, b, BayonetTrackRule.ruleMap, i % 2, "bay" + i, "carNum", b.carNum, "bayonetId", b.bayonetId);
			if (i < 2) {
				rows[i] = key;
			}
		}
		BayonetTrackTableRequest.condition.Builder con = BayonetTrackTableRequest.condition.newBuilder()
				.setCarNum("A1".hashCode()).setQueryStartTime(DAY1).setQueryEndTime(DAY2 + 235959);
		con.setIndexType(ByteString.copyFrom(BayonetTrackRule.getIndexRule(con)))
				.setStartRowKey(ByteString.copyFrom(BayonetTrackRule.getStartIndex(con)))
				.setStopRowKey(ByteString.copyFrom(BayonetTrackRule.getStopIndex(con)))
				.setUniqueFilter(ByteString.copyFrom(BayonetTrackRule.getUniqueFilter("A1")));
		BayonetTrackTableRequest.Builder request = BayonetTrackTableRequest.newBuilder().setCon(con);
		assertEquals(keys(rows), new HashSet<ByteString>(TableScanner.queryBayonetTrack(table, request, 10).getResultsList()));
		// One A1 track on each day.
		assertEquals(Map.of("20260101", 1L, "20260102", 1L), sum(TableScanner.getBayonetTrackCount(table, request, 10)));
		// Grouped by bayonetId: K0 and K1. Z9's K2 does not appear.
		assertEquals(Map.of("K0", 1L, "K1", 1L), sum(TableScanner.getBayonetTrackGroup(table, request, 10, "bayonetId")));
		// no start or end time: open keys, the unique filter keeps the car's tracks
		con.setQueryStartTime(0).setQueryEndTime(0).setStartRowKey(ByteString.copyFrom(BayonetTrackRule.getStartIndex(con)))
				.setStopRowKey(ByteString.copyFrom(BayonetTrackRule.getStopIndex(con)));
		// setCon puts the changed condition, with its new open keys, into the same request.
		assertEquals(keys(rows), new HashSet<ByteString>(TableScanner.queryBayonetTrack(table, request.setCon(con), 10).getResultsList()));
	}

	@Test
	void hotelTracksAnswerQueryCountAndGroup() throws Exception {
		String table = table("EpHotel", HotelTrackEndPoint.class);
		String[] hotels = { "H1", "H1", "H2" };
		for (int i = 0; i < 3; i++) {
			Hotel h = new Hotel();
			h.hotelId = hotels[i];
			// Check-in is on DAY1 and check-out on DAY2, both at hour i. hotel0 and hotel1 are H1,
			// hotel2 is H2.
			h.checkTime = DAY1 + 10000 * i;
			h.checkOutTime = DAY2 + 10000 * i;
			writeRow(table, h, HotelTrackRule.ruleMap, i % 2, "hotel" + i, "hotelId", h.hotelId, "roomNum", "R" + i);
		}
		// rule 2: check-out time
		HotelTrackTableRequest.condition.Builder con = HotelTrackTableRequest.condition.newBuilder()
				.setHotelId("H1".hashCode()).setQueryStartTime(DAY2).setQueryEndTime(DAY2 + 235959)
				.setIndexType(ByteString.copyFrom(HotelTrackRule.getIndexRule(2)));
		con.setStartRowKey(ByteString.copyFrom(HotelTrackRule.getStartIndex(con)))
				.setStopRowKey(ByteString.copyFrom(HotelTrackRule.getStopIndex(con)));
		HotelTrackTableRequest.Builder request = HotelTrackTableRequest.newBuilder().setCon(con);
		// Both H1 check-outs fall on DAY2; hotel2 belongs to H2.
		assertEquals(keys(Bytes.toBytes("hotel0"), Bytes.toBytes("hotel1")),
				new HashSet<ByteString>(TableScanner.queryHotelTrack(table, request, 10).getResultsList()));
		// Counts follow the indexed check-out day, 20260102, not the check-in day.
		assertEquals(Map.of("20260102", 2L), sum(TableScanner.getHotelTrackCount(table, request, 10)));
		// Grouped by the roomNum cell of the data rows: R0 and R1.
		assertEquals(Map.of("R0", 1L, "R1", 1L), sum(TableScanner.getHotelTrackGroup(table, request, 10, "roomNum")));
		// no start time: an open start key
		con.setQueryStartTime(0).setStartRowKey(ByteString.copyFrom(HotelTrackRule.getStartIndex(con)))
				.setUniqueFilter(ByteString.copyFrom(HotelTrackRule.getUniqueFilter("H1")));
		assertEquals(keys(Bytes.toBytes("hotel0"), Bytes.toBytes("hotel1")),
				new HashSet<ByteString>(TableScanner.queryHotelTrack(table, request.setCon(con), 10).getResultsList()));
	}

	@Test
	void hotspotTracksAnswerQueryCountAndGroup() throws Exception {
		String table = table("EpHotspot", HotspotTrackEndPoint.class);
		String[] phones = { "139", "139", "138" };
		for (int i = 0; i < 3; i++) {
			Hotspot h = new Hotspot();
			h.IMSI = "imsi" + i;
			h.phoneNum = phones[i];
			// spot0 is 139 at S0, spot1 is 139 at S1, spot2 is 138 at S0, all on DAY1.
			h.hotspotId = "S" + (i % 2);
			h.hotspotTime = DAY1 + 10000 * i;
			writeRow(table, h, HotspotTrackRule.ruleMap, i % 2, "spot" + i, "phoneNum", h.phoneNum, "hotspotId", h.hotspotId);
		}
		// phoneNum picks rule 2
		HotspotTrackTableRequest.condition.Builder con = HotspotTrackTableRequest.condition.newBuilder()
				.setPhoneNum("139".hashCode()).setQueryStartTime(DAY1).setQueryEndTime(DAY1 + 235959);
		con.setIndexType(ByteString.copyFrom(HotspotTrackRule.getIndexRule(con)))
				.setStartRowKey(ByteString.copyFrom(HotspotTrackRule.getStartIndex(con)))
				.setStopRowKey(ByteString.copyFrom(HotspotTrackRule.getStopIndex(con)));
		HotspotTrackTableRequest.Builder request = HotspotTrackTableRequest.newBuilder().setCon(con);
		// spot2 is left out because its phone is 138.
		assertEquals(keys(Bytes.toBytes("spot0"), Bytes.toBytes("spot1")),
				new HashSet<ByteString>(TableScanner.queryHotspotTrack(table, request, 10).getResultsList()));
		assertEquals(Map.of("20260101", 2L), sum(TableScanner.getHotspotTrackCount(table, request, 10)));
		assertEquals(Map.of("S0", 1L, "S1", 1L), sum(TableScanner.getHotspotTrackGroup(table, request, 10, "hotspotId")));
	}

	@Test
	void trainTicketTracksAnswerQueryCountAndGroup() throws Exception {
		String table = table("EpTrain", TrainTicketTrackEndPoint.class);
		String[] trains = { "G1", "G1", "G1" };
		for (int i = 0; i < 3; i++) {
			TrainTicket t = new TrainTicket();
			t.idCard = "id" + i;
			t.xm = "name" + i;
			t.trainNo = trains[i];
			// train0 is at 00:00 and train1 at 01:00 on DAY1; train2 is on 20260110.
			t.trainTime = i == 2 ? 20260110000000L : DAY1 + 10000 * i;
			writeRow(table, t, TrainTicketTrackRule.ruleMap, i % 2, "train" + i, "trainNo", t.trainNo, "xm", t.xm);
		}
		// trainNo picks rule 3; the third ticket is out of the range
		TrainTicketTrackTableRequest.condition.Builder con = TrainTicketTrackTableRequest.condition.newBuilder()
				.setTrainNo("G1".hashCode()).setQueryStartTime(DAY1).setQueryEndTime(DAY2);
		con.setIndexType(ByteString.copyFrom(TrainTicketTrackRule.getIndexRule(con)))
				.setStartRowKey(ByteString.copyFrom(TrainTicketTrackRule.getStartIndex(con)))
				.setStopRowKey(ByteString.copyFrom(TrainTicketTrackRule.getStopIndex(con)));
		TrainTicketTrackTableRequest.Builder request = TrainTicketTrackTableRequest.newBuilder().setCon(con);
		assertEquals(keys(Bytes.toBytes("train0"), Bytes.toBytes("train1")),
				new HashSet<ByteString>(TableScanner.queryTrainTicketTrack(table, request, 10).getResultsList()));
		// Both tickets inside the range are on 20260101.
		assertEquals(Map.of("20260101", 2L), sum(TableScanner.getTrainTicketTrackCount(table, request, 10)));
		// Grouped by the xm cell: name0 and name1.
		assertEquals(Map.of("name0", 1L, "name1", 1L), sum(TableScanner.getTrainTicketTrackGroup(table, request, 10, "xm")));
	}
}
