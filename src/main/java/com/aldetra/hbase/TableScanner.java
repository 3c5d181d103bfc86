/*
 * Reads and deletes HBase rows, and runs track queries on region-side coprocessor endpoints for
 * six kinds of track tables, merging what each region returns. Every method gets a Table from
 * HbaseUtils.getHTable, does its work and closes the table in a finally block; the class holds no
 * fields. The endpoint methods come in threes per track kind: query, count and group. Each writes
 * cacheNum (and, for group, groupByField) onto the caller's request builder, invokes the endpoint
 * on every region and concatenates the per-region results. The row methods issue single or batched
 * Gets and turn each Result into a model object, a Person built from column families, or maps of
 * qualifier to value; one method deletes a whole row.
 */
package com.aldetra.hbase;

import com.aldetra.hbase.proto.BayonetTrackTableEndPoint;
import com.aldetra.hbase.proto.HotelTrackTableEndPoint;
import com.aldetra.hbase.proto.HotspotTrackTableEndPoint;
import com.aldetra.hbase.proto.InternetBarTrackTableEndPoint;
import com.aldetra.hbase.proto.TrainTicketTrackTableEndPoint;
import com.aldetra.hbase.proto.WifiTrackTableEndPoint;
import com.aldetra.model.hbase.HbaseTrackModel;
import com.aldetra.model.hbase.Person;
import com.aldetra.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.coprocessor.Batch;
import org.apache.hadoop.hbase.ipc.CoprocessorRpcUtils.BlockingRpcCallback;
import org.apache.hadoop.hbase.ipc.ServerRpcController;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * The eighteen endpoint methods differ only in the generated service and request types they use
 * and in which of the three RPCs they call. A change to that shared pattern therefore has to be
 * repeated in each of them.
 */
public class TableScanner {

	/**
	 * Runs queryTrackResult on every region of the table and merges each region's result list into
	 * one response. Passing null start and end keys to coprocessorService selects every region
	 * from the first to the last, so the number of RPCs grows with the region count. The request
	 * builder belongs to the caller and is changed in place, so it still carries cacheNum after
	 * this method returns.
	 */
	public static BayonetTrackTableEndPoint.queryTrackResponse queryBayonetTrack(
			String tableName,
			final BayonetTrackTableEndPoint.BayonetTrackTableRequest.Builder request,int cacheNum) throws Exception {

		// Collects results from all regions. It stays empty, and an empty response is returned,
		// when every region returns an empty list.
		BayonetTrackTableEndPoint.queryTrackResponse.Builder res = BayonetTrackTableEndPoint.queryTrackResponse.newBuilder();

		// Obtained before the try. If getHTable fails, its exception is thrown unwrapped and there
		// is no table to close.
		Table table = HbaseUtils.getHTable(tableName);
		
		try {

			// Set before the calls are issued because each region call runs request.build() itself
			// and so sends whatever the builder holds at that moment.
			request.setCacheNum(cacheNum);
			
			// The returned map has one entry per region, keyed by region name, whose value is what
			// that region's Batch.Call returned.
			Map<byte[], BayonetTrackTableEndPoint.queryTrackResponse> results = table
					.coprocessorService(
							BayonetTrackTableEndPoint.BayonetTrackTableService.class,
							null,
							null,
							new Batch.Call<BayonetTrackTableEndPoint.BayonetTrackTableService, BayonetTrackTableEndPoint.queryTrackResponse>() {
								// Runs once per region, possibly on several threads at once. Each
								// run builds its own request message from the shared builder,
								// which is not modified while the calls are in flight.
								public BayonetTrackTableEndPoint.queryTrackResponse call(
										BayonetTrackTableEndPoint.BayonetTrackTableService service)
										throws IOException {
									// The controller records any error the endpoint reports; the
									// callback only delivers the response.
									ServerRpcController controller = new ServerRpcController();
									BlockingRpcCallback<BayonetTrackTableEndPoint.queryTrackResponse> rpcCallback = new BlockingRpcCallback<BayonetTrackTableEndPoint.queryTrackResponse>();
									service.queryTrackResult(controller,
											request.build(), rpcCallback);
									// Waits until the region's endpoint has invoked the callback,
									// so the outcome of this region is known before the failure
									// check below.
									BayonetTrackTableEndPoint.queryTrackResponse response = rpcCallback.get();
									// Done after get so that a failure reported by the endpoint is
									// thrown and stops the whole operation instead of being passed
									// on as that region's result.
									controller.checkFailed();

									return response;
								}
							});
			
			// Concatenates the result lists in the map's iteration order. No sorting,
			// deduplication or limit is applied on this side, so any ordering across regions has
			// to be imposed by the caller.
			for (Iterator iterator = results.values().iterator(); iterator
					.hasNext();) {
				BayonetTrackTableEndPoint.queryTrackResponse q = (BayonetTrackTableEndPoint.queryTrackResponse) iterator
						.next();
				// For example, regions returning 3, 0 and 4 results give one response with 7
				// results.
				res.addAllResults(q.getResultsList());
			}

		} catch (Throwable e) {
			// Any failure in the region calls, including an interrupted wait, reaches the caller.
			throw new IOException(e);
		} finally {
			table.close();
		}
		
		// The response is built only after the table is closed.
		return res.build();
	}
	
	/**
	 * Runs getTrackCountResult on every region and returns every region's count entries in one
	 * list. Entries are appended as they are, not combined, so any merging of counts across
	 * regions is left to the caller.
	 */
	public static List<BayonetTrackTableEndPoint.getTrackCountResponse.countResult> getBayonetTrackCount(
			String tableName,
			final BayonetTrackTableEndPoint.BayonetTrackTableRequest.Builder request,int cacheNum) throws Exception {


		// Returned to the caller as a plain mutable ArrayList that this class keeps no reference
		// to.
		List<BayonetTrackTableEndPoint.getTrackCountResponse.countResult> list = new ArrayList<BayonetTrackTableEndPoint.getTrackCountResponse.countResult>();
		
		Table table = HbaseUtils.getHTable(tableName);
	

		try {

			// Same in-place update of the caller's builder as in queryBayonetTrack, and it is sent
			// with each region's built request.
			request.setCacheNum(cacheNum);
			Map<byte[], List<BayonetTrackTableEndPoint.getTrackCountResponse.countResult>> results = table
					.coprocessorService(
							BayonetTrackTableEndPoint.BayonetTrackTableService.class,
							null,
							null,
							new Batch.Call<BayonetTrackTableEndPoint.BayonetTrackTableService, List<BayonetTrackTableEndPoint.getTrackCountResponse.countResult>>() {
								public List<BayonetTrackTableEndPoint.getTrackCountResponse.countResult> call(
										BayonetTrackTableEndPoint.BayonetTrackTableService service)
										throws IOException {
									ServerRpcController controller = new ServerRpcController();
									BlockingRpcCallback<BayonetTrackTableEndPoint.getTrackCountResponse> rpcCallback = new BlockingRpcCallback<BayonetTrackTableEndPoint.getTrackCountResponse>();
									service.getTrackCountResult(controller,
											request.build(), rpcCallback);
									BayonetTrackTableEndPoint.getTrackCountResponse response = rpcCallback.get();
									controller.checkFailed();

									// Returning the list rather than the whole response makes each
									// map value the list to append, so the loop below needs no
									// further unwrapping.
									return response.getResultsList();
								}
							});
			
			

			for (Iterator iterator = results.values().iterator(); iterator
					.hasNext();) {
				// The raw Iterator makes this unchecked cast necessary. Each value is the list one
				// region's call returned.
				List<BayonetTrackTableEndPoint.getTrackCountResponse.countResult> l = (List<BayonetTrackTableEndPoint.getTrackCountResponse.countResult>) iterator.next();
				// Example: regions returning 2, 0 and 5 entries give a list of 7, in the map's
				// iteration order.
				list.addAll(l);
			}
			
			// The finally closes the table before the list is returned.
			return list;

		} catch (Throwable e) {
			throw new IOException(e);
		} finally {
			table.close();
		}
	}
	
