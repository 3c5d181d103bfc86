package com.aldetra.hbase.endpoint;

import com.aldetra.hbase.proto.HotspotTrackTableEndPoint.HotspotTrackTableRequest;
import com.aldetra.hbase.proto.HotspotTrackTableEndPoint.HotspotTrackTableService;
import com.aldetra.model.indexrule.HotspotTrackRule;

/**
 * Answers TableScanner's Hotspot track calls; loaded on the Hotspot track table.
 */
public class HotspotTrackEndPoint extends TrackEndPoint {
	public HotspotTrackEndPoint() {
		super(HotspotTrackTableService.getDescriptor(), HotspotTrackTableRequest.getDefaultInstance(), HotspotTrackRule.ruleMap);
	}
}
