package com.aldetra.spark;

import com.aldetra.spark.handler.base.BaseHandler;

/**
 * Start of the wifi removal: deletes from HBase the tracks that the wifi schedules' tables hold
 * for their time windows, and takes back their counts.
 */
public class RemoveTrackData {

	public static void main(String[] args) throws Exception {
		InsertDataFactory.run("RemoveTrackData", BaseHandler::removeData);
	}
}
