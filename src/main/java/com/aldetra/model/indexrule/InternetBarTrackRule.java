/*
 * Index rules for internet bar records: both key on bar id, one by online time and one by offline
 * time. InternetBarTrack sets the index type and bar id hash on the builder, then calls
 * getStartIndex and getStopIndex, which read them back to build the scan range.
 */
package com.aldetra.model.indexrule;

import com.google.gson.Gson;
import com.aldetra.hbase.UniqueFilter;
import com.aldetra.hbase.proto.InternetBarTrackTableEndPoint;
import com.aldetra.utils.StringUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.hadoop.hbase.util.Bytes;

public class InternetBarTrackRule {

	public static Map<Byte,String[]> ruleMap = new LinkedHashMap<Byte,String[]>();
	public static int RegionMaxData = 50000000;
	public static int incrementRegionNum = 30;

    static {
       	ruleMap.put(Byte.valueOf("1"), new String[]{"barId","onlineTime"});
       	ruleMap.put(Byte.valueOf("2"), new String[]{"barId","offlineTime"});
    }

	/**
	 * Any type other than 1 or 2 gives null.
	 */
	public static byte[] getIndexRule(int type) {
		byte[] bs = null;
		if(type == 1){
		   	bs = new byte[]{1};		
		}else if(type == 2){
	       	bs = new byte[]{2};			
		}				
		return bs;
	}	
	
	public static byte[] getStartIndex(InternetBarTrackTableEndPoint.InternetBarTrackTableRequest.condition.Builder con) {
		byte[] [] bs = {};
		if (con.getQueryStartTime() != 0) {
			// Type 1, bar hash h and start t give {1}, the bytes of h, the bytes of t; no start
			// time gives an empty key.
			bs = new byte[][] { con.getIndexType().toByteArray(), 
					Bytes.toBytes(con.getBarId()),
					Bytes.toBytes(con.getQueryStartTime())};		
		}		
		return Bytes.add(bs);
	}

	/**
	 * end+1 since the stop row is exclusive and index keys carry the data row key after the time.
	 */
	public static byte[] getStopIndex(InternetBarTrackTableEndPoint.InternetBarTrackTableRequest.condition.Builder con) {
		byte[] [] bs = {};
		if (con.getQueryEndTime() != 0) {
			bs = new byte[][] { con.getIndexType().toByteArray(), 
					Bytes.toBytes(con.getBarId()),
					Bytes.toBytes(con.getQueryEndTime()+1)};		
		}
		return Bytes.add(bs);
	}	
	
	/**
	 * Null for an empty barId; the JSON keeps the raw id, not its hash.
	 */
	public static byte[] getUniqueFilter(String barId){
		UniqueFilter uniqueFilter = null;
		if(StringUtils.isNotEmpty(barId) == true){
			uniqueFilter = new UniqueFilter();
			uniqueFilter.setFilterColumn("barId");
			uniqueFilter.setValue(barId);
		}
		
		if(uniqueFilter == null)
			return null;
		
		Gson gson = new Gson();
		return Bytes.toBytes(gson.toJson(uniqueFilter));		
	}	
}
