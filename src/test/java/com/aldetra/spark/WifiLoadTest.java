/*
 * Integration test of the batch load and removal of one scheduled time window from a JDBC source
 * into the WIFI HBase table. Setup fills an in-memory H2 table with five rows and registers a
 * scheduler window, source table and field mapping through TestCluster.sql. The test runs
 * InsertDataFactory, checks stored fields, index rows, the TABLECOUNT total and daily counts, runs
 * RemoveTrackData to undo them, then loads again with ServerConf.isFilter set.
 */
package com.aldetra.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldetra.TestCluster;
import com.aldetra.hbase.HbaseConnPool;
import com.aldetra.hbase.HbaseParams;
import com.aldetra.hbase.HbaseUtils;
import com.aldetra.hbase.endpoint.WifiTrackEndPoint;
import com.aldetra.model.indexrule.WifiTrackRule;
import com.aldetra.utils.DataType;
import com.aldetra.utils.ServerConf;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class WifiLoadTest {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the setup connection closes, so
	 * the loader can reach it by the same URL.
	 */
	static final String SOURCE = "jdbc:h2:mem:src;DB_CLOSE_DELAY=-1";
	static final byte[] INFO = Bytes.toBytes(HbaseParams.InfoFamily);

	@BeforeAll
	static void start() throws Exception {
		TestCluster.start();
		HbaseUtils.createTable(HbaseConnPool.getConn(), DataType.WIFI.value, WifiTrackRule.incrementRegionNum,
				WifiTrackEndPoint.class);
		try (Connection src = DriverManager.getConnection(SOURCE, "sa", ""); Statement st = src.createStatement()) {
			st.execute("CREATE TABLE WIFI_SRC (ID VARCHAR(10), MAC VARCHAR(20), AP VARCHAR(10), T TIMESTAMP)");
			st.execute("INSERT INTO WIFI_SRC VALUES ('s1', 'AA:01', 'AP-1', '2026-01-01 08:00:00'), "
						+ "('s2', 'AA:02', 'AP-2', '2026-01-01 09:00:00'), ('s3', 'AA:03', 'AP-9', '2026-01-02 10:00:00'), "
						+ "('s4', NULL, 'AP-1', '2026-01-01 11:00:00'), ('s5', 'AA:05', 'AP-1', '2026-02-01 08:00:00')");
		}
		// The window covers January 2026, taking in s1 to s4 but not s5 of February.
		TestCluster.sql("INSERT INTO DB_SCHEDULER VALUES (1, 'h2', '" + SOURCE + "', 'sa', '', 'WIFI', "
						+ "'2026-01-01 00:00:00', '2026-01-31 23:59:59')",
				"INSERT INTO DB_TABLE VALUES (1, 1, 'WIFI_SRC')",
				"INSERT INTO INPUT_FIELD VALUES (1, 1, 'ID', 'id', 'ID', 1), (2, 1, 'MAC', 'mac', 'MAC', 2), "
						+ "(3, 1, 'AP', 'wifiId', 'NORMAL', 3), (4, 1, 'T', 'wifiTime', 'TIME', 4)");
	}

	static Result row(String id) throws Exception {
		try (Table t = HbaseUtils.getHTable(DataType.WIFI.value)) {
			// Row key is the 4-byte hashCode of the source table name followed by the 4-byte
			// hashCode of the row id.
			return t.get(new Get(Bytes.add(Bytes.toBytes("WIFI_SRC".hashCode()), Bytes.toBytes(id.hashCode()))));
		}
	}

	static long tableCount() throws Exception {
		try (Table t = HbaseUtils.getHTable(DataType.TABLECOUNT.value)) {
			byte[] v = t.get(new Get(Bytes.toBytes(DataType.WIFI.value))).getValue(INFO, Bytes.toBytes("count"));
			// A missing row or column counts as 0, so a first run starts from an empty total.
			return v == null ? 0 : Bytes.toLong(v);
		}
	}

	@Test
	void loadThenRemoveTheScheduledWindow() throws Exception {
		long count = tableCount();
		InsertDataFactory.main(new String[0]);
		Result s1 = row("s1");
		// The MAC is expected lowercased, AP-1 replaced by W1, and the timestamp written as
		// yyyyMMddHHmmss.
		assertEquals("aa:01", Bytes.toString(s1.getValue(INFO, Bytes.toBytes("mac"))));
		assertEquals("W1", Bytes.toString(s1.getValue(INFO, Bytes.toBytes("wifiId"))));
		assertEquals("20260101080000", Bytes.toString(s1.getValue(INFO, Bytes.toBytes("wifiTime"))));
		// indexRows holds how many index rows exist; each key sits under indexRows followed by its
		// position, 0 and 1 here.
		assertEquals(2, Bytes.toInt(s1.getValue(INFO, Bytes.toBytes(HbaseParams.indexRows))));
		try (Table t = HbaseUtils.getHTable(DataType.WIFI.value)) {
			for (int j = 0; j < 2; j++) {
				assertTrue(t.exists(new Get(s1.getValue(INFO, Bytes.toBytes(HbaseParams.indexRows + j)))));
			}
		}
		assertFalse(row("s3").isEmpty());
		// s4 has no MAC, s5 lies outside the window
		assertTrue(row("s4").isEmpty());
		assertTrue(row("s5").isEmpty());
		// Only s1, s2 and s3 are counted.
		assertEquals(count + 3, tableCount());
		assertEquals(1, TestCluster.wifiCount("W1", "20260101"));
		assertEquals(1, TestCluster.wifiCount("W2", "20260101"));
		assertEquals(1, TestCluster.wifiCount("AP-9", "20260102"));

		RemoveTrackData.main(new String[0]);
		assertTrue(row("s1").isEmpty());
		assertTrue(row("s3").isEmpty());
		// Removal takes the total and the daily counts back to their values before the load.
		assertEquals(count, tableCount());
		assertEquals(0, TestCluster.wifiCount("W1", "20260101"));
		assertEquals(0, TestCluster.wifiCount("AP-9", "20260102"));

		// with the filter on, a wifiId without a mapping is not loaded
		ServerConf.isFilter = true;
		try {
			InsertDataFactory.main(new String[0]);
		} finally {
			// isFilter is static, so it is reset in finally even if the load throws, keeping later
			// tests unaffected.
			ServerConf.isFilter = false;
		}
		assertFalse(row("s1").isEmpty());
		// s3, whose AP-9 keeps its raw value, is dropped while s1 stays, so the total rises by
		// two.
		assertTrue(row("s3").isEmpty());
		assertEquals(count + 2, tableCount());
		assertEquals(0, TestCluster.wifiCount("AP-9", "20260102"));
	}
}