	/**
	 * Like getBayonetTrackCount but calls getTrackGroupResult and also writes groupByField onto
	 * the builder. Group entries from different regions are appended side by side rather than
	 * merged by group.
	 */
	public static List<BayonetTrackTableEndPoint.getTrackGroupResponse.groupResult> getBayonetTrackGroup(
			String tableName,
			final BayonetTrackTableEndPoint.BayonetTrackTableRequest.Builder request,int cacheNum,String groupByField) throws Exception {

		List<BayonetTrackTableEndPoint.getTrackGroupResponse.groupResult> list = new ArrayList<BayonetTrackTableEndPoint.getTrackGroupResponse.groupResult>();
		
		Table table = HbaseUtils.getHTable(tableName);

		try {

			request.setCacheNum(cacheNum);
			// Written on every call, so the builder keeps the last groupByField it was given. A
			// later query or count that reuses the same builder will also send it.
			request.setGroupByField(groupByField);
			Map<byte[], List<BayonetTrackTableEndPoint.getTrackGroupResponse.groupResult>> results = table
					.coprocessorService(
							BayonetTrackTableEndPoint.BayonetTrackTableService.class,
							null,
							null,
							new Batch.Call<BayonetTrackTableEndPoint.BayonetTrackTableService, List<BayonetTrackTableEndPoint.getTrackGroupResponse.groupResult>>() {
								public List<BayonetTrackTableEndPoint.getTrackGroupResponse.groupResult> call(
										BayonetTrackTableEndPoint.BayonetTrackTableService service)
										throws IOException {
									ServerRpcController controller = new ServerRpcController();
									BlockingRpcCallback<BayonetTrackTableEndPoint.getTrackGroupResponse> rpcCallback = new BlockingRpcCallback<BayonetTrackTableEndPoint.getTrackGroupResponse>();
									service.getTrackGroupResult(controller,
											request.build(), rpcCallback);
									BayonetTrackTableEndPoint.getTrackGroupResponse response = rpcCallback.get();
									controller.checkFailed();

									// Only the group list of each region's response is kept.
									return response.getResultsList();
								}
							});
			
			
			for (Iterator iterator = results.values().iterator(); iterator
					.hasNext();) {
				List<BayonetTrackTableEndPoint.getTrackGroupResponse.groupResult> l = (List<BayonetTrackTableEndPoint.getTrackGroupResponse.groupResult>) iterator.next();
				// Example: two regions returning 1 and 3 group entries give a list of 4 entries.
				list.addAll(l);
			}
			
			

			return list;

		} catch (Throwable e) {
			throw new IOException(e);
		} finally {
			table.close();
		}
	}
	
	
	/**
	 * Hotspot counterpart of queryBayonetTrack. It makes the same all-region endpoint call and
	 * concatenation, using HotspotTrackTableService and its request and response types.
	 */
	public static HotspotTrackTableEndPoint.queryTrackResponse queryHotspotTrack(
			String tableName,
			final HotspotTrackTableEndPoint.HotspotTrackTableRequest.Builder request,int cacheNum) throws Exception {

		HotspotTrackTableEndPoint.queryTrackResponse.Builder res = HotspotTrackTableEndPoint.queryTrackResponse.newBuilder();


		Table table = HbaseUtils.getHTable(tableName);
		


		try {

			// Must come before coprocessorService, because each region call builds its request
			// from the builder.
			request.setCacheNum(cacheNum);
			Map<byte[], HotspotTrackTableEndPoint.queryTrackResponse> results = table
					.coprocessorService(
							HotspotTrackTableEndPoint.HotspotTrackTableService.class,
							null,
							null,
							new Batch.Call<HotspotTrackTableEndPoint.HotspotTrackTableService, HotspotTrackTableEndPoint.queryTrackResponse>() {
								public HotspotTrackTableEndPoint.queryTrackResponse call(
										HotspotTrackTableEndPoint.HotspotTrackTableService service)
										throws IOException {
									ServerRpcController controller = new ServerRpcController();
									BlockingRpcCallback<HotspotTrackTableEndPoint.queryTrackResponse> rpcCallback = new BlockingRpcCallback<HotspotTrackTableEndPoint.queryTrackResponse>();
									service.queryTrackResult(controller,
											request.build(), rpcCallback);
									HotspotTrackTableEndPoint.queryTrackResponse response = rpcCallback
											.get();
									controller.checkFailed();

									return response;
								}
							});

			// Each region contributes its whole result list. If the map is empty, the builder
			// stays empty and an empty response is returned.
			for (Iterator iterator = results.values().iterator(); iterator.hasNext();) {
				HotspotTrackTableEndPoint.queryTrackResponse q = (HotspotTrackTableEndPoint.queryTrackResponse) iterator.next();
				res.addAllResults(q.getResultsList());
			}
			
		} catch (Throwable e) {
			// Throwable is caught, so checked exceptions, runtime exceptions and errors alike
			// reach the caller as an IOException with the original as its cause. An IOException
			// from a region is wrapped a second time, so callers that inspect the error must look
			// at getCause.
			throw new IOException(e);
		} finally {
			table.close();
		}

		return res.build();
	}
	
	
	/**
	 * Hotspot version of the count call. It returns the concatenated count entries of all regions
	 * without combining them.
	 */
	public static List<HotspotTrackTableEndPoint.getTrackCountResponse.countResult> getHotspotTrackCount(
			String tableName,
			final HotspotTrackTableEndPoint.HotspotTrackTableRequest.Builder request,int cacheNum) throws Exception {

		
		List<HotspotTrackTableEndPoint.getTrackCountResponse.countResult> list = new ArrayList<HotspotTrackTableEndPoint.getTrackCountResponse.countResult>();
		
		Table table = HbaseUtils.getHTable(tableName);

		try {
			request.setCacheNum(cacheNum);
			
			Map<byte[], List<HotspotTrackTableEndPoint.getTrackCountResponse.countResult>> results = table
					.coprocessorService(
							HotspotTrackTableEndPoint.HotspotTrackTableService.class,
							null,
							null,
							new Batch.Call<HotspotTrackTableEndPoint.HotspotTrackTableService, List<HotspotTrackTableEndPoint.getTrackCountResponse.countResult>>() {
								public List<HotspotTrackTableEndPoint.getTrackCountResponse.countResult> call(
										HotspotTrackTableEndPoint.HotspotTrackTableService service)
										throws IOException {
									ServerRpcController controller = new ServerRpcController();
									BlockingRpcCallback<HotspotTrackTableEndPoint.getTrackCountResponse> rpcCallback = new BlockingRpcCallback<HotspotTrackTableEndPoint.getTrackCountResponse>();
									service.getTrackCountResult(controller,
											request.build(), rpcCallback);
									HotspotTrackTableEndPoint.getTrackCountResponse response = rpcCallback.get();
									controller.checkFailed();

									return response.getResultsList();
								}
							});
			
			
			for (Iterator iterator = results.values().iterator(); iterator
					.hasNext();) {
				List<HotspotTrackTableEndPoint.getTrackCountResponse.countResult> l = (List<HotspotTrackTableEndPoint.getTrackCountResponse.countResult>) iterator.next();
				list.addAll(l);
			}
			
			return list;
			

		} catch (Throwable e) {
			throw new IOException(e);
		} finally {
			table.close();
		}
	}
	
	
	/**
	 * Hotspot version of the group call. Like the bayonet one, it leaves groupByField and cacheNum
	 * set on the caller's builder.
	 */
	public static List<HotspotTrackTableEndPoint.getTrackGroupResponse.groupResult> getHotspotTrackGroup(
			String tableName,
			final HotspotTrackTableEndPoint.HotspotTrackTableRequest.Builder request,int cacheNum,String groupByField) throws Exception {

		List<HotspotTrackTableEndPoint.getTrackGroupResponse.groupResult> list = new ArrayList<HotspotTrackTableEndPoint.getTrackGroupResponse.groupResult>();
		
		Table table = HbaseUtils.getHTable(tableName);

		try {
			request.setCacheNum(cacheNum);
			request.setGroupByField(groupByField);
			// The map values are the per-region group lists returned by the call below.
			Map<byte[], List<HotspotTrackTableEndPoint.getTrackGroupResponse.groupResult>> results = table
					.coprocessorService(
							HotspotTrackTableEndPoint.HotspotTrackTableService.class,
							null,
							null,
							new Batch.Call<HotspotTrackTableEndPoint.HotspotTrackTableService, List<HotspotTrackTableEndPoint.getTrackGroupResponse.groupResult>>() {
								public List<HotspotTrackTableEndPoint.getTrackGroupResponse.groupResult> call(
										HotspotTrackTableEndPoint.HotspotTrackTableService service)
										throws IOException {
									ServerRpcController controller = new ServerRpcController();
									BlockingRpcCallback<HotspotTrackTableEndPoint.getTrackGroupResponse> rpcCallback = new BlockingRpcCallback<HotspotTrackTableEndPoint.getTrackGroupResponse>();
									service.getTrackGroupResult(controller,
											request.build(), rpcCallback);
									HotspotTrackTableEndPoint.getTrackGroupResponse response = rpcCallback.get();
									controller.checkFailed();

									return response.getResultsList();
								}
							});
			
			for (Iterator iterator = results.values().iterator(); iterator
					.hasNext();) {
				List<HotspotTrackTableEndPoint.getTrackGroupResponse.groupResult> l = (List<HotspotTrackTableEndPoint.getTrackGroupResponse.groupResult>) iterator.next();
				list.addAll(l);
			}
			
			return list;

		} catch (Throwable e) {
			throw new IOException(e);
		} finally {
			table.close();
		}
	}
	
	
	
