package com.aldetra.spark;

import com.aldetra.hbase.HbaseUtils;
import com.aldetra.hbase.endpoint.WifiTrackEndPoint;
import com.aldetra.model.indexrule.WifiTrackRule;
import com.aldetra.model.spark.DbScheduler;
import com.aldetra.model.spark.DbTable;
import com.aldetra.spark.database.OracleUtils;
import com.aldetra.spark.handler.WifiHandler;
import com.aldetra.spark.handler.base.BaseHandler;
import com.aldetra.utils.DataType;

import org.apache.hadoop.hbase.client.Connection;
import org.apache.spark.sql.DataFrameReader;
import org.apache.spark.sql.SparkSession;

/**
 * Start of the wifi load: for each table of each wifi schedule in the configuration database, a
 * WifiHandler loads the table's rows of the schedule's time window into HBase. The Spark master
 * comes from spark-submit or -Dspark.master.
 */
public class InsertDataFactory {

	/**
	 * What a start does with the handler of one table; answers the rows read.
	 */
	interface Job {
		long run(BaseHandler handler, DataFrameReader reader) throws Exception;
	}

	public static void main(String[] args) throws Exception {
		run("InsertDataFactory", BaseHandler::insertData);
	}

	static void run(String appName, Job job) throws Exception {
		SparkSession spark = SparkSession.builder().appName(appName).getOrCreate();
		try (Connection hbaseConn = HbaseUtils.getConn()) {
			HbaseUtils.createTable(hbaseConn, DataType.WIFI.value, WifiTrackRule.incrementRegionNum,
					WifiTrackEndPoint.class);
		}
		try (java.sql.Connection conn = OracleUtils.getConfDBConn()) {
			for (DbScheduler scheduler : OracleUtils.getSchedulers(conn, DataType.WIFI.name())) {
				for (DbTable dbTable : OracleUtils.getTables(conn, scheduler.getId())) {
					WifiHandler handler = new WifiHandler();
					handler.setProperties(scheduler.getDbType(), DataType.WIFI.value,
							OracleUtils.getFields(conn, dbTable.getId()), scheduler.getStartTime(),
							scheduler.getEndTime(), scheduler, dbTable);
					long total = job.run(handler, spark.read().format("jdbc"));
					System.out.println(appName + ": table " + dbTable.getTableName() + ", " + total + " rows read");
				}
			}
		}
	}
}
