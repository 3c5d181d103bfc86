package com.aldetra.spark.handler.base;

import com.aldetra.hbase.HbaseUtils;
import com.aldetra.model.indexrule.WifiTrackRule;

import java.io.IOException;
import java.io.Serializable;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.sql.DataFrameReader;

/**
 * Loads one track type into its HBase table; serialised with the Spark functions that use it.
 */
public abstract class BaseHandler implements Serializable {
	private static final long serialVersionUID = 5129374632875312281L;
	protected String hTableName;
	/**
	 * The rule class's incrementRegionNum: the regions a table is created with and grows by.
	 */
	protected int ruleIncrementRegionNum = WifiTrackRule.incrementRegionNum;

	public abstract long insertData(DataFrameReader reader) throws Exception;

	public abstract long removeData(DataFrameReader reader) throws Exception;

	public abstract void insertDataFromKafka(JavaRDD<ConsumerRecord<String, String>> rdd) throws IOException;

	/**
	 * The number of regions the table has now.
	 */
	public int getCurrRegionTotal() throws IOException {
		try (Connection conn = HbaseUtils.getConn();
				RegionLocator locator = conn.getRegionLocator(TableName.valueOf(hTableName))) {
			return locator.getStartKeys().length;
		}
	}

	/**
	 * 0 while the table has only the regions it was created with, so rows spread over all of
	 * them; else the newest incrementRegionNum regions are filled.
	 */
	public int getIncrementRegionNum() throws IOException {
		return getCurrRegionTotal() > ruleIncrementRegionNum ? ruleIncrementRegionNum : 0;
	}
}
