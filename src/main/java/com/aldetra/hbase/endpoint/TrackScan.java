package com.aldetra.hbase.endpoint;

import com.aldetra.hbase.HbaseParams;
import com.aldetra.hbase.UniqueFilter;
import com.google.gson.Gson;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.regionserver.RegionScanner;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * The work the six track endpoints share: finds, in the region an endpoint runs in, the tracks
 * whose index rows a condition selects.
 */
public class TrackScan {
	private static final byte[] INFO = Bytes.toBytes(HbaseParams.InfoFamily);

	/**
	 * One matching track: its data row key, its day (yyyyMMdd) and its groupByField value.
	 */
	public static class Track {
		byte[] dataRowKey;
		String day;
		String group;
	}

	/**
	 * Scans the index rows from the region's prefix + startRowKey to its prefix + stopRowKey and
	 * keeps at most cacheNum tracks. The data row is read only for the unique filter and the group.
	 */
	public static List<Track> scan(RegionCoprocessorEnvironment env, Map<Byte, String[]> ruleMap,
			ByteString startRowKey, ByteString stopRowKey, ByteString uniqueFilter, int cacheNum,
			String groupByField) throws IOException {
		byte[] prefix = env.getRegion().getRegionInfo().getStartKey();
		if (prefix.length == 0) {
			prefix = new byte[4];
		}
		Scan scan = new Scan().withStartRow(Bytes.add(prefix, startRowKey.toByteArray()))
				.withStopRow(Bytes.add(prefix, stopRowKey.toByteArray()))
				.addFamily(Bytes.toBytes(HbaseParams.IndexFamily));
		UniqueFilter filter = uniqueFilter.isEmpty() ? null
				: new Gson().fromJson(uniqueFilter.toStringUtf8(), UniqueFilter.class);
		List<Track> tracks = new ArrayList<Track>();
		List<Cell> cells = new ArrayList<Cell>();
		// Data rows may stand in other regions, so they are read through the table.
		try (Table table = env.getConnection().getTable(env.getRegion().getTableDescriptor().getTableName());
				RegionScanner scanner = env.getRegion().getScanner(scan)) {
			boolean more = true;
			while (more && tracks.size() < cacheNum) {
				cells.clear();
				more = scanner.next(cells);
				if (cells.isEmpty()) {
					continue;
				}
				byte[] indexRow = CellUtil.cloneRow(cells.get(0));
				// startRowKey, rule byte, searched value hash, time, then 4 bytes a further field.
				int offset = 4 + 1 + 4 + 8 + 4 * (ruleMap.get(indexRow[4]).length - 2);
				Track track = new Track();
				track.dataRowKey = Arrays.copyOfRange(indexRow, offset, indexRow.length);
				track.day = String.valueOf(Bytes.toLong(indexRow, 9) / 1000000);
				if (filter != null || groupByField.length() > 0) {
					Result data = table.get(new Get(track.dataRowKey).addFamily(INFO));
					if (filter != null && !filter.getValue()
							.equals(Bytes.toString(data.getValue(INFO, Bytes.toBytes(filter.getFilterColumn()))))) {
						continue;
					}
					track.group = Bytes.toString(data.getValue(INFO, Bytes.toBytes(groupByField)));
				}
				tracks.add(track);
			}
		}
		return tracks;
	}

	/**
	 * The number of tracks per key; tracks without a key are left out.
	 */
	public static Map<String, Long> count(List<Track> tracks, Function<Track, String> key) {
		Map<String, Long> counts = new TreeMap<String, Long>();
		for (Track track : tracks) {
			if (key.apply(track) != null) {
				counts.merge(key.apply(track), 1L, Long::sum);
			}
		}
		return counts;
	}

	public static List<ByteString> rowKeys(List<Track> tracks) {
		List<ByteString> keys = new ArrayList<ByteString>();
		for (Track track : tracks) {
			keys.add(ByteString.copyFrom(track.dataRowKey));
		}
		return keys;
	}
}
