/*
 * Integration test of the Kafka-to-HBase streaming load against the shared test cluster. Setup
 * creates a single-partition topic, points ServerConf at it and at the consumer group that
 * committed() reads, and creates the WIFI table. stream runs InsertKafkaData on its own thread,
 * waits for an active StreamingContext and then for a caller condition, and stops the context. The
 * main test sends three records, checks that two land in HBase and in the daily counts, and then
 * reruns the same group to show nothing is loaded twice.
 */
package com.aldetra.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldetra.TestCluster;
import com.aldetra.hbase.HbaseConnPool;
import com.aldetra.hbase.HbaseUtils;
import com.aldetra.hbase.TableScanner;
import com.aldetra.hbase.endpoint.WifiTrackEndPoint;
import com.aldetra.hbase.proto.WifiTrackTableEndPoint.WifiTrackTableRequest;
import com.aldetra.model.hbase.HbaseTrackModel;
import com.aldetra.model.hbase.WifiTrack;
import com.aldetra.model.indexrule.WifiTrackRule;
import com.aldetra.utils.DataType;
import com.aldetra.utils.KafkaUtils;
import com.aldetra.utils.ServerConf;
import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.spark.streaming.StreamingContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class KafkaStreamTest {
	static String servers;

	@BeforeAll
	static void start() throws Exception {
		TestCluster.start();
		servers = TestCluster.kafka();
		Properties props = new Properties();
		props.put("bootstrap.servers", servers);
		try (Admin admin = Admin.create(props)) {
			// One partition with replication factor 1, so every record lands in partition 0, the
			// only partition committed() reads.
			admin.createTopics(Collections.singleton(new NewTopic("wifi-test", 1, (short) 1))).all().get();
		}
		ServerConf.kafkaServers = servers;
		ServerConf.kafkaTopic = "wifi-test";
		ServerConf.kafkaGroupId = "stream-test";
		HbaseUtils.createTable(HbaseConnPool.getConn(), DataType.WIFI.value, WifiTrackRule.incrementRegionNum,
				WifiTrackEndPoint.class);
	}

	@Test
	void topicsAreListed() {
		assertTrue(KafkaUtils.getAllTopic(KafkaUtils.init(servers, "list")).contains("wifi-test"));
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		// Polls up to 120 times with 500 ms pauses, about a minute; the extra call after the loop
		// fails the test if the condition still does not hold.
		for (int i = 0; i < 120 && !done.call(); i++) {
			Thread.sleep(500);
		}
		assertTrue(done.call());
	}

	/** Runs the streaming start until done holds, then stops it. */
	static void stream(Callable<Boolean> done) throws Exception {
		Thread start = new Thread(() -> {
			try {
				InsertKafkaData.main(new String[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		start.start();
		// done is only polled once a StreamingContext is active, so the wait for data does not
		// start before the job runs.
		waitFor(() -> StreamingContext.getActive().isDefined());
		waitFor(done);
		// Stops streaming without stopping the SparkContext and without waiting for running
		// batches; join then waits for the job's thread before results are read.
		StreamingContext.getActive().get().stop(false, false);
		start.join();
	}

	static long committed() throws Exception {
		Properties props = new Properties();
		props.put("bootstrap.servers", servers);
		try (Admin admin = Admin.create(props)) {
			OffsetAndMetadata offset = admin.listConsumerGroupOffsets("stream-test").partitionsToOffsetAndMetadata().get()
					.get(new TopicPartition("wifi-test", 0));
			// The committed offset is the next one the group will read, so three consumed records
			// give 3; a group with nothing committed yields 0.
			return offset == null ? 0 : offset.offset();
		}
	}

	static List<WifiTrack> byMac(String mac) throws Exception {
		WifiTrackTableRequest.condition.Builder con = WifiTrackTableRequest.condition.newBuilder()
				.setMac(mac.hashCode()).setQueryStartTime(20260301000000L).setQueryEndTime(20260301235959L);
		// The chained setters run left to right, so getStartIndex and getStopIndex see con with
		// the index type already set.
		con.setIndexType(ByteString.copyFrom(WifiTrackRule.getIndexRule(con)))
				.setStartRowKey(ByteString.copyFrom(WifiTrackRule.getStartIndex(con)))
				.setStopRowKey(ByteString.copyFrom(WifiTrackRule.getStopIndex(con)));
		List<byte[]> keys = new ArrayList<byte[]>();
		// The scan returns only row keys; the full rows are fetched by key afterwards and cast to
		// WifiTrack.
		for (ByteString b : TableScanner.queryWifiTrack(DataType.WIFI.value, WifiTrackTableRequest.newBuilder().setCon(con), 10)
				.getResultsList()) {
			keys.add(b.toByteArray());
		}
		List<WifiTrack> tracks = new ArrayList<WifiTrack>();
		for (HbaseTrackModel m : TableScanner.getByRowIds(DataType.WIFI.value, keys, WifiTrack.class)) {
			tracks.add((WifiTrack) m);
		}
		return tracks;
	}

	@Test
	void streamLoadsWellFormedRecordsOnce() throws Exception {
		long rows = HbaseUtils.rowCount(HbaseConnPool.getConn(), DataType.WIFI.value);
		Map<String, Object> props = Map.of("bootstrap.servers", servers);
		try (KafkaProducer<String, String> producer = new KafkaProducer<String, String>(props, new StringSerializer(),
				new StringSerializer())) {
			producer.send(new ProducerRecord<String, String>("wifi-test", "x#AP-1\t2026-03-01 10:00:00\tz\tMAC-K1"));
			// The third record below has two tab fields instead of four, and the assertions expect
			// only the first two records stored; AP-1 is expected back as W1, and AP-7 after the
			// last '#'.
			producer.send(new ProducerRecord<String, String>("wifi-test", "a#b#AP-7\t2026-03-01 11:00:00\tz\tMAC-K2"));
			producer.send(new ProducerRecord<String, String>("wifi-test", "x#AP-1\t2026-03-01 12:00:00"));
		}
		// All three offsets, the malformed record's included, must be committed before stopping.
		stream(() -> committed() == 3);
		assertEquals(rows + 2, HbaseUtils.rowCount(HbaseConnPool.getConn(), DataType.WIFI.value));
		List<WifiTrack> k1 = byMac("MAC-K1");
		assertEquals(1, k1.size());
		assertEquals("W1", k1.get(0).getWifiId());
		assertEquals(20260301100000L, k1.get(0).getWifiTime());
		assertEquals("AP-7", byMac("MAC-K2").get(0).getWifiId());
		assertEquals(1, TestCluster.wifiCount("W1", "20260301"));
		assertEquals(1, TestCluster.wifiCount("AP-7", "20260301"));

		// the same group goes on after its committed offsets
		long[] batches = { 0 };
		// The counter rises on each call of the condition, so it turns true on the ninth poll
		// after eight 500 ms pauses, letting the stream run about four seconds with no new
		// records.
		stream(() -> ++batches[0] > 8);
		// Unchanged counts show the restarted group began at offset 3 instead of reloading the
		// first records.
		assertEquals(rows + 2, HbaseUtils.rowCount(HbaseConnPool.getConn(), DataType.WIFI.value));
		assertEquals(1, TestCluster.wifiCount("W1", "20260301"));
	}
}
