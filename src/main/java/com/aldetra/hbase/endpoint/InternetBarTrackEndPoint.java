/*
 * Binds the shared TrackEndPoint logic to the InternetBar service, so all scanning, counting and
 * grouping happen in TrackEndPoint.
 */
package com.aldetra.hbase.endpoint;

import com.aldetra.hbase.proto.InternetBarTrackTableEndPoint.InternetBarTrackTableRequest;
import com.aldetra.hbase.proto.InternetBarTrackTableEndPoint.InternetBarTrackTableService;
import com.aldetra.model.indexrule.InternetBarTrackRule;

/**
 * Answers TableScanner's InternetBar track calls; loaded on the InternetBar track table.
 */
public class InternetBarTrackEndPoint extends TrackEndPoint {
	public InternetBarTrackEndPoint() {
		// The rule map must be the one that built this table's index rows, because scan reads each
		// row's field count from it.
		super(InternetBarTrackTableService.getDescriptor(), InternetBarTrackTableRequest.getDefaultInstance(), InternetBarTrackRule.ruleMap);
	}
}