	/**
	 * Wifi counterpart of queryBayonetTrack, calling queryTrackResult on WifiTrackTableService in
	 * every region.
	 */
	public static WifiTrackTableEndPoint.queryTrackResponse queryWifiTrack(
			String tableName,
			final WifiTrackTableEndPoint.WifiTrackTableRequest.Builder request,int cacheNum) throws Exception {

		WifiTrackTableEndPoint.queryTrackResponse.Builder res = WifiTrackTableEndPoint.queryTrackResponse.newBuilder();


		Table table = HbaseUtils.getHTable(tableName);
		

		try {

			request.setCacheNum(cacheNum);
			// Only the values of this map are used; the region-name keys are ignored.
			Map<byte[], WifiTrackTableEndPoint.queryTrackResponse> results = table
					.coprocessorService(
							WifiTrackTableEndPoint.WifiTrackTableService.class,
							null,
							null,
							new Batch.Call<WifiTrackTableEndPoint.WifiTrackTableService, WifiTrackTableEndPoint.queryTrackResponse>() {
								public WifiTrackTableEndPoint.queryTrackResponse call(
										WifiTrackTableEndPoint.WifiTrackTableService service)
										throws IOException {
									ServerRpcController controller = new ServerRpcController();
									BlockingRpcCallback<WifiTrackTableEndPoint.queryTrackResponse> rpcCallback = new BlockingRpcCallback<WifiTrackTableEndPoint.queryTrackResponse>();
									service.queryTrackResult(controller,
											request.build(), rpcCallback);
									WifiTrackTableEndPoint.queryTrackResponse response = rpcCallback
											.get();
									// A region that reports a failure causes the whole query to
									// fail; results from regions that succeeded are not returned.
									controller.checkFailed();

									return response;
								}
							});

			for (Iterator iterator = results.values().iterator(); iterator.hasNext();) {
				WifiTrackTableEndPoint.queryTrackResponse q = (WifiTrackTableEndPoint.queryTrackResponse) iterator.next();
				res.addAllResults(q.getResultsList());
			}
			

		} catch (Throwable e) {
			throw new IOException(e);
		} finally {
			table.close();
		}

		return res.build();
	}
	
	
	
