/*
 * Loads WiFi track rows into HBase, either from a database in fixed-size batches or from Kafka,
 * and deletes them again, keeping HBase row counts and Oracle per-track counts in step.
 * setProperties must run first, since every path reads the table name, field list, time window and
 * scheduler it stores. Each path runs per Spark partition: rows are mapped onto WifiTrack and the
 * wifiId is remapped through WifiToWifiResource. On insert, each kept row becomes a data Put plus
 * index Puts sent through a BufferedMutator. Counts gathered in a per-partition map are written
 * after the HBase writes return.
 */
package com.aldetra.spark.handler;

import com.aldetra.hbase.HbaseConnPool;
import com.aldetra.hbase.HbaseParams;
import com.aldetra.hbase.HbaseUtils;
import com.aldetra.hbase.RowKeyUtils;
import com.aldetra.model.hbase.WifiTrack;
import com.aldetra.model.spark.DbScheduler;
import com.aldetra.model.spark.DbTable;
import com.aldetra.spark.database.DataBaseFactory;
import com.aldetra.spark.database.OracleUtils;
import com.aldetra.spark.handler.base.BaseHandler;
import com.aldetra.spark.handler.base.InputField;
import com.aldetra.spark.mould.wifi.WifiCount;
import com.aldetra.spark.resource.WifiToWifiResource;
import com.aldetra.utils.DateUtils;
import com.aldetra.utils.ServerConf;
import com.aldetra.utils.inputFieldType;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.hadoop.hbase.client.BufferedMutator;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.ForeachPartitionFunction;
import org.apache.spark.api.java.function.VoidFunction;
import org.apache.spark.sql.DataFrameReader;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class WifiHandler extends BaseHandler implements Serializable {
	private static final long serialVersionUID = -3273315372865329189L;
	/**
	 * i is the batch number and persists on the handler across loop passes and calls; maxBatchSize
	 * is the row window fetched per batch.
	 */
	private int i = 0, maxBatchSize = 1000000;
	private String dbType, startTime, endTime;
	private DbTable dbTable;
	private List<InputField> fields;
	private DbScheduler scheduler;
	private Map<String, String> wifiToWifiMap;

	/**
	 * hTableName is inherited from BaseHandler; every field set here is read inside the Spark
	 * closures, so this must be called before any load or delete.
	 */
	public void setProperties(String dbType, String hTableName, List<InputField> fields, String startTime, String endTime,
			DbScheduler scheduler,DbTable dbTable) {
		this.dbType = dbType;
		this.hTableName = hTableName;
		this.fields = fields;
		this.startTime = startTime;
		this.endTime = endTime;
		this.scheduler = scheduler;
		this.dbTable = dbTable;
	}

	@Override
	public long insertData(DataFrameReader reader) throws Exception {
		long totalCount = 0;
		// Region figures are read once on the driver and captured by the closure, so every row in
		// this load targets the same region layout.
		final int regionNum = getCurrRegionTotal();
		final int incrementRegionNum = getIncrementRegionNum();
		wifiToWifiMap = WifiToWifiResource.wifiToWifiMap;
		// Each pass fetches rows i*maxBatchSize up to (i+1)*maxBatchSize; with 2,300,000 source
		// rows the passes return 1,000,000, 1,000,000 and 300,000, and the loop stops after the
		// third with a total of 2,300,000.
		while (true) {
			Dataset<Row> dataset = DataBaseFactory.getTableData(dbType, reader, fields, startTime, endTime, dbTable, scheduler,
					i * maxBatchSize, (i + 1) * maxBatchSize);
			// count runs one Spark job over the batch and foreachPartition another; the count
			// decides whether another batch follows.
			long batchCount = dataset.count();
			dataset.foreachPartition(new ForeachPartitionFunction<Row>() {
				private static final long serialVersionUID = 139117857599567163L;

				@Override
				public void call(Iterator<Row> iterator) throws Exception {
					List<Mutation> dataList = new ArrayList<Mutation>();
					List<Mutation> indexList = new ArrayList<Mutation>();
					// 计数表
					Map<String, Map<String, Integer>> countMap = new HashMap<String, Map<String, Integer>>();
					int total = 0;
					while (iterator.hasNext()) {
						Row row = iterator.next();
						WifiTrack track = new WifiTrack();
						try {
							// Column j of the row feeds fields[j], set by reflection onto the
							// WifiTrack field named by getAsField.
							for (int j = 0; j < fields.size(); j++) {
								InputField f = fields.get(j);
								Field field = WifiTrack.class.getDeclaredField(f.getAsField());
								field.setAccessible(true);
								if (inputFieldType.TIME.name().equals(f.getType())) {
									// Timestamps become a long whose digits read yyyyMMddHHmmss,
									// so numeric order matches time order.
									Timestamp value = row.getTimestamp(j);
									field.set(track, Long
											.parseLong(DateUtils.dateToString(new Date(value.getTime()), "yyyyMMddHHmmss")));
								} else if (inputFieldType.MAC.name().equals(f.getType())){
									// MAC values are lowercased on insert; a null MAC throws here
									// and the catch below skips the whole row.
									String value = row.getString(j).toLowerCase();
									field.set(track, value);
								} else {
									String value = row.getString(j);
									field.set(track, value);
								}
							}
							
							//更新wifiId
							boolean isExists = WifiToWifiResource.updateWifiId(track, wifiToWifiMap);
							// 过滤不存在的wifiId
							if (!ServerConf.isFilter || isExists) {
								// When ServerConf.isFilter is set, rows whose wifiId updateWifiId
								// does not find are dropped before any Put is built.
								byte[] startRowKey = RowKeyUtils.generateCurrentStartRowKey(regionNum, incrementRegionNum);
								Put p = HbaseUtils.convertEntityToPut(startRowKey, track, dbTable.getTableName());
								// 生成索引
								List<Put> indexRows = track.generateIndexRow(startRowKey, p.getRow());
								// The data row stores how many index rows it has, then each index
								// row key under indexRows followed by its position, so index rows
								// can be found from the data row.
								p.addColumn(HbaseParams.InfoFamily.getBytes(), Bytes.toBytes(HbaseParams.indexRows),
										Bytes.toBytes(indexRows.size()));
								for (int j = 0; j < indexRows.size(); j++) {
									Put put = indexRows.get(j);
									indexList.add(put);
									p.addColumn(HbaseParams.InfoFamily.getBytes(), Bytes.toBytes(HbaseParams.indexRows + j),
											put.getRow());
								}
								dataList.add(p);
								WifiCount.update(track, countMap);
								total++;
							}
						} catch (Exception e) {
							// A failing row is logged and skipped without stopping the partition,
							// and adds nothing to the counts.
							e.printStackTrace();
							System.out.println("未插入数据" + track.id);
							continue;
						}
					}
					Connection hbaseConn = HbaseUtils.getConn();
					BufferedMutator table = HbaseUtils.getBuffTable(hbaseConn, hTableName);
					java.sql.Connection conn = null;
					// The connections are closed also when a write or a count update fails.
					try {
						// Data rows are flushed before index rows are sent, so index rows reach
						// HBase only after the data rows they point to.
						table.mutate(dataList);
						table.flush();
						// 写入索引行
						table.mutate(indexList);
						table.flush();

						// Oracle counts and the HBase table count are updated only after both
						// flushes return.
						conn = OracleUtils.getConfDBConn();
						WifiCount.insertData(conn, countMap, endTime);
						// 更新表总行数
						HbaseUtils.updateTableCount(hbaseConn, hTableName, total);
						System.out.println("表" + dbTable.getTableName() + "数据第" + (i+1) + "批抽取完成,已抽取数据"
								+ (i*maxBatchSize+batchCount) + "条,有效数据" + total + "条");
					
						// A short batch is the last one, so the table row count is printed once; a
						// failure there is caught and does not fail the partition.
						if (batchCount < maxBatchSize) {
							try {
								System.out.println("表" + hTableName + "现有数据"
										+ HbaseUtils.rowCount(hbaseConn, hTableName) + "条");
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
					} finally {
						if (conn != null) {
							conn.close();
						}
						table.close();
						hbaseConn.close();
					}
				}
			});
			// A full batch means more rows may remain; when the source size is an exact multiple,
			// one extra pass with zero rows ends the loop.
			if (batchCount == maxBatchSize) {
				i++;
			} else {
				totalCount = (i * maxBatchSize + batchCount);
				break;
			}
		}
		return totalCount;
	}

	/**
	 * Deletes the data rows matching each source batch, with the same batching and stopping rule
	 * as insertData, and subtracts the removed rows from the HBase and Oracle counts.
	 */
	@Override
	public long removeData(DataFrameReader reader) throws Exception {
		long totalCount = 0;
		wifiToWifiMap = WifiToWifiResource.wifiToWifiMap;
		while (true) {
			Dataset<Row> dataset = DataBaseFactory.getTableData(dbType, reader, fields, startTime, endTime, dbTable, 	scheduler,
					i * maxBatchSize, (i + 1) * maxBatchSize);
			long batchCount = dataset.count();
			dataset.foreachPartition(new ForeachPartitionFunction<Row>() {
				private static final long serialVersionUID = 139117857599567163L;

				@Override
				public void call(Iterator<Row> iterator) throws Exception {
					Map<String, Map<String, Integer>> countMap = new HashMap<String, Map<String, Integer>>();
					int total = 0;
					List<Delete> idList = new ArrayList<Delete>();
					while (iterator.hasNext()) {
						Row row = iterator.next();
						WifiTrack track = new WifiTrack();
						try {
							for (int j = 0; j < fields.size(); j++) {
								InputField f = fields.get(j);
								Field field = WifiTrack.class.getDeclaredField(f.getAsField());
								field.setAccessible(true);
								if (inputFieldType.TIME.name().equals(f.getType())) {
									Timestamp value = row.getTimestamp(j);
									field.set(track, Long
											.parseLong(DateUtils.dateToString(new Date(value.getTime()), "yyyyMMddHHmmss")));
								} else if(inputFieldType.MAC.name().equals(f.getType())) {
									// MAC values are uppercased on this path, whereas insertData
									// lowercases them.
									String value = row.getString(j).toUpperCase();
									field.set(track, value);
								} else {
									String value = row.getString(j);
									field.set(track, value);
								}
							}
							
							// The existence flag is ignored here, so no row is filtered out on
							// delete.
							WifiToWifiResource.updateWifiId(track, wifiToWifiMap);
							// The key is the 4-byte hash of the source table name followed by the
							// 4-byte hash of the first column's string, 8 bytes in all.
							byte[] source = Bytes.toBytes(dbTable.getTableName().hashCode());
							byte[] id = Bytes.toBytes(row.getString(0).hashCode());
							Delete delete = new Delete(Bytes.add(source, id));
							idList.add(delete);
							WifiCount.update(track, countMap);
							total++;
						} catch (Exception e) {
							e.printStackTrace();
							continue;
						}

					}
					Connection hbaseConn = HbaseUtils.getConn();
					Table table = HbaseUtils.getHTable(hbaseConn, hTableName);
					java.sql.Connection conn = null;
					// The connections are closed also when the delete or a count update fails.
					try {
						table.delete(idList);
						// Counts drop only after the HBase delete returns; total counts every
						// parsed row whether or not a matching row existed.
						conn = OracleUtils.getConfDBConn();
						WifiCount.deleteData(conn, countMap, endTime);
						// 更新表行数
						HbaseUtils.updateTableCount(hbaseConn, hTableName, -total);
						System.out.println("表" + dbTable.getTableName() + "第" + (i+1) + "批数据删除完成,总共"
								+ total + "条");

						if (batchCount < maxBatchSize) {
							try {
								System.out.println("表" + hTableName + "现有数据"
										+ HbaseUtils.rowCount(hbaseConn, hTableName) + "条");
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
					} finally {
						if (conn != null) {
							conn.close();
						}
						table.close();
						hbaseConn.close();
					}
				}
			});
			if (batchCount == maxBatchSize) {
				i++;
			} else {
				totalCount = (i * maxBatchSize + batchCount);
				break;
			}
		}
		return totalCount;
	}

	/**
	 * 从kafka读取wifi数据，写入hbase数据行及其索引行，并更新计数
	 * 
	 * @throws IOException
	 */
	@Override
	public void insertDataFromKafka(JavaRDD<ConsumerRecord<String, String>> rdd) throws IOException {
		// Region figures and the WiFi mapping are read on the driver before the closure ships to
		// executors.
		final int regionNum = getCurrRegionTotal();
		final int incrementRegionNum = getIncrementRegionNum();
		wifiToWifiMap = WifiToWifiResource.wifiToWifiMap;

		rdd.foreachPartition(new VoidFunction<Iterator<ConsumerRecord<String, String>>>() {
			private static final long serialVersionUID = -2679436713688827881L;

			@Override
			public void call(Iterator<ConsumerRecord<String, String>> iterator) throws Exception {
				List<Mutation> dataList = new ArrayList<Mutation>();
				List<Mutation> indexList = new ArrayList<Mutation>();

				Map<String, Map<String, Integer>> countMap = new HashMap<String, Map<String, Integer>>();
				int total = 0;

				while (iterator.hasNext()) {
					ConsumerRecord<String, String> record = iterator.next();
					if (record == null)
						continue;
					// Only the text after the last '#' is used. Its tab-separated fields give
					// wifiId at index 0, the time at index 1 and the MAC at index 3. A record with
					// fewer than four fields throws and is skipped.
					String[] array = record.value().split("#");
					String val = array[array.length - 1];
					String[] data = val.split("\t");
					WifiTrack track = new WifiTrack();
					try {
						// The id is a random UUID with hyphens removed, 32 hex characters.
						track.setId(UUID.randomUUID().toString().replaceAll("-", ""));
						track.setMac(data[3]);
						track.setWifiId(data[0]);
						track.setWifiTime(Long.parseLong(DateUtils.getFormatDate(data[1], "yyyyMMddHHmmss")));
				
						// 更新wifiId
						boolean isExists = WifiToWifiResource.updateWifiId(track,
								wifiToWifiMap);

						// 过滤不存在的wifiId
						if (!ServerConf.isFilter || isExists) {
							// 指定插入的region，返回region的key
							byte[] startRowKey = RowKeyUtils.generateCurrentStartRowKey(regionNum,
									incrementRegionNum);
							// 把信息对应的Entity转化成Put 插入数据Hbase
							Put p = HbaseUtils.convertEntityToPut(startRowKey, track, hTableName);
							// 生成索引
							List<Put> indexRows = track.generateIndexRow(startRowKey, p.getRow());
							// 记录索引个数
							p.addColumn(HbaseParams.InfoFamily.getBytes(), Bytes.toBytes(HbaseParams.indexRows),
									Bytes.toBytes(indexRows.size()));

							for (int j = 0; j < indexRows.size(); j++) {
								Put put = indexRows.get(j);
								indexList.add(put);
								// 记录每个索引对应的索引行
								p.addColumn(HbaseParams.InfoFamily.getBytes(),
										Bytes.toBytes(HbaseParams.indexRows + j), put.getRow());
							}
							// 添加进待插入列表
							dataList.add(p);
							WifiCount.update(track, countMap);
							total++;
						}
					} catch (Exception e) {
						e.printStackTrace();
						System.out.println("未插入数据" + track.id);
						continue;
					}

				}
				// A partition whose rows were all filtered or failed opens no connections.
				if (dataList.size() > 0) {
					Connection hbaseConn = HbaseConnPool.getConn();
					BufferedMutator table = HbaseUtils.getBuffTable(hbaseConn, hTableName);
					java.sql.Connection conn = null;
					// The table and the Oracle connection are closed also when a write fails.
					try {
						table.mutate(dataList);
						// 写入索引行
						table.mutate(indexList);
						// One flush after both mutate calls sends data and index rows together,
						// unlike the batch path.
						table.flush();

						// The HBase table count is raised before the Oracle counts, which take
						// endTime from setProperties.
						HbaseUtils.updateTableCount(hbaseConn, hTableName, total);

						conn = OracleUtils.getConfDBConn();
						WifiCount.insertData(conn, countMap, endTime);
					} finally {
						if (conn != null) {
							conn.close();
						}
						table.close();
					}
				}
			}
		});
	}
}
