/*
 * Builds Kafka consumer settings and uses them to list the topic names visible to that consumer.
 */
package com.aldetra.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.PartitionInfo;

public class KafkaUtils {
	/**
	 * Returns a new mutable map on each call, with manual offset commits and String keys and
	 * values, ready to pass to a KafkaConsumer.
	 */
	public static Map<String, Object> init(String servers, String groupId) {
		Map<String, Object> kafkaParam = new HashMap<String, Object>();
		kafkaParam.put("bootstrap.servers", servers);
		//每个consumer都应该有一个group.id用来标识自己属于哪一个消费组
		kafkaParam.put("group.id", groupId); 
		//关闭自动提交offset
		kafkaParam.put("enable.auto.commit", "false"); 
		//只有上面值为true才有效果；表示自动提交offset的时间间隔
		kafkaParam.put("auto.commit.interval.ms", "1000");  
		// A group with no committed offset starts reading from the oldest retained record rather
		// than only from new ones.
		kafkaParam.put("auto.offset.reset", "earliest"); 
		kafkaParam.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
		kafkaParam.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
		return kafkaParam;
	}
	
	public static List<String> getAllTopic(Map<String, Object> kafkaParam){
		List<String> list = new ArrayList<String>();
		// This short-lived consumer serves only the metadata query; closing it in finally releases
		// its connections even if listTopics throws.
		KafkaConsumer<String, String> kafkaConsumer = new KafkaConsumer<String, String>(kafkaParam);
		try {
			Map<String, List<PartitionInfo>> listTopics = kafkaConsumer.listTopics();
			Set<String> keys = listTopics.keySet();
			Iterator<String> iterator = keys.iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				list.add(key);
			}
		} finally {
			kafkaConsumer.close();
		}
		return list;
	} 
}
