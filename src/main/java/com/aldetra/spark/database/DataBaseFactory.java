package com.aldetra.spark.database;

import static org.apache.spark.sql.functions.col;

import com.aldetra.model.spark.DbScheduler;
import com.aldetra.model.spark.DbTable;
import com.aldetra.spark.handler.base.InputField;
import com.aldetra.utils.inputFieldType;

import java.sql.Timestamp;
import java.util.List;
import java.util.Objects;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.DataFrameReader;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class DataBaseFactory {

	/**
	 * Rows from..to-1, in the order of all their columns, of the source table's rows whose TIME
	 * field lies between startTime and endTime; one column per field, in order, named by its
	 * asField. The reader is a JDBC one; any kind of database is read the same way. An Oracle
	 * configuration database keeps an empty password as null.
	 */
	public static Dataset<Row> getTableData(String dbType, DataFrameReader reader, List<InputField> fields,
			String startTime, String endTime, DbTable dbTable, DbScheduler scheduler, int from, int to) {
		Dataset<Row> data = reader.option("url", scheduler.getUrl()).option("dbtable", dbTable.getTableName())
				.option("user", scheduler.getUserName()).option("password", Objects.toString(scheduler.getPassword(), "")).load();
		Column[] columns = new Column[fields.size()];
		Column[] order = new Column[fields.size()];
		for (int j = 0; j < fields.size(); j++) {
			InputField f = fields.get(j);
			columns[j] = col(f.getFieldName()).as(f.getAsField());
			order[j] = col(f.getAsField());
			if (inputFieldType.TIME.name().equals(f.getType())) {
				data = data.filter(col(f.getFieldName()).between(Timestamp.valueOf(startTime), Timestamp.valueOf(endTime)));
			}
		}
		return data.select(columns).orderBy(order).offset(from).limit(to - from);
	}
}
