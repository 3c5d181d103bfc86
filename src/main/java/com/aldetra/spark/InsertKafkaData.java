/*
 * Starts the streaming side of the wifi load. It first makes sure the wifi table and its endpoint
 * exist, then subscribes a direct Kafka stream. For each two-second batch it builds a new
 * WifiHandler, hands it the batch's raw records and only then commits the batch's offsets. If
 * insertDataFromKafka throws, the commit in that call is never reached.
 */
package com.aldetra.spark;

import com.aldetra.hbase.HbaseUtils;
import com.aldetra.hbase.endpoint.WifiTrackEndPoint;
import com.aldetra.model.indexrule.WifiTrackRule;
import com.aldetra.spark.handler.WifiHandler;
import com.aldetra.utils.DataType;
import com.aldetra.utils.DateUtils;
import com.aldetra.utils.KafkaUtils;
import com.aldetra.utils.ServerConf;

import java.util.Collections;
import java.util.Date;

import org.apache.hadoop.hbase.client.Connection;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.spark.SparkConf;
import org.apache.spark.SparkContext;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.streaming.Durations;
import org.apache.spark.streaming.api.java.JavaInputDStream;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.apache.spark.streaming.kafka010.CanCommitOffsets;
import org.apache.spark.streaming.kafka010.ConsumerStrategies;
import org.apache.spark.streaming.kafka010.HasOffsetRanges;
import org.apache.spark.streaming.kafka010.LocationStrategies;
import org.apache.spark.streaming.kafka010.OffsetRange;

/**
 * Start of the wifi stream: every batch of the Kafka topic of server.properties goes to a
 * WifiHandler, then the batch's offsets are committed for the group. Runs until stopped.
 */
public class InsertKafkaData {

	public static void main(String[] args) throws Exception {
		// The two-second interval sets both how often records are handed on and how far apart the
		// batch times given to the handlers lie.
		JavaStreamingContext jssc = new JavaStreamingContext(
				JavaSparkContext.fromSparkContext(SparkContext.getOrCreate(new SparkConf().setAppName("InsertKafkaData"))),
				Durations.seconds(2));
		// Closed at once; this connection only creates the namespace and tables before the stream
		// starts.
		try (Connection hbaseConn = HbaseUtils.getConn()) {
			HbaseUtils.createTable(hbaseConn, DataType.WIFI.value, WifiTrackRule.incrementRegionNum,
					WifiTrackEndPoint.class);
		}
		JavaInputDStream<ConsumerRecord<String, String>> stream = org.apache.spark.streaming.kafka010.KafkaUtils
				.createDirectStream(jssc, LocationStrategies.PreferConsistent(), ConsumerStrategies.<String, String>Subscribe(
						Collections.singleton(ServerConf.kafkaTopic),
						KafkaUtils.init(ServerConf.kafkaServers, ServerConf.kafkaGroupId)));
		stream.foreachRDD((rdd, time) -> {
			// Offsets are taken from the RDD exactly as the stream yields it, since only that RDD
			// carries HasOffsetRanges.
			OffsetRange[] offsets = ((HasOffsetRanges) rdd.rdd()).offsetRanges();
			WifiHandler handler = new WifiHandler();
			// Only the data type and endTime are set, endTime being the batch time in yyyy-MM-dd
			// HH:mm:ss form. Kafka input has no source database, fields, scheduler or table.
			handler.setProperties(null, DataType.WIFI.value, null, null,
					DateUtils.dateToString(new Date(time.milliseconds()), "yyyy-MM-dd HH:mm:ss"), null, null);
			handler.insertDataFromKafka(rdd);
			((CanCommitOffsets) stream.inputDStream()).commitAsync(offsets);
		});
		// The foreachRDD action must be registered before start; awaitTermination then blocks
		// until the context stops.
		jssc.start();
		jssc.awaitTermination();
	}
}
