/*
 * Index rules for bayonet track records. The rule map tells generateIndexRow which fields form
 * each index key, and the static methods turn a query condition into the matching rule byte, scan
 * range and JSON unique filter.
 */
package com.aldetra.model.indexrule;

import com.google.gson.Gson;
import com.aldetra.hbase.UniqueFilter;
import com.aldetra.hbase.proto.BayonetTrackTableEndPoint;
import com.aldetra.utils.StringUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.hadoop.hbase.util.Bytes;

public class BayonetTrackRule {
	/**
	 * Insertion order is kept, so index rows come out as rule 1 then rule 2; every name must be a
	 * declared field of the record class.
	 */
	public static Map<Byte,String[]> ruleMap = new LinkedHashMap<Byte,String[]>();
	public static int RegionMaxData = 50000000;
	public static int incrementRegionNum = 30;

    static {
       	ruleMap.put(Byte.valueOf("1"), new String[]{"carNum","bayonetTime", "cpColor","bayonetId","direction"});
       	ruleMap.put(Byte.valueOf("2"), new String[]{"bayonetId","bayonetTime", "cpColor","direction"});
    }
    
    
	/**
	 * A car number takes precedence over a bayonet id; with neither set the result is null.
	 */
	public static byte[] getIndexRule(BayonetTrackTableEndPoint.BayonetTrackTableRequest.condition.Builder con) {
		byte[] bs = null;
		if(con.getCarNum() != 0){
		   	bs = new byte[]{1};		
		}else if(con.getBayonetId() != 0){
	       	bs = new byte[]{2};	
		}				
		return bs;
	}	
	
	/**
	 * Key is rule byte, id hash, start time, matching the first two fields of the chosen rule;
	 * with no start time or no id it is empty.
	 */
	public static byte[] getStartIndex(BayonetTrackTableEndPoint.BayonetTrackTableRequest.condition.Builder con) {
		byte[] [] bs = {};
		if (con.getQueryStartTime() != 0) {
			if(con.getCarNum() != 0){
			   	bs = new byte[][] { {1}, Bytes.toBytes(con.getCarNum()),Bytes.toBytes(con.getQueryStartTime())};		
			}else if(con.getBayonetId() != 0){
		       	bs = new byte[][] { {2}, Bytes.toBytes(con.getBayonetId()),Bytes.toBytes(con.getQueryStartTime())};		
			}			
		}		
		return Bytes.add(bs);
	}

	public static byte[] getStopIndex(BayonetTrackTableEndPoint.BayonetTrackTableRequest.condition.Builder con) {
		byte[] [] bs = {};
		if (con.getQueryEndTime() != 0) {
			if(con.getCarNum() != 0){
			   	// The stop row is exclusive, so end+1 keeps rows whose time equals the end, since
			   	// their keys continue past the time with more bytes.
			   	bs = new byte[][] { {1}, Bytes.toBytes(con.getCarNum()),Bytes.toBytes(con.getQueryEndTime()+1)};			
			}else if(con.getBayonetId() != 0){
		       	bs = new byte[][] { {2}, Bytes.toBytes(con.getBayonetId()),Bytes.toBytes(con.getQueryEndTime()+1)};		
			}			
		}
		return Bytes.add(bs);
	}	
	
	/**
	 * Returns null for an empty car number.
	 */
	public static byte[] getUniqueFilter(String carNum){
		UniqueFilter uniqueFilter = null;
		if(StringUtils.isNotEmpty(carNum) == true){
			uniqueFilter = new UniqueFilter();
			uniqueFilter.setFilterColumn("carNum");
			uniqueFilter.setValue(carNum);
		}
		
		if(uniqueFilter == null)
			return null;
		
		Gson gson = new Gson();
		return Bytes.toBytes(gson.toJson(uniqueFilter));
	}	
}