	/**
	 * Wifi version of the count call. It returns every region's entries in one list.
	 */
	public static List<WifiTrackTableEndPoint.getTrackCountResponse.countResult> getWifiTrackCount(
			String tableName,
			final WifiTrackTableEndPoint.WifiTrackTableRequest.Builder request,int cacheNum) throws Exception {


		List<WifiTrackTableEndPoint.getTrackCountResponse.countResult> list = new ArrayList<WifiTrackTableEndPoint.getTrackCountResponse.countResult>();


		Table table = HbaseUtils.getHTable(tableName);
		

		try {

			request.setCacheNum(cacheNum);
			Map<byte[], List<WifiTrackTableEndPoint.getTrackCountResponse.countResult>> results = table
					.coprocessorService(
							WifiTrackTableEndPoint.WifiTrackTableService.class,
							null,
							null,
							new Batch.Call<WifiTrackTableEndPoint.WifiTrackTableService, List<WifiTrackTableEndPoint.getTrackCountResponse.countResult>>() {
								public List<WifiTrackTableEndPoint.getTrackCountResponse.countResult> call(
										WifiTrackTableEndPoint.WifiTrackTableService service)
										throws IOException {
									ServerRpcController controller = new ServerRpcController();
									BlockingRpcCallback<WifiTrackTableEndPoint.getTrackCountResponse> rpcCallback = new BlockingRpcCallback<WifiTrackTableEndPoint.getTrackCountResponse>();
									service.getTrackCountResult(controller,
											request.build(), rpcCallback);
									WifiTrackTableEndPoint.getTrackCountResponse response = rpcCallback.get();
									controller.checkFailed();

									return response.getResultsList();
								}
							});
			
			for (Iterator iterator = results.values().iterator(); iterator
					.hasNext();) {
				List<WifiTrackTableEndPoint.getTrackCountResponse.countResult> l = (List<WifiTrackTableEndPoint.getTrackCountResponse.countResult>) iterator.next();
				list.addAll(l);
			}
			

			return list;

		} catch (Throwable e) {
			throw new IOException(e);
		} finally {
			table.close();
		}
	}
	
	
	/**
	 * Wifi version of the group call, with the same in-place update of the builder's cacheNum and
	 * groupByField.
	 */
	public static List<WifiTrackTableEndPoint.getTrackGroupResponse.groupResult> getWifiTrackGroup(
			String tableName,
			final WifiTrackTableEndPoint.WifiTrackTableRequest.Builder request,int cacheNum,String groupByField) throws Exception {


		List<WifiTrackTableEndPoint.getTrackGroupResponse.groupResult> list = new ArrayList<WifiTrackTableEndPoint.getTrackGroupResponse.groupResult>();


		Table table = HbaseUtils.getHTable(tableName);
		

		try {

			request.setCacheNum(cacheNum);
			request.setGroupByField(groupByField);
			Map<byte[], List<WifiTrackTableEndPoint.getTrackGroupResponse.groupResult>> results = table
					.coprocessorService(
							WifiTrackTableEndPoint.WifiTrackTableService.class,
							null,
							null,
							new Batch.Call<WifiTrackTableEndPoint.WifiTrackTableService, List<WifiTrackTableEndPoint.getTrackGroupResponse.groupResult>>() {
								public List<WifiTrackTableEndPoint.getTrackGroupResponse.groupResult> call(
										WifiTrackTableEndPoint.WifiTrackTableService service)
										throws IOException {
									ServerRpcController controller = new ServerRpcController();
									BlockingRpcCallback<WifiTrackTableEndPoint.getTrackGroupResponse> rpcCallback = new BlockingRpcCallback<WifiTrackTableEndPoint.getTrackGroupResponse>();
									service.getTrackGroupResult(controller,
											request.build(), rpcCallback);
									WifiTrackTableEndPoint.getTrackGroupResponse response = rpcCallback.get();
									controller.checkFailed();

									return response.getResultsList();
								}
							});
			
			for (Iterator iterator = results.values().iterator(); iterator
					.hasNext();) {
				List<WifiTrackTableEndPoint.getTrackGroupResponse.groupResult> l = (List<WifiTrackTableEndPoint.getTrackGroupResponse.groupResult>) iterator.next();
				list.addAll(l);
			}
			

			return list;

		} catch (Throwable e) {
			throw new IOException(e);
		} finally {
			table.close();
		}
	}

	/**
	 * Reads one row by its exact key and converts it into a new instance of resultClazz. The Get
	 * fetches every family of the row, and convertResultTo is given HbaseParams.InfoFamily to read
	 * from. A missing row still produces a model from an empty Result; what its fields hold then
	 * depends on convertResultTo.
	 */
	public static HbaseTrackModel getByRowId(String tableName, byte[] rowKey, Class resultClazz) throws Exception {
		Table table = HbaseUtils.getHTable(tableName);
		// Any failure of the read or the conversion reaches the caller.
		HbaseTrackModel model = null;
		try {
			// No family or column is added, so the latest version of every column in the row is
			// fetched.
			Get get = new Get(rowKey);
			Result result = table.get(get);
			// resultClazz must be an HbaseTrackModel type with a public no-arg constructor.
			model = (HbaseTrackModel) resultClazz.newInstance();
			model.convertResultTo(HbaseParams.InfoFamily, result);
		} finally {
			table.close();
		}

		// Non-null whenever the method returns normally, because any failure before the assignment
		// is thrown.
		return model;
	}

	/**
	 * Batch form of getByRowId: builds one Get per key, sends them all in a single table.get and
	 * converts each Result into a new model.
	 */
	public static List<HbaseTrackModel> getByRowIds(String tableName, List<byte[]> rowKeys, Class resultClazz) throws Exception {
		Table table = HbaseUtils.getHTable(tableName);
		List<HbaseTrackModel> list = new ArrayList<HbaseTrackModel>();
		try {
			List<Get> gets = new ArrayList<Get>();
			// Duplicate keys are not collapsed; each produces its own Get and its own model.
			for (byte[] rowKey : rowKeys) {
				Get g = new Get(rowKey);
				gets.add(g);
			}
			// HBase returns one Result per Get in request order, so list position i matches
			// rowKeys position i. A key with no row yields an empty Result and still gets a model.
			Result[] results = table.get(gets);

			// A fresh instance is created for each Result, so no model object is shared between
			// rows.
			for (Result result : results) {
				// If one instantiation or conversion throws, the exception reaches the caller.
				HbaseTrackModel model = (HbaseTrackModel) resultClazz.newInstance();
				model.convertResultTo(HbaseParams.InfoFamily, result);
				list.add(model);
			}
		} finally {
			table.close();
		}

		return list;
	}

	/**
	 * Deletes the whole row. A failure of the delete reaches the caller.
	 */
	public static void deleteByRowId(String tableName, byte[] rowKey) throws Exception {
		// Like the reads, this opens the table named by the caller for this call only.
		Table table = HbaseUtils.getHTable(tableName);
		try {
			Delete delete = new Delete(rowKey);
			// Deleting a key that has no row does not raise an error.
			table.delete(delete);
		} finally {
			table.close();
		}
	}


