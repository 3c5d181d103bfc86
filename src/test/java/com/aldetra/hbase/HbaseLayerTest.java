/*
 * Checks the HBase layer beneath the endpoints on the shared mini cluster. It covers the row key
 * and index row layouts of convertEntityToPut and generateIndexRow, reading back and deleting
 * through TableScanner, and table-count bookkeeping with rowCount. It also covers reading a person
 * row spread over several column families, that failures reach the caller as exceptions, and the
 * start-row-key cycling of RowKeyUtils. start creates LayerTrack once for the class, and write
 * stores a track the way the loads do.
 */
package com.aldetra.hbase;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldetra.TestCluster;
import com.aldetra.hbase.endpoint.WifiTrackEndPoint;
import com.aldetra.model.hbase.HbaseTrackModel;
import com.aldetra.model.hbase.InternetBarTrack;
import com.aldetra.model.hbase.Person;
import com.aldetra.model.hbase.WifiTrack;
import com.aldetra.utils.DataType;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class HbaseLayerTest {
	static final String TABLE = "aldetra:LayerTrack";
	static Connection conn;

	@BeforeAll
	static void start() throws Exception {
		TestCluster.start();
		// One pooled connection shared by every test in the class.
		conn = HbaseConnPool.getConn();
		HbaseUtils.createTable(conn, TABLE, 2, WifiTrackEndPoint.class);
	}

	static void write(HbaseTrackModel model, byte[] startRowKey, String source) throws Exception {
		Put p = HbaseUtils.convertEntityToPut(startRowKey, model, source);
		try (Table table = HbaseUtils.getHTable(TABLE)) {
			table.put(p);
			table.put(model.generateIndexRow(startRowKey, p.getRow()));
		}
	}

	@Test
	void namesComeFromClientConf() {
		// Table names carry the aldetra namespace.
		assertEquals("aldetra:WifiTrackTable", DataType.WIFI.value);
	}

	@Test
	void tracksAreWrittenWithIndexRowsAndReadBack() throws Exception {
		WifiTrack wifi = new WifiTrack();
		wifi.setId("w1");
		wifi.setMac("aa:bb");
		wifi.setWifiId("W1");
		wifi.setWifiTime(20260101083000L);
		byte[] start = RowKeyUtils.getRegionNo(1);
		byte[] key = HbaseUtils.convertEntityToPut(start, wifi, "src").getRow();
		// The data row key is the 4-byte hash of the source followed by the 4-byte hash of the id.
		// The region prefix is not part of it.
		assertArrayEquals(Bytes.add(Bytes.toBytes("src".hashCode()), Bytes.toBytes("w1".hashCode())), key);
		List<Put> index = wifi.generateIndexRow(start, key);
		// Rule 1 index row: prefix, byte 1, mac hash, 8-byte wifiTime, wifiId hash, then the data
		// row key.
		assertArrayEquals(Bytes.add(new byte[][] { start, { 1 }, Bytes.toBytes("aa:bb".hashCode()),
				Bytes.toBytes(20260101083000L), Bytes.toBytes("W1".hashCode()), key }), index.get(0).getRow());
		// Rule 2 index row: prefix, byte 2, wifiId hash, time, data row key; it has no mac.
		assertArrayEquals(Bytes.add(new byte[][] { start, { 2 }, Bytes.toBytes("W1".hashCode()),
				Bytes.toBytes(20260101083000L), key }), index.get(1).getRow());
		write(wifi, start, "src");

		InternetBarTrack bar = new InternetBarTrack();
		bar.setId("b1");
		bar.setIdCard("110");
		bar.setXm("Li");
		bar.setBarId("B1");
		bar.setComputerNum("PC7");
		bar.setOnlineTime(20260102100000L);
		bar.setOfflineTime(20260102120000L);
		Put p = HbaseUtils.convertEntityToPut(start, bar, "bars");
		List<Put> barIndex = bar.generateIndexRow(start, p.getRow());
		assertEquals(2, barIndex.size());
		// The bar's rule 2 row uses the barId hash and the offline time.
		assertArrayEquals(Bytes.add(new byte[][] { start, { 2 }, Bytes.toBytes("B1".hashCode()),
				Bytes.toBytes(20260102120000L), p.getRow() }), barIndex.get(1).getRow());
		try (Table table = HbaseUtils.getHTable(TABLE)) {
			// Only the bar's data row is stored, in the same table as the wifi track.
			table.put(p);
		}

		WifiTrack readWifi = (WifiTrack) TableScanner.getByRowId(TABLE, key, WifiTrack.class);
		assertEquals(Arrays.asList("w1", "aa:bb", "W1", 20260101083000L),
				Arrays.asList(readWifi.getId(), readWifi.getMac(), readWifi.getWifiId(), readWifi.getWifiTime()));
		List<HbaseTrackModel> bars = TableScanner.getByRowIds(TABLE, Arrays.asList(p.getRow()), InternetBarTrack.class);
		InternetBarTrack readBar = (InternetBarTrack) bars.get(0);
		assertEquals(Arrays.asList("b1", "110", "Li", "B1", "PC7", 20260102100000L, 20260102120000L),
				Arrays.asList(readBar.getId(), readBar.getIdCard(), readBar.getXm(), readBar.getBarId(),
						readBar.getComputerNum(), readBar.getOnlineTime(), readBar.getOfflineTime()));

		TableScanner.deleteByRowId(TABLE, key);
		// Once the row is deleted, reading it gives an object with a null id, not null itself.
		assertNull(((WifiTrack) TableScanner.getByRowId(TABLE, key, WifiTrack.class)).getId());
	}

	@Test
	void tableCountAddsUpAndRowCountCountsDataRowsOnly() throws Exception {
		String table = "aldetra:CountTrack";
		HbaseUtils.createTable(conn, table, 2, WifiTrackEndPoint.class);
		// 5 then -2 adds up to 3, kept as an 8-byte long in info:count of the TABLECOUNT row keyed
		// by the table name.
		HbaseUtils.updateTableCount(conn, table, 5);
		HbaseUtils.updateTableCount(conn, table, -2);
		try (Table counts = HbaseUtils.getHTable(DataType.TABLECOUNT.value)) {
			assertEquals(3, Bytes.toLong(counts.get(new org.apache.hadoop.hbase.client.Get(Bytes.toBytes(table)))
					.getValue(Bytes.toBytes(HbaseParams.InfoFamily), Bytes.toBytes("count"))));
		}
		for (int i = 0; i < 3; i++) {
			WifiTrack t = new WifiTrack();
			t.setId("c" + i);
			t.setMac("m");
			t.setWifiId("W");
			t.setWifiTime(20260101000000L + i);
			// Tracks alternate between regions 0 and 1.
			Put p = HbaseUtils.convertEntityToPut(RowKeyUtils.getRegionNo(i % 2), t, "src");
			try (Table t1 = HbaseUtils.getHTable(table)) {
				t1.put(p);
				t1.put(t.generateIndexRow(RowKeyUtils.getRegionNo(i % 2), p.getRow()));
			}
		}
		// Index rows were written too, yet only the 3 data rows are counted.
		assertEquals(3, HbaseUtils.rowCount(conn, table));
	}

	@Test
	void personAndRelationsAreRead() throws Exception {
		TableName name = TableName.valueOf("aldetra:People");
		try (Admin admin = conn.getAdmin()) {
			TableDescriptorBuilder b = TableDescriptorBuilder.newBuilder(name);
			// The five families the person reader expects: custom, tag, log, examine and car.
			for (String f : new String[] { "custom", "tag", "log", "examine", "car" }) {
				b.setColumnFamily(ColumnFamilyDescriptorBuilder.of(f));
			}
			admin.createTable(b.build());
		}
		Put p = new Put(Bytes.toBytes("110"));
		String[][] cells = { { "custom", "phone", "139" }, { "tag", "risk", "low" }, { "log", "2026", "seen" },
				{ "examine", "state", "ok" }, { "car", "plate", "A123" } };
		for (String[] c : cells) {
			p.addColumn(Bytes.toBytes(c[0]), Bytes.toBytes(c[1]), Bytes.toBytes(c[2]));
		}
		try (Table t = conn.getTable(name)) {
			t.put(p);
		}
		// car is asked for as an extra family and comes back in getTables under that name.
		Person person = TableScanner.getPersonByIdCard(name.getNameAsString(), "110", Arrays.asList("car"));
		assertEquals("110", person.getRowKey());
		assertEquals("139", person.getCustomData().get("phone"));
		assertEquals("low", person.getTags().get("risk"));
		assertEquals("seen", person.getLogs().get("2026"));
		assertEquals("ok", person.getExamines().get("state"));
		assertEquals("A123", person.getTables().get("car").get("plate"));
		// A missing id, with no family list, gives empty maps rather than nulls.
		Person nobody = TableScanner.getPersonByIdCard(name.getNameAsString(), "404", null);
		assertEquals(Map.of(), nobody.getCustomData());
		assertEquals(Map.of(), nobody.getTables());

		Map<String, Map<String, String>> relations = TableScanner.getRelationByColumn(name.getNameAsString(),
				Arrays.asList("110", "999"));
		// 999 has no row, so only 110 is in the map.
		assertEquals(1, relations.size());
		assertEquals("A123", relations.get("110").get("plate"));
	}

	@Test
	void failuresReachTheCaller() throws Exception {
		// the table count table has no endpoint
		String noEndPoint = DataType.TABLECOUNT.value;
		assertThrows(IOException.class, () -> TableScanner.queryWifiTrack(noEndPoint, EndPointTest.wifiRequest("m", false), 10));
		assertThrows(IOException.class, () -> TableScanner.getWifiTrackCount(noEndPoint, EndPointTest.wifiRequest("m", false), 10));
		assertThrows(IOException.class,
				() -> TableScanner.getWifiTrackGroup(noEndPoint, EndPointTest.wifiRequest("m", false), 10, "wifiId"));
		// an empty row key is refused
		byte[] none = new byte[0];
		assertThrows(IllegalArgumentException.class, () -> TableScanner.deleteByRowId(TABLE, none));
		assertThrows(IllegalArgumentException.class, () -> TableScanner.getByRowId(TABLE, none, WifiTrack.class));
		assertThrows(IllegalArgumentException.class,
				() -> TableScanner.getByRowIds(TABLE, Arrays.asList(Bytes.toBytes("w1"), none), WifiTrack.class));
		// An empty id in the list is refused as well.
		assertThrows(IllegalArgumentException.class, () -> TableScanner.getRelationByColumn(TABLE, Arrays.asList("w1", "")));
	}

	@Test
	void startRowKeysCycleAsDocumented() {
		// with incrementRegionNum the counter cycles through the newest regions (digits above the
		// thousands are dropped); without, through 0 .. RegionNum - 1
		int[][] calls = { { 10003, 3, 0 }, { 10003, 3, 1 }, { 10003, 3, 2 }, { 10003, 3, 0 }, { 10001, 0, 0 },
				{ 3, 0, 1 }, { 3, 0, 2 }, { 3, 0, 0 } };
		// The cases run in order and state carries between calls: identical inputs {10003, 3} give
		// 0, 1, 2, then 0. Reordering the rows changes the expected values.
		for (int[] c : calls) {
			// The start key is 4 bytes with the region in the last byte.
			assertArrayEquals(new byte[] { 0, 0, 0, (byte) c[2] }, RowKeyUtils.generateCurrentStartRowKey(c[0], c[1]));
		}
		// One decimal digit per byte, so 1234 becomes {1,2,3,4}.
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, RowKeyUtils.getRegionNo(1234));
		// 9 becomes {0,0,0,9} and 10 becomes {0,0,1,0}, so byte order follows region order.
		assertTrue(Bytes.compareTo(RowKeyUtils.getRegionNo(9), RowKeyUtils.getRegionNo(10)) < 0);
	}
}
