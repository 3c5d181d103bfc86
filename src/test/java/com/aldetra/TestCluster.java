/*
 * Starts shared test infrastructure once per JVM. start brings up a ZooKeeper and HBase mini
 * cluster and points ClientConf at it. It then points ServerConf at an in-memory H2 database in
 * Oracle mode, seeded by confdb.sql plus two wifi mappings, and opens a local Spark session. sql
 * and wifiCount each open their own connection to that database. kafka formats and starts a
 * single-node KRaft broker on fixed ports the first time it is asked.
 */
package com.aldetra;

import com.aldetra.utils.ClientConf;
import com.aldetra.utils.ServerConf;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;
import kafka.tools.StorageTool;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.utils.Time;
import org.apache.spark.sql.SparkSession;

/**
 * One HBase mini cluster, Spark session, configuration database and (on demand) Kafka broker for
 * all test classes of the JVM, pointed at by ClientConf and ServerConf.
 */
public class TestCluster {
	public static SparkSession spark;
	private static String kafkaServers;

	public static synchronized void start() throws Exception {
		// spark is assigned last, so once it is set every later call returns at once. If an
		// earlier step throws, spark stays null and the next call starts over.
		if (spark != null) {
			return;
		}
		HBaseTestingUtility hbase = new HBaseTestingUtility();
		Configuration conf = hbase.getConfiguration();
		// Uses the local file system instead of HDFS. The local streams lack the capabilities
		// HBase checks for by default, so that check is switched off.
		conf.set("fs.defaultFS", "file:///");
		conf.set("hbase.wal.provider", "filesystem");
		conf.setBoolean("hbase.unsafe.stream.capability.enforce", false);
		hbase.startMiniZKCluster();
		hbase.startMiniHBaseCluster();
		// host:port of the mini ZooKeeper, for the HBase client code that reads ClientConf.
		ClientConf.servers = "127.0.0.1:" + hbase.getZkCluster().getClientPort();
		ClientConf.znodeParent = conf.get("zookeeper.znode.parent");

		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the last connection closes.
		// INIT runs the classpath script confdb.sql when a connection opens.
		ServerConf.confDbUrl = "jdbc:h2:mem:conf;DB_CLOSE_DELAY=-1;MODE=Oracle;INIT=RUNSCRIPT FROM 'classpath:confdb.sql'";
		// mappings are read once, when WifiToWifiResource loads
		sql("INSERT INTO WIFI_TO_WIFI VALUES ('AP-1', 'W1'), ('AP-2', 'W2')");
		// Two local worker threads, no web UI, and the driver bound to the loopback address.
		spark = SparkSession.builder().master("local[2]").appName("test").config("spark.ui.enabled", false)
				.config("spark.driver.host", "127.0.0.1").getOrCreate();
	}

	public static void sql(String... statements) throws Exception {
		// Connects as sa with an empty password, one new connection per call. Statements run in
		// the given order, and the first failure stops the rest.
		try (Connection conn = DriverManager.getConnection(ServerConf.confDbUrl, "sa", ""); Statement st = conn.createStatement()) {
			for (String s : statements) {
				st.execute(s);
			}
		}
	}

	/**
	 * The wifi count of the configuration database, 0 when there is none.
	 */
	public static long wifiCount(String wifiId, String day) throws Exception {
		try (Connection conn = DriverManager.getConnection(ServerConf.confDbUrl, "sa", "");
				PreparedStatement ps = conn.prepareStatement("SELECT TOTAL FROM WIFI_COUNT WHERE WIFI_ID = ? AND COUNT_DATE = ?")) {
			ps.setString(1, wifiId);
			ps.setString(2, day);
			try (ResultSet rs = ps.executeQuery()) {
				// No row for the pair gives 0 rather than an error.
				return rs.next() ? rs.getLong(1) : 0;
			}
		}
	}

	/**
	 * A KRaft broker on 127.0.0.1, started on the first call.
	 */
	public static synchronized String kafka() throws Exception {
		// Only the first call starts a broker; synchronized so that two concurrent first calls
		// cannot start two.
		if (kafkaServers == null) {
			File dir = Files.createTempDirectory("kafka").toFile();
			Properties props = new Properties();
			// One node is both broker and controller, and it is the only voter of the quorum.
			props.put("process.roles", "broker,controller");
			props.put("node.id", "1");
			props.put("controller.quorum.voters", "1@127.0.0.1:19093");
			props.put("listeners", "PLAINTEXT://127.0.0.1:19092,CONTROLLER://127.0.0.1:19093");
			props.put("advertised.listeners", "PLAINTEXT://127.0.0.1:19092");
			props.put("controller.listener.names", "CONTROLLER");
			props.put("listener.security.protocol.map", "CONTROLLER:PLAINTEXT,PLAINTEXT:PLAINTEXT");
			props.put("inter.broker.listener.name", "PLAINTEXT");
			props.put("log.dirs", new File(dir, "logs").getPath());
			// With a single broker, the internal topics can only be created with replication
			// factor 1.
			props.put("offsets.topic.replication.factor", "1");
			props.put("transaction.state.log.replication.factor", "1");
			props.put("transaction.state.log.min.isr", "1");
			// No rebalance delay, so consumer groups get their partitions without waiting.
			props.put("group.initial.rebalance.delay.ms", "0");
			File file = new File(dir, "server.properties");
			try (FileWriter w = new FileWriter(file)) {
				props.store(w, null);
			}
			// KRaft log directories must be formatted with a cluster id before the server starts;
			// each run uses a fresh random id.
			StorageTool.execute(new String[] { "format", "-t", Uuid.randomUuid().toString(), "-c", file.getPath() }, System.out);
			new KafkaRaftServer(KafkaConfig.fromProps(props, false), Time.SYSTEM).startup();
			// Matches the PLAINTEXT listener port above; the broker is not shut down here.
			kafkaServers = "127.0.0.1:19092";
		}
		return kafkaServers;
	}
}