	/**
	 * Reads the row keyed by idCard and sorts its cells into a Person. Cells of the four fixed
	 * HbaseParams families go to their own qualifier-to-value maps. Every other family gets its
	 * own map inside tables, keyed by family name. Names and values are decoded from bytes as
	 * UTF-8 strings.
	 */
	public static Person getPersonByIdCard(String tableName,String idCard,List<String> familyNames) throws Exception {
		Table table = HbaseUtils.getHTable(tableName);
		Person person = new Person();
		// Maps a family name to that family's qualifier-to-value map, for each family other than
		// the four fixed ones.
		Map<String, Map<String, String>> tables = new HashMap<String, Map<String, String>>();
		Map<String,String> customs = new HashMap<String, String>();
		Map<String,String> tags = new HashMap<String, String>();
		Map<String,String> logs = new HashMap<String,String>();
		Map<String,String> examines = new HashMap<String,String>();
		// Reused across loop iterations to point at the current family's map in tables.
		Map<String, String> m ;
		try {
			// Bytes.toBytes encodes the id as UTF-8, so it only matches a row key that was written
			// with the same encoding.
			byte[] rowKey = Bytes.toBytes(idCard);
			Get g = new Get(rowKey);
			// When familyNames is null or empty, no family is added and the Get returns every
			// family of the row. Otherwise only the listed families plus the four fixed ones are
			// fetched.
			if(familyNames != null && familyNames.size() > 0){
				for (String family : familyNames){
					// A family listed twice, or one of the four fixed families named here, is
					// simply added again, which does not change what is fetched.
					g.addFamily(Bytes.toBytes(family));
				}

				// Added whenever any family is requested, so the CustomFamily, TagFamily,
				// LogFamily and ExamineFamily maps are filled even if the caller did not list
				// those families.
				g.addFamily(Bytes.toBytes(HbaseParams.CustomFamily));
				g.addFamily(Bytes.toBytes(HbaseParams.TagFamily));
				g.addFamily(Bytes.toBytes(HbaseParams.LogFamily));
				g.addFamily(Bytes.toBytes(HbaseParams.ExamineFamily));
			}
			// Only the newest version of each column comes back, since the Get does not ask for
			// more. Each qualifier therefore appears at most once per family.
			Result result = table.get(g);

			
			// listCells returns null for a row with no cells, which then gives a Person with no row
			// key and empty maps.
			List<Cell> cells = result.isEmpty() ? new ArrayList<Cell>() : result.listCells();
			// Each cell is routed by its family name into exactly one of the five maps.
			for (Cell cell : cells){
				// Keeps the row key from the first cell. All cells in one Result share the same
				// row, so later cells would give the same value.
				if(!StringUtils.isNotEmpty(person.getRowKey())){
					// The row, family, qualifier and value arrays can be larger buffers holding
					// more than this cell. Each part is therefore decoded with its own offset and
					// length rather than as a whole array.
					person.setRowKey(Bytes.toString(cell.getRowArray(),cell.getRowOffset(),cell.getRowLength()));
				}
				String family = Bytes.toString(cell.getFamilyArray(),cell.getFamilyOffset(),cell.getFamilyLength());
				// Family names are matched with equals, so the match is exact and case-sensitive.
				if(HbaseParams.CustomFamily.equals(family)){
					customs.put(Bytes.toString(cell.getQualifierArray(),cell.getQualifierOffset(),cell.getQualifierLength()),
							Bytes.toString(cell.getValueArray(),cell.getValueOffset(),cell.getValueLength()));
				}else if(HbaseParams.TagFamily.equals(family)){
					tags.put(Bytes.toString(cell.getQualifierArray(),cell.getQualifierOffset(),cell.getQualifierLength()),
							Bytes.toString(cell.getValueArray(),cell.getValueOffset(),cell.getValueLength()));
				}else if(HbaseParams.LogFamily.equals(family)){
					logs.put(Bytes.toString(cell.getQualifierArray(),cell.getQualifierOffset(),cell.getQualifierLength()),
							Bytes.toString(cell.getValueArray(),cell.getValueOffset(),cell.getValueLength()));
				}else if(HbaseParams.ExamineFamily.equals(family)){
					examines.put(Bytes.toString(cell.getQualifierArray(),cell.getQualifierOffset(),cell.getQualifierLength())
							, Bytes.toString(cell.getValueArray(),cell.getValueOffset(),cell.getValueLength()));

				}else {
					// Example: cells f1:a=1 and then f1:b=2 give tables {f1={a=1, b=2}}. The first
					// cell creates the map and stores it; the second finds that map and adds to
					// it.
					if(tables.get(family) == null){
						m = new HashMap<String, String>();
						m.put(Bytes.toString(cell.getQualifierArray(),cell.getQualifierOffset(),cell.getQualifierLength()),
								Bytes.toString(cell.getValueArray(),cell.getValueOffset(),cell.getValueLength()));
						tables.put(family,m);
					}else{
						m = tables.get(family);
						m.put(Bytes.toString(cell.getQualifierArray(),cell.getQualifierOffset(),cell.getQualifierLength()),
								Bytes.toString(cell.getValueArray(),cell.getValueOffset(),cell.getValueLength()));
					}
				}
			}

			// The maps are attached only after every cell has been read; a failure inside the
			// loop reaches the caller.
			person.setTables(tables);
			person.setCustomData(customs);
			person.setTags(tags);
			person.setLogs(logs);
			person.setExamines(examines);
			return person;
		} finally {
			table.close();
		}
	}


	/**
	 * Reads one row per value, using each value's UTF-8 bytes as the row key, and returns a map
	 * from each existing row key to that row's qualifier-to-value pairs. Qualifiers from all
	 * families go into one map per row, so if the same qualifier appears in two families, the
	 * value of the later cell in the Result is kept.
	 */
	public static Map<String, Map<String,String>> getRelationByColumn(String tableName,List<String> values) throws Exception {
		// Rows that do not exist never get a key here, so this map can have fewer entries than
		// values has.
		Map<String, Map<String,String>> resultMap = new HashMap<>();
		Table table;
		// Failures of getHTable, of the batch get and of close all reach the caller.
		table = HbaseUtils.getHTable(tableName);
		Map<String,String> map;
		try {

			List<Get> list = new ArrayList<Get>();
			// Duplicate values produce duplicate Gets; their Results end up under a single key
			// with the same content.
			for (String val : values){
				byte[] rowKey = Bytes.toBytes(val);
				Get g = new Get(rowKey);
				list.add(g);
			}
			// A missing row comes back as an empty Result, which carries no row.
			Result[] results = table.get(list);


			for (Result result : results){
				// A new map is created for each Result, so rows never share a map.
				map = new HashMap<>();
				String rowkey = Bytes.toString(result.getRow());
				// Only Results with a non-empty row string are stored.
				if(StringUtils.isNotEmpty(rowkey)){
					// The map is stored before it is filled. This works because the loop below
					// fills the same map object that is now in resultMap.
					resultMap.put(Bytes.toString(result.getRow()),map);
					List<Cell> cells = result.listCells();
					for (Cell cell : cells){
						// Example: row "a" with cells f1:x=1 and f2:y=2 gives {"a"={x=1, y=2}}.
						map.put(Bytes.toString(cell.getQualifierArray(),cell.getQualifierOffset(),cell.getQualifierLength()),
								Bytes.toString(cell.getValueArray(),cell.getValueOffset(),cell.getValueLength()));
					}
				}
			}
		} finally {
			table.close();
		}
		return resultMap;
	}
	
