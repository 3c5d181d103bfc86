package com.aldetra.hbase.endpoint;

import com.aldetra.hbase.proto.HotelTrackTableEndPoint.HotelTrackTableRequest;
import com.aldetra.hbase.proto.HotelTrackTableEndPoint.HotelTrackTableService;
import com.aldetra.model.indexrule.HotelTrackRule;

/**
 * Answers TableScanner's Hotel track calls; loaded on the Hotel track table.
 */
public class HotelTrackEndPoint extends TrackEndPoint {
	public HotelTrackEndPoint() {
		super(HotelTrackTableService.getDescriptor(), HotelTrackTableRequest.getDefaultInstance(), HotelTrackRule.ruleMap);
	}
}
