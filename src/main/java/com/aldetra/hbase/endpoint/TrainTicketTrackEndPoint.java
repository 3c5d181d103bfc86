package com.aldetra.hbase.endpoint;

import com.aldetra.hbase.proto.TrainTicketTrackTableEndPoint.TrainTicketTrackTableRequest;
import com.aldetra.hbase.proto.TrainTicketTrackTableEndPoint.TrainTicketTrackTableService;
import com.aldetra.hbase.proto.TrainTicketTrackTableEndPoint.getTrackCountResponse;
import com.aldetra.hbase.proto.TrainTicketTrackTableEndPoint.getTrackGroupResponse;
import com.aldetra.hbase.proto.TrainTicketTrackTableEndPoint.queryTrackResponse;
import com.aldetra.model.indexrule.TrainTicketTrackRule;
import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcController;
import com.google.protobuf.Service;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.CoprocessorEnvironment;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessor;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.ipc.CoprocessorRpcUtils;

/**
 * Answers TableScanner's TrainTicket track calls for the region it is loaded in.
 */
public class TrainTicketTrackEndPoint extends TrainTicketTrackTableService implements RegionCoprocessor {
	private RegionCoprocessorEnvironment env;

	@Override
	public void start(CoprocessorEnvironment env) {
		this.env = (RegionCoprocessorEnvironment) env;
	}

	@Override
	public Iterable<Service> getServices() {
		return Collections.singleton(this);
	}

	private List<TrackScan.Track> scan(TrainTicketTrackTableRequest request) throws IOException {
		TrainTicketTrackTableRequest.condition con = request.getCon();
		return TrackScan.scan(env, TrainTicketTrackRule.ruleMap, con.getStartRowKey(), con.getStopRowKey(),
				con.getUniqueFilter(), request.getCacheNum(), request.getGroupByField());
	}

	@Override
	public void queryTrackResult(RpcController controller, TrainTicketTrackTableRequest request,
			RpcCallback<queryTrackResponse> done) {
		queryTrackResponse.Builder res = queryTrackResponse.newBuilder();
		try {
			res.addAllResults(TrackScan.rowKeys(scan(request)));
		} catch (IOException e) {
			CoprocessorRpcUtils.setControllerException(controller, e);
		}
		done.run(res.build());
	}

	@Override
	public void getTrackCountResult(RpcController controller, TrainTicketTrackTableRequest request,
			RpcCallback<getTrackCountResponse> done) {
		getTrackCountResponse.Builder res = getTrackCountResponse.newBuilder();
		try {
			for (Map.Entry<String, Long> e : TrackScan.count(scan(request), t -> t.day).entrySet()) {
				res.addResults(getTrackCountResponse.countResult.newBuilder().setKey(e.getKey()).setCount(e.getValue()));
			}
		} catch (IOException e) {
			CoprocessorRpcUtils.setControllerException(controller, e);
		}
		done.run(res.build());
	}

	@Override
	public void getTrackGroupResult(RpcController controller, TrainTicketTrackTableRequest request,
			RpcCallback<getTrackGroupResponse> done) {
		getTrackGroupResponse.Builder res = getTrackGroupResponse.newBuilder();
		try {
			for (Map.Entry<String, Long> e : TrackScan.count(scan(request), t -> t.group).entrySet()) {
				res.addResults(getTrackGroupResponse.groupResult.newBuilder().setKey(e.getKey()).setCount(e.getValue()));
			}
		} catch (IOException e) {
			CoprocessorRpcUtils.setControllerException(controller, e);
		}
		done.run(res.build());
	}
}