	/**
	 * Hotel counterpart of queryBayonetTrack, calling queryTrackResult on HotelTrackTableService
	 * in every region.
	 */
	public static HotelTrackTableEndPoint.queryTrackResponse queryHotelTrack(
			String tableName,
			final HotelTrackTableEndPoint.HotelTrackTableRequest.Builder request,int cacheNum) throws Exception {

		HotelTrackTableEndPoint.queryTrackResponse.Builder res = HotelTrackTableEndPoint.queryTrackResponse.newBuilder();


		Table table = HbaseUtils.getHTable(tableName);
		

		try {

			request.setCacheNum(cacheNum);
			Map<byte[], HotelTrackTableEndPoint.queryTrackResponse> results = table
					.coprocessorService(
							HotelTrackTableEndPoint.HotelTrackTableService.class,
							null,
							null,
							new Batch.Call<HotelTrackTableEndPoint.HotelTrackTableService, HotelTrackTableEndPoint.queryTrackResponse>() {
								public HotelTrackTableEndPoint.queryTrackResponse call(
										HotelTrackTableEndPoint.HotelTrackTableService service)
										throws IOException {
									ServerRpcController controller = new ServerRpcController();
									BlockingRpcCallback<HotelTrackTableEndPoint.queryTrackResponse> rpcCallback = new BlockingRpcCallback<HotelTrackTableEndPoint.queryTrackResponse>();
									service.queryTrackResult(controller,
											request.build(), rpcCallback);
									HotelTrackTableEndPoint.queryTrackResponse response = rpcCallback
											.get();
									controller.checkFailed();

									return response;
								}
							});

			// Appends each region's list in the map's iteration order, with no ordering across
			// regions.
			for (Iterator iterator = results.values().iterator(); iterator.hasNext();) {
				HotelTrackTableEndPoint.queryTrackResponse q = (HotelTrackTableEndPoint.queryTrackResponse) iterator.next();
				res.addAllResults(q.getResultsList());
			}
			

		} catch (Throwable e) {
			throw new IOException(e);
		} finally {
			table.close();
		}
		
		return res.build();
	}
	
	/**
	 * Hotel version of the count call. It returns the concatenated count entries of all regions.
	 */
	public static List<HotelTrackTableEndPoint.getTrackCountResponse.countResult> getHotelTrackCount(
			String tableName,
			final HotelTrackTableEndPoint.HotelTrackTableRequest.Builder request,int cacheNum) throws Exception {

		List<HotelTrackTableEndPoint.getTrackCountResponse.countResult> list = new ArrayList<HotelTrackTableEndPoint.getTrackCountResponse.countResult>();
		
		Table table = HbaseUtils.getHTable(tableName);
		

		try {

			request.setCacheNum(cacheNum);
			Map<byte[], List<HotelTrackTableEndPoint.getTrackCountResponse.countResult>> results = table
					.coprocessorService(
							HotelTrackTableEndPoint.HotelTrackTableService.class,
							null,
							null,
							new Batch.Call<HotelTrackTableEndPoint.HotelTrackTableService, List<HotelTrackTableEndPoint.getTrackCountResponse.countResult>>() {
								public List<HotelTrackTableEndPoint.getTrackCountResponse.countResult> call(
										HotelTrackTableEndPoint.HotelTrackTableService service)
										throws IOException {
									ServerRpcController controller = new ServerRpcController();
									BlockingRpcCallback<HotelTrackTableEndPoint.getTrackCountResponse> rpcCallback = new BlockingRpcCallback<HotelTrackTableEndPoint.getTrackCountResponse>();
									service.getTrackCountResult(controller,
											request.build(), rpcCallback);
									HotelTrackTableEndPoint.getTrackCountResponse response = rpcCallback
											.get();
									controller.checkFailed();

									return response.getResultsList();
								}
							});
			
			
			for (Iterator iterator = results.values().iterator(); iterator
					.hasNext();) {
				List<HotelTrackTableEndPoint.getTrackCountResponse.countResult> l = (List<HotelTrackTableEndPoint.getTrackCountResponse.countResult>) iterator.next();
				list.addAll(l);
			}
			
			return list;

		} catch (Throwable e) {
			throw new IOException(e);
		} finally {
			table.close();
		}
	}

	/**
	 * Hotel version of the group call. It writes both cacheNum and groupByField onto the caller's
	 * builder before any region is called.
	 */
	public static List<HotelTrackTableEndPoint.getTrackGroupResponse.groupResult> getHotelTrackGroup(
			String tableName,
			final HotelTrackTableEndPoint.HotelTrackTableRequest.Builder request,int cacheNum,String groupByField) throws Exception {

		List<HotelTrackTableEndPoint.getTrackGroupResponse.groupResult> list = new ArrayList<HotelTrackTableEndPoint.getTrackGroupResponse.groupResult>();
		
		Table table = HbaseUtils.getHTable(tableName);
		

		try {
			request.setCacheNum(cacheNum);
			request.setGroupByField(groupByField);
			Map<byte[], List<HotelTrackTableEndPoint.getTrackGroupResponse.groupResult>> results = table
					.coprocessorService(
							HotelTrackTableEndPoint.HotelTrackTableService.class,
							null,
							null,
							new Batch.Call<HotelTrackTableEndPoint.HotelTrackTableService, List<HotelTrackTableEndPoint.getTrackGroupResponse.groupResult>>() {
								public List<HotelTrackTableEndPoint.getTrackGroupResponse.groupResult> call(
										HotelTrackTableEndPoint.HotelTrackTableService service)
										throws IOException {
									ServerRpcController controller = new ServerRpcController();
									BlockingRpcCallback<HotelTrackTableEndPoint.getTrackGroupResponse> rpcCallback = new BlockingRpcCallback<HotelTrackTableEndPoint.getTrackGroupResponse>();
									service.getTrackGroupResult(controller,
											request.build(), rpcCallback);
									HotelTrackTableEndPoint.getTrackGroupResponse response = rpcCallback
											.get();
									controller.checkFailed();

									return response.getResultsList();
								}
							});
			
			// Group entries with the same group key from different regions stay separate entries
			// in the list.
			for (Iterator iterator = results.values().iterator(); iterator
					.hasNext();) {
				List<HotelTrackTableEndPoint.getTrackGroupResponse.groupResult> l = (List<HotelTrackTableEndPoint.getTrackGroupResponse.groupResult>) iterator.next();
				list.addAll(l);
			}
			
			return list;

		} catch (Throwable e) {
			throw new IOException(e);
		} finally {
			table.close();
		}
	}
	
	
	/**
	 * Internet-bar counterpart of queryBayonetTrack, calling queryTrackResult on
	 * InternetBarTrackTableService in every region.
	 */
	public static InternetBarTrackTableEndPoint.queryTrackResponse queryInternetBarTrack(
			String tableName,
			final InternetBarTrackTableEndPoint.InternetBarTrackTableRequest.Builder request,int cacheNum) throws Exception {

		InternetBarTrackTableEndPoint.queryTrackResponse.Builder res = InternetBarTrackTableEndPoint.queryTrackResponse.newBuilder();


		Table table = HbaseUtils.getHTable(tableName);
		

		try {

			request.setCacheNum(cacheNum);
			Map<byte[], InternetBarTrackTableEndPoint.queryTrackResponse> results = table
					.coprocessorService(
							InternetBarTrackTableEndPoint.InternetBarTrackTableService.class,
							null,
							null,
							new Batch.Call<InternetBarTrackTableEndPoint.InternetBarTrackTableService, InternetBarTrackTableEndPoint.queryTrackResponse>() {
								public InternetBarTrackTableEndPoint.queryTrackResponse call(
										InternetBarTrackTableEndPoint.InternetBarTrackTableService service)
										throws IOException {
									ServerRpcController controller = new ServerRpcController();
									BlockingRpcCallback<InternetBarTrackTableEndPoint.queryTrackResponse> rpcCallback = new BlockingRpcCallback<InternetBarTrackTableEndPoint.queryTrackResponse>();
									service.queryTrackResult(controller,
											request.build(), rpcCallback);
									InternetBarTrackTableEndPoint.queryTrackResponse response = rpcCallback
											.get();
									controller.checkFailed();

									return response;
								}
							});

			for (Iterator iterator = results.values().iterator(); iterator.hasNext();) {
				InternetBarTrackTableEndPoint.queryTrackResponse q = (InternetBarTrackTableEndPoint.queryTrackResponse) iterator.next();
				res.addAllResults(q.getResultsList());
			}
			

		} catch (Throwable e) {
			// The table is closed by the finally block whether or not this exception is thrown.
			throw new IOException(e);
		} finally {
			table.close();
		}

		return res.build();
	}
	
