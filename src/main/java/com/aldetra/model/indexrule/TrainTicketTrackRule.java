/*
 * Builds the HBase index keys and filter bytes for train ticket track queries from a protobuf
 * condition builder. The rule byte is 1, 2 or 3, chosen by the first of idCard, xm or trainNo that
 * is non-zero, and ruleMap lists the fields each byte stands for. getIndexRule returns the byte
 * alone. getStartIndex and getStopIndex prefix it to the chosen value and a time bound, so all
 * three must keep the same precedence.
 */
package com.aldetra.model.indexrule;

import com.google.gson.Gson;
import com.aldetra.hbase.UniqueFilter;
import com.aldetra.hbase.proto.TrainTicketTrackTableEndPoint;
import com.aldetra.utils.StringUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.hadoop.hbase.util.Bytes;

public class TrainTicketTrackRule {
	/**
	 * Keyed by rule byte; the LinkedHashMap keeps rules in insertion order 1, 2, 3 for any code
	 * that iterates it.
	 */
	public static Map<Byte, String[]> ruleMap = new LinkedHashMap<Byte, String[]>();
	public static int RegionMaxData = 50000000;// Region最大数据量
	public static int incrementRegionNum = 30;// 每次增量的Region数

	static {
		// 身份证、开车时间、车次
		ruleMap.put(Byte.valueOf("1"),
				new String[] { "idCard", "trainTime", "trainNo" });
		// 姓名、开车时间、车次
		ruleMap.put(Byte.valueOf("2"),
				new String[] { "xm", "trainTime", "trainNo" });
		// 车次、开车时间
		ruleMap.put(Byte.valueOf("3"), new String[] { "trainNo", "trainTime" });
	}

	/**
	 * Returns null when idCard, xm and trainNo are all zero, so callers must handle a missing
	 * rule; idCard wins when several are set.
	 */
	public static byte[] getIndexRule(
			TrainTicketTrackTableEndPoint.TrainTicketTrackTableRequest.condition.Builder con) {
		byte[] bs = null;
		if (con.getIdCard() != 0) {
			bs = new byte[] { 1 };
		} else if (con.getXm() != 0) {
			bs = new byte[] { 2 };
		} else if (con.getTrainNo() != 0) {
			bs = new byte[] { 3 };
		}
		return bs;
	}

	public static byte[] getStartIndex(
			TrainTicketTrackTableEndPoint.TrainTicketTrackTableRequest.condition.Builder con) {
		// Starts empty so Bytes.add yields a zero-length key when queryStartTime is zero or no key
		// field is set.
		byte[][] bs = {};
		if (con.getQueryStartTime() != 0) {
			if (con.getIdCard() != 0) {
				bs = new byte[][] { new byte[] { 1 },
						Bytes.toBytes(con.getIdCard()),
						Bytes.toBytes(con.getQueryStartTime()) };
			} else if (con.getXm() != 0) {
				bs = new byte[][] { new byte[] { 2 },
						Bytes.toBytes(con.getXm()),
						Bytes.toBytes(con.getQueryStartTime()) };
			} else if (con.getTrainNo() != 0) {
				bs = new byte[][] { new byte[] { 3 },
						Bytes.toBytes(con.getTrainNo()),
						Bytes.toBytes(con.getQueryStartTime()) };
			}
		}
		return Bytes.add(bs);
	}

	public static byte[] getStopIndex(
			TrainTicketTrackTableEndPoint.TrainTicketTrackTableRequest.condition.Builder con) {
		byte[][] bs = {};
		if (con.getQueryEndTime() != 0) {
			if (con.getIdCard() != 0) {
				// Adds 1 to queryEndTime so a range with an exclusive upper bound still covers
				// rows at exactly queryEndTime; an end of 100 gives a bound of 101.
				bs = new byte[][] { new byte[] { 1 },
						Bytes.toBytes(con.getIdCard()),
						Bytes.toBytes(con.getQueryEndTime() + 1L) };
			} else if (con.getXm() != 0) {
				bs = new byte[][] { new byte[] { 2 },
						Bytes.toBytes(con.getXm()),
						Bytes.toBytes(con.getQueryEndTime() + 1L) };
			} else if (con.getTrainNo() != 0) {
				bs = new byte[][] { new byte[] { 3 },
						Bytes.toBytes(con.getTrainNo()),
						Bytes.toBytes(con.getQueryEndTime() + 1L) };
			}
		}
		return Bytes.add(bs);
	}

	public static byte[] getUniqueFilter(String idCard) {
		UniqueFilter uniqueFilter = null;
		if (StringUtils.isNotEmpty(idCard)) {
			uniqueFilter = new UniqueFilter();
			uniqueFilter.setFilterColumn("idCard");
			uniqueFilter.setValue(idCard);
		}
		// Null means no filter; otherwise the JSON carries filterColumn idCard and the given
		// value, encoded as UTF-8 by Bytes.toBytes.
		if (uniqueFilter == null) {
			return null;
		}
		Gson gson = new Gson();
		return Bytes.toBytes(gson.toJson(uniqueFilter));
	}

}
