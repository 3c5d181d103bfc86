package com.aldetra.hbase.endpoint;

import com.aldetra.hbase.proto.WifiTrackTableEndPoint.WifiTrackTableRequest;
import com.aldetra.hbase.proto.WifiTrackTableEndPoint.WifiTrackTableService;
import com.aldetra.model.indexrule.WifiTrackRule;

/**
 * Answers TableScanner's Wifi track calls; loaded on the Wifi track table.
 */
public class WifiTrackEndPoint extends TrackEndPoint {
	public WifiTrackEndPoint() {
		super(WifiTrackTableService.getDescriptor(), WifiTrackTableRequest.getDefaultInstance(), WifiTrackRule.ruleMap);
	}
}