	/**
	 * Internet-bar version of the count call. It returns every region's entries appended into one
	 * list.
	 */
	public static List<InternetBarTrackTableEndPoint.getTrackCountResponse.countResult> getInternetBarTrackCount(
			String tableName,
			final InternetBarTrackTableEndPoint.InternetBarTrackTableRequest.Builder request,int cacheNum) throws Exception {

		List<InternetBarTrackTableEndPoint.getTrackCountResponse.countResult> list = new ArrayList<InternetBarTrackTableEndPoint.getTrackCountResponse.countResult>();
		
		Table table = HbaseUtils.getHTable(tableName);
		

		try {

			request.setCacheNum(cacheNum);
			Map<byte[], List<InternetBarTrackTableEndPoint.getTrackCountResponse.countResult>> results = table
					.coprocessorService(
							InternetBarTrackTableEndPoint.InternetBarTrackTableService.class,
							null,
							null,
							new Batch.Call<InternetBarTrackTableEndPoint.InternetBarTrackTableService, List<InternetBarTrackTableEndPoint.getTrackCountResponse.countResult>>() {
								public List<InternetBarTrackTableEndPoint.getTrackCountResponse.countResult> call(
										InternetBarTrackTableEndPoint.InternetBarTrackTableService service)
										throws IOException {
									ServerRpcController controller = new ServerRpcController();
									BlockingRpcCallback<InternetBarTrackTableEndPoint.getTrackCountResponse> rpcCallback = new BlockingRpcCallback<InternetBarTrackTableEndPoint.getTrackCountResponse>();
									service.getTrackCountResult(controller,
											request.build(), rpcCallback);
									InternetBarTrackTableEndPoint.getTrackCountResponse response = rpcCallback
											.get();
									controller.checkFailed();

									return response.getResultsList();
								}
							});
			
			
			for (Iterator iterator = results.values().iterator(); iterator
					.hasNext();) {
				List<InternetBarTrackTableEndPoint.getTrackCountResponse.countResult> l = (List<InternetBarTrackTableEndPoint.getTrackCountResponse.countResult>) iterator.next();
				list.addAll(l);
			}
			
			return list;

		} catch (Throwable e) {
			throw new IOException(e);
		} finally {
			table.close();
		}
	}
	
