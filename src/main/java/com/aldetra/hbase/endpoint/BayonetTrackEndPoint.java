package com.aldetra.hbase.endpoint;

import com.aldetra.hbase.proto.BayonetTrackTableEndPoint.BayonetTrackTableRequest;
import com.aldetra.hbase.proto.BayonetTrackTableEndPoint.BayonetTrackTableService;
import com.aldetra.model.indexrule.BayonetTrackRule;

/**
 * Answers TableScanner's Bayonet track calls; loaded on the Bayonet track table.
 */
public class BayonetTrackEndPoint extends TrackEndPoint {
	public BayonetTrackEndPoint() {
		super(BayonetTrackTableService.getDescriptor(), BayonetTrackTableRequest.getDefaultInstance(), BayonetTrackRule.ruleMap);
	}
}
