package com.aldetra.hbase.endpoint;

import com.aldetra.hbase.HbaseParams;
import com.aldetra.hbase.UniqueFilter;
import com.google.gson.Gson;
import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.MethodDescriptor;
import com.google.protobuf.Descriptors.ServiceDescriptor;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Message;
import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcController;
import com.google.protobuf.Service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.CoprocessorEnvironment;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessor;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.ipc.CoprocessorRpcUtils;
import org.apache.hadoop.hbase.regionserver.RegionScanner;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Server side of one track type's XTrackTableService, for the region it is loaded in. The six
 * services share their messages' layout, so one class answers them all through the messages'
 * descriptors: queryTrackResult with the tracks' data row keys, getTrackCountResult with the
 * number of tracks per day (yyyyMMdd) and getTrackGroupResult per value of groupByField.
 */
public class TrackEndPoint implements RegionCoprocessor, Service {
	private static final byte[] INFO = Bytes.toBytes(HbaseParams.InfoFamily);
	private final ServiceDescriptor descriptor;
	private final Message requestPrototype;
	private final Map<Byte, String[]> ruleMap;
	private RegionCoprocessorEnvironment env;

	protected TrackEndPoint(ServiceDescriptor descriptor, Message requestPrototype, Map<Byte, String[]> ruleMap) {
		this.descriptor = descriptor;
		this.requestPrototype = requestPrototype;
		this.ruleMap = ruleMap;
	}

	@Override
	public void start(CoprocessorEnvironment env) {
		this.env = (RegionCoprocessorEnvironment) env;
	}

	@Override
	public Iterable<Service> getServices() {
		return Collections.singleton(this);
	}

	@Override
	public ServiceDescriptor getDescriptorForType() {
		return descriptor;
	}

	@Override
	public Message getRequestPrototype(MethodDescriptor method) {
		return requestPrototype;
	}

	@Override
	public Message getResponsePrototype(MethodDescriptor method) {
		return DynamicMessage.getDefaultInstance(method.getOutputType());
	}

	@Override
	public void callMethod(MethodDescriptor method, RpcController controller, Message request, RpcCallback<Message> done) {
		Message.Builder res = getResponsePrototype(method).newBuilderForType();
		FieldDescriptor results = method.getOutputType().findFieldByName("results");
		try {
			List<Track> tracks = scan(request);
			if (method.getName().equals("queryTrackResult")) {
				for (Track track : tracks) {
					res.addRepeatedField(results, ByteString.copyFrom(track.dataRowKey));
				}
			} else {
				// count by day, group by the groupByField value; tracks without one are left out
				boolean byDay = method.getName().equals("getTrackCountResult");
				Map<String, Long> counts = new TreeMap<String, Long>();
				for (Track track : tracks) {
					String key = byDay ? track.day : track.group;
					if (key != null) {
						counts.merge(key, 1L, Long::sum);
					}
				}
				for (Map.Entry<String, Long> e : counts.entrySet()) {
					Message.Builder entry = res.newBuilderForField(results);
					entry.setField(entry.getDescriptorForType().findFieldByName("key"), e.getKey());
					entry.setField(entry.getDescriptorForType().findFieldByName("count"), e.getValue());
					res.addRepeatedField(results, entry.build());
				}
			}
		} catch (IOException e) {
			CoprocessorRpcUtils.setControllerException(controller, e);
		}
		done.run(res.build());
	}

	/**
	 * A matching track: its data row key, its day (yyyyMMdd) and its groupByField value.
	 */
	private static class Track {
		byte[] dataRowKey;
		String day;
		String group;
	}

	private static Object field(Message message, String name) {
		return message.getField(message.getDescriptorForType().findFieldByName(name));
	}

	/**
	 * Scans the index rows from the region's prefix + startRowKey to its prefix + stopRowKey (an
	 * empty stopRowKey: to the region's end) and answers at most cacheNum tracks. The data row is
	 * read only for the unique filter and the group.
	 */
	private List<Track> scan(Message request) throws IOException {
		Message con = (Message) field(request, "con");
		int cacheNum = (Integer) field(request, "cacheNum");
		String groupByField = (String) field(request, "groupByField");
		ByteString uniqueFilter = (ByteString) field(con, "uniqueFilter");
		UniqueFilter filter = uniqueFilter.isEmpty() ? null
				: new Gson().fromJson(uniqueFilter.toStringUtf8(), UniqueFilter.class);
		byte[] prefix = env.getRegion().getRegionInfo().getStartKey();
		if (prefix.length == 0) {
			prefix = new byte[4];
		}
		byte[] stop = ((ByteString) field(con, "stopRowKey")).toByteArray();
		Scan scan = new Scan().withStartRow(Bytes.add(prefix, ((ByteString) field(con, "startRowKey")).toByteArray()))
				.withStopRow(stop.length == 0 ? env.getRegion().getRegionInfo().getEndKey() : Bytes.add(prefix, stop))
				.addFamily(Bytes.toBytes(HbaseParams.IndexFamily));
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
				if (filter != null || !groupByField.isEmpty()) {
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
}