	/**
	 * Internet-bar version of the group call, with the same in-place update of the builder.
	 */
	public static List<InternetBarTrackTableEndPoint.getTrackGroupResponse.groupResult> getInternetBarTrackGroup(
			String tableName,
			final InternetBarTrackTableEndPoint.InternetBarTrackTableRequest.Builder request,int cacheNum,String groupByField) throws Exception {

		List<InternetBarTrackTableEndPoint.getTrackGroupResponse.groupResult> list = new ArrayList<InternetBarTrackTableEndPoint.getTrackGroupResponse.groupResult>();
		
		Table table = HbaseUtils.getHTable(tableName);
		

		try {
			request.setCacheNum(cacheNum);
			request.setGroupByField(groupByField);
			Map<byte[], List<InternetBarTrackTableEndPoint.getTrackGroupResponse.groupResult>> results = table
					.coprocessorService(
							InternetBarTrackTableEndPoint.InternetBarTrackTableService.class,
							null,
							null,
							new Batch.Call<InternetBarTrackTableEndPoint.InternetBarTrackTableService, List<InternetBarTrackTableEndPoint.getTrackGroupResponse.groupResult>>() {
								public List<InternetBarTrackTableEndPoint.getTrackGroupResponse.groupResult> call(
										InternetBarTrackTableEndPoint.InternetBarTrackTableService service)
										throws IOException {
									ServerRpcController controller = new ServerRpcController();
									BlockingRpcCallback<InternetBarTrackTableEndPoint.getTrackGroupResponse> rpcCallback = new BlockingRpcCallback<InternetBarTrackTableEndPoint.getTrackGroupResponse>();
									service.getTrackGroupResult(controller,
											request.build(), rpcCallback);
									InternetBarTrackTableEndPoint.getTrackGroupResponse response = rpcCallback
											.get();
									controller.checkFailed();

									return response.getResultsList();
								}
							});
			
			for (Iterator iterator = results.values().iterator(); iterator
					.hasNext();) {
				List<InternetBarTrackTableEndPoint.getTrackGroupResponse.groupResult> l = (List<InternetBarTrackTableEndPoint.getTrackGroupResponse.groupResult>) iterator.next();
				list.addAll(l);
			}
			
			return list;
		} catch (Throwable e) {
			throw new IOException(e);
		} finally {
			table.close();
		}
	}
	
	
	/**
	 * Train-ticket counterpart of queryBayonetTrack, calling queryTrackResult on
	 * TrainTicketTrackTableService in every region.
	 */
	public static TrainTicketTrackTableEndPoint.queryTrackResponse queryTrainTicketTrack(
			String tableName,
			final TrainTicketTrackTableEndPoint.TrainTicketTrackTableRequest.Builder request,int cacheNum) throws Exception {

		TrainTicketTrackTableEndPoint.queryTrackResponse.Builder res = TrainTicketTrackTableEndPoint.queryTrackResponse.newBuilder();


		Table table = HbaseUtils.getHTable(tableName);
		

		try {

			request.setCacheNum(cacheNum);
			Map<byte[], TrainTicketTrackTableEndPoint.queryTrackResponse> results = table
					.coprocessorService(
							TrainTicketTrackTableEndPoint.TrainTicketTrackTableService.class,
							null,
							null,
							new Batch.Call<TrainTicketTrackTableEndPoint.TrainTicketTrackTableService, TrainTicketTrackTableEndPoint.queryTrackResponse>() {
								public TrainTicketTrackTableEndPoint.queryTrackResponse call(
										TrainTicketTrackTableEndPoint.TrainTicketTrackTableService service)
										throws IOException {
									ServerRpcController controller = new ServerRpcController();
									BlockingRpcCallback<TrainTicketTrackTableEndPoint.queryTrackResponse> rpcCallback = new BlockingRpcCallback<TrainTicketTrackTableEndPoint.queryTrackResponse>();
									service.queryTrackResult(controller,
											request.build(), rpcCallback);
									TrainTicketTrackTableEndPoint.queryTrackResponse response = rpcCallback
											.get();
									controller.checkFailed();

									return response;
								}
							});

			for (Iterator iterator = results.values().iterator(); iterator.hasNext();) {
				TrainTicketTrackTableEndPoint.queryTrackResponse q = (TrainTicketTrackTableEndPoint.queryTrackResponse) iterator.next();
				// Example: regions returning 5 and 2 results give one response with 7 results.
				res.addAllResults(q.getResultsList());
			}
			

		} catch (Throwable e) {
			throw new IOException(e);
		} finally {
			table.close();
		}

		return res.build();
	}
	
	
	/**
	 * Train-ticket version of the count call. It returns every region's count entries without
	 * combining them.
	 */
	public static List<TrainTicketTrackTableEndPoint.getTrackCountResponse.countResult> getTrainTicketTrackCount(
			String tableName,
			final TrainTicketTrackTableEndPoint.TrainTicketTrackTableRequest.Builder request,int cacheNum) throws Exception {

		List<TrainTicketTrackTableEndPoint.getTrackCountResponse.countResult> list = new ArrayList<TrainTicketTrackTableEndPoint.getTrackCountResponse.countResult>();
		
		Table table = HbaseUtils.getHTable(tableName);
		

		try {

			request.setCacheNum(cacheNum);
			Map<byte[], List<TrainTicketTrackTableEndPoint.getTrackCountResponse.countResult>> results = table
					.coprocessorService(
							TrainTicketTrackTableEndPoint.TrainTicketTrackTableService.class,
							null,
							null,
							new Batch.Call<TrainTicketTrackTableEndPoint.TrainTicketTrackTableService, List<TrainTicketTrackTableEndPoint.getTrackCountResponse.countResult>>() {
								public List<TrainTicketTrackTableEndPoint.getTrackCountResponse.countResult> call(
										TrainTicketTrackTableEndPoint.TrainTicketTrackTableService service)
										throws IOException {
									ServerRpcController controller = new ServerRpcController();
									BlockingRpcCallback<TrainTicketTrackTableEndPoint.getTrackCountResponse> rpcCallback = new BlockingRpcCallback<TrainTicketTrackTableEndPoint.getTrackCountResponse>();
									service.getTrackCountResult(controller,
											request.build(), rpcCallback);
									TrainTicketTrackTableEndPoint.getTrackCountResponse response = rpcCallback
											.get();
									controller.checkFailed();

									return response.getResultsList();
								}
							});
			
			
			for (Iterator iterator = results.values().iterator(); iterator
					.hasNext();) {
				List<TrainTicketTrackTableEndPoint.getTrackCountResponse.countResult> l = (List<TrainTicketTrackTableEndPoint.getTrackCountResponse.countResult>) iterator.next();
				list.addAll(l);
			}
			
			return list;

		} catch (Throwable e) {
			throw new IOException(e);
		} finally {
			table.close();
		}
	}
	
	
	/**
	 * Train-ticket version of the group call. It leaves cacheNum and groupByField set on the
	 * caller's builder afterwards.
	 */
	public static List<TrainTicketTrackTableEndPoint.getTrackGroupResponse.groupResult> getTrainTicketTrackGroup(
			String tableName,
			final TrainTicketTrackTableEndPoint.TrainTicketTrackTableRequest.Builder request,int cacheNum,String groupByField) throws Exception {

		List<TrainTicketTrackTableEndPoint.getTrackGroupResponse.groupResult> list = new ArrayList<TrainTicketTrackTableEndPoint.getTrackGroupResponse.groupResult>();
		
		Table table = HbaseUtils.getHTable(tableName);
		

		try {
			request.setCacheNum(cacheNum);
			// Applies to every region's request, because each region builds its request after this
			// line.
			request.setGroupByField(groupByField);
			Map<byte[], List<TrainTicketTrackTableEndPoint.getTrackGroupResponse.groupResult>> results = table
					.coprocessorService(
							TrainTicketTrackTableEndPoint.TrainTicketTrackTableService.class,
							null,
							null,
							new Batch.Call<TrainTicketTrackTableEndPoint.TrainTicketTrackTableService, List<TrainTicketTrackTableEndPoint.getTrackGroupResponse.groupResult>>() {
								public List<TrainTicketTrackTableEndPoint.getTrackGroupResponse.groupResult> call(
										TrainTicketTrackTableEndPoint.TrainTicketTrackTableService service)
										throws IOException {
									ServerRpcController controller = new ServerRpcController();
									BlockingRpcCallback<TrainTicketTrackTableEndPoint.getTrackGroupResponse> rpcCallback = new BlockingRpcCallback<TrainTicketTrackTableEndPoint.getTrackGroupResponse>();
									service.getTrackGroupResult(controller,
											request.build(), rpcCallback);
									TrainTicketTrackTableEndPoint.getTrackGroupResponse response = rpcCallback
											.get();
									controller.checkFailed();

									return response.getResultsList();
								}
							});
			
			for (Iterator iterator = results.values().iterator(); iterator
					.hasNext();) {
				List<TrainTicketTrackTableEndPoint.getTrackGroupResponse.groupResult> l = (List<TrainTicketTrackTableEndPoint.getTrackGroupResponse.groupResult>) iterator.next();
				list.addAll(l);
			}
			
			// The list holds each region's group entries back to back, with no merging by group.
			return list;
		} catch (Throwable e) {
			// As in the other endpoint methods, any failure, including one from a single region,
			// becomes an IOException whose cause is the original exception.
			throw new IOException(e);
		} finally {
			table.close();
		}
	}
	
}
