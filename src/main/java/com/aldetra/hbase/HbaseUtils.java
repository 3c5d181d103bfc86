package com.aldetra.hbase;

import com.aldetra.model.hbase.HbaseTrackModel;
import com.aldetra.utils.ClientConf;
import com.aldetra.utils.DataType;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.BufferedMutator;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.FirstKeyOnlyFilter;
import org.apache.hadoop.hbase.filter.KeyOnlyFilter;
import org.apache.hadoop.hbase.util.Bytes;

public class HbaseUtils {
	/**
	 * Set by ClientConf when it loads; no initializer here, so that value stands.
	 */
	public static String namespace;

	static {
		// Loads ClientConf, and so namespace, before DataType can read it.
		new ClientConf();
	}

	/**
	 * A new connection to the quorum and znode parent of client.properties; the caller closes it.
	 */
	public static Connection getConn() throws IOException {
		Configuration conf = HBaseConfiguration.create();
		conf.set("hbase.zookeeper.quorum", ClientConf.servers);
		conf.set("zookeeper.znode.parent", ClientConf.znodeParent);
		return ConnectionFactory.createConnection(conf);
	}

	public static Table getHTable(Connection conn, String tableName) throws IOException {
		return conn.getTable(TableName.valueOf(tableName));
	}

	/**
	 * Uses the shared connection, so the caller closes only the table.
	 */
	public static Table getHTable(String tableName) throws IOException {
		return getHTable(HbaseConnPool.getConn(), tableName);
	}

	public static BufferedMutator getBuffTable(Connection conn, String tableName) throws IOException {
		return conn.getBufferedMutator(TableName.valueOf(tableName));
	}

	/**
	 * The model's data row: one info cell per field name, holding the field's text. Null fields
	 * get no cell.
	 */
	public static Put convertEntityToPut(byte[] startRowKey, HbaseTrackModel model, String tableName)
			throws NoSuchFieldException, IllegalAccessException {
		Put put = new Put(model.createDataRowKey(startRowKey, tableName));
		for (String name : model.getHFieldNames()) {
			Field field = model.getClass().getDeclaredField(name);
			field.setAccessible(true);
			Object value = field.get(model);
			if (value != null) {
				put.addColumn(Bytes.toBytes(HbaseParams.InfoFamily), Bytes.toBytes(name),
						Bytes.toBytes(String.valueOf(value)));
			}
		}
		return put;
	}

	/**
	 * Adds n (negative to take away) to the table's counter in the tableCount table.
	 */
	public static void updateTableCount(Connection conn, String tableName, int n) throws IOException {
		try (Table table = getHTable(conn, DataType.TABLECOUNT.value)) {
			table.incrementColumnValue(Bytes.toBytes(tableName), Bytes.toBytes(HbaseParams.InfoFamily),
					Bytes.toBytes("count"), n);
		}
	}

	/**
	 * Counts the data rows (rows with an info cell) with a key-only scan.
	 */
	public static long rowCount(Connection conn, String tableName) throws IOException {
		Scan scan = new Scan().addFamily(Bytes.toBytes(HbaseParams.InfoFamily));
		scan.setFilter(new FilterList(new FirstKeyOnlyFilter(), new KeyOnlyFilter()));
		long count = 0;
		try (Table table = getHTable(conn, tableName); ResultScanner scanner = table.getScanner(scan)) {
			for (Result result : scanner) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Creates what is missing of the namespace, the tableCount table and a track table: families
	 * info and index, split at RowKeyUtils.getRegionNo(1..regionNum-1), loading the endpoint.
	 */
	public static void createTable(Connection conn, String tableName, int regionNum, Class<?> endPoint)
			throws IOException {
		try (Admin admin = conn.getAdmin()) {
			if (!Arrays.asList(admin.listNamespaces()).contains(namespace)) {
				admin.createNamespace(NamespaceDescriptor.create(namespace).build());
			}
			TableName countTable = TableName.valueOf(DataType.TABLECOUNT.value);
			if (!admin.tableExists(countTable)) {
				admin.createTable(TableDescriptorBuilder.newBuilder(countTable)
						.setColumnFamily(ColumnFamilyDescriptorBuilder.of(HbaseParams.InfoFamily)).build());
			}
			TableName trackTable = TableName.valueOf(tableName);
			if (!admin.tableExists(trackTable)) {
				byte[][] splits = new byte[regionNum - 1][];
				for (int i = 1; i < regionNum; i++) {
					splits[i - 1] = RowKeyUtils.getRegionNo(i);
				}
				admin.createTable(TableDescriptorBuilder.newBuilder(trackTable)
						.setColumnFamily(ColumnFamilyDescriptorBuilder.of(HbaseParams.InfoFamily))
						.setColumnFamily(ColumnFamilyDescriptorBuilder.of(HbaseParams.IndexFamily))
						.setCoprocessor(endPoint.getName()).build(), splits);
			}
		}
	}
}
