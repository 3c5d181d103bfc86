/*
 * Index rules for hotel track records: both rules key on hotel id, one by check-in time and one by
 * check-out time. The query helpers build the rule byte, scan range and unique filter.
 */
package com.aldetra.model.indexrule;

import com.google.gson.Gson;
import com.aldetra.hbase.UniqueFilter;
import com.aldetra.hbase.proto.HotelTrackTableEndPoint;
import com.aldetra.utils.StringUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.hadoop.hbase.util.Bytes;

public class HotelTrackRule {
	public static Map<Byte,String[]> ruleMap = new LinkedHashMap<Byte,String[]>();
	public static int RegionMaxData = 50000000;
	public static int incrementRegionNum = 30;

    static {
       	ruleMap.put(Byte.valueOf("1"), new String[]{"hotelId","checkTime"});
       	ruleMap.put(Byte.valueOf("2"), new String[]{"hotelId","checkOutTime"});
    }
    
    
	/**
	 * 1 selects the check time rule and 2 the check-out time rule; any other type gives null.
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
	
	/**
	 * Reads the index type back from the builder, so it must be set first; without a start time
	 * the key is empty.
	 */
	public static byte[] getStartIndex(HotelTrackTableEndPoint.HotelTrackTableRequest.condition.Builder con) {
		byte[] [] bs = {};
		if (con.getQueryStartTime() != 0) {
			bs = new byte[][] { con.getIndexType().toByteArray(), Bytes.toBytes(con.getHotelId()),Bytes.toBytes(con.getQueryStartTime())};		
		}		
		return Bytes.add(bs);
	}

	public static byte[] getStopIndex(HotelTrackTableEndPoint.HotelTrackTableRequest.condition.Builder con) {
		byte[] [] bs = {};
		if (con.getQueryEndTime() != 0) {
			// end+1 because the scan stop row is exclusive and matching keys carry more bytes
			// after the time.
			bs = new byte[][] { con.getIndexType().toByteArray(), Bytes.toBytes(con.getHotelId()),Bytes.toBytes(con.getQueryEndTime()+1)};		
		}
		return Bytes.add(bs);
	}	
	
	/**
	 * Null for an empty hotel id; the JSON keeps the raw id, not its hash.
	 */
	public static byte[] getUniqueFilter(String hotelId){
		UniqueFilter uniqueFilter = null;
		if(StringUtils.isNotEmpty(hotelId) == true){
			uniqueFilter = new UniqueFilter();
			uniqueFilter.setFilterColumn("hotelId");
			uniqueFilter.setValue(hotelId);
		}
		
		if(uniqueFilter == null)
			return null;
		
		Gson gson = new Gson();
		return Bytes.toBytes(gson.toJson(uniqueFilter));		
	}  
	
}
