/*
 * Binds the shared TrackEndPoint logic to the TrainTicket service, so all scanning, counting and
 * grouping happen in TrackEndPoint.
 */
package com.aldetra.hbase.endpoint;

import com.aldetra.hbase.proto.TrainTicketTrackTableEndPoint.TrainTicketTrackTableRequest;
import com.aldetra.hbase.proto.TrainTicketTrackTableEndPoint.TrainTicketTrackTableService;
import com.aldetra.model.indexrule.TrainTicketTrackRule;

/**
 * Answers TableScanner's TrainTicket track calls; loaded on the TrainTicket track table.
 */
public class TrainTicketTrackEndPoint extends TrackEndPoint {
	public TrainTicketTrackEndPoint() {
		// The rule map must be the one that built this table's index rows, because scan reads each
		// row's field count from it.
		super(TrainTicketTrackTableService.getDescriptor(), TrainTicketTrackTableRequest.getDefaultInstance(), TrainTicketTrackRule.ruleMap);
	}
}
