/*
 * Maps each kind of stored data to its fully qualified HBase table name, in the form
 * namespace:table, held in value.
 */
package com.aldetra.utils;

import com.aldetra.hbase.HbaseUtils;

public enum DataType {
	
	
	/**
	 * Each name is built once, when the enum initializes. If HbaseUtils.namespace is still null at
	 * that point, every name starts with "null:", and later changes to the namespace are not
	 * reflected.
	 */
	BAYONET(HbaseUtils.namespace+":BayonetTrackTable"),
	MOTORBIKE(HbaseUtils.namespace+":motorbikeTrackTable"),
	HOTSPOT(HbaseUtils.namespace+":HotspotTrackTable"),
	WIFI(HbaseUtils.namespace+":WifiTrackTable"),
	PERSON(HbaseUtils.namespace+":Person"),
	RELATION(HbaseUtils.namespace+":Relation"),
	KAFKA_CONSUMER_OFFSET(HbaseUtils.namespace+":kafkaConsumerOffset"),
	TABLECOUNT(HbaseUtils.namespace+":tableCount"),
	MULTITRACKCACHE(HbaseUtils.namespace+":multitrackCache"),
	HOTELCHECKIN(HbaseUtils.namespace+":HotelCheckInTrackTable"),
	HOTELCHECKOUT(HbaseUtils.namespace+":HotelCheckOutTrackTable"),
	INTERNETBARONLINE(HbaseUtils.namespace+":InternetBarOnlineTrackTable"),
	INTERNETBAROFFLINE(HbaseUtils.namespace+":InternetBarOfflineTrackTable"),
	TRAINTICKET(HbaseUtils.namespace+":TrainTicketTrackTable");
	
	
	public final String value;

	private DataType(String value) {
		this.value = value;
	}
	
	
	
}
