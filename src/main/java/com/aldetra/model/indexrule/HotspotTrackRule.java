/*
 * Index rules for hotspot track records with four lookups, by IMSI, phone number, IMEI or hotspot
 * id, each followed by hotspot time. The query helpers choose one rule from which identifier
 * hashes are nonzero and build its rule byte and scan range. getUniqueFilter wraps an IMSI as
 * JSON.
 */
package com.aldetra.model.indexrule;

import com.google.gson.Gson;
import com.aldetra.hbase.UniqueFilter;
import com.aldetra.hbase.proto.HotspotTrackTableEndPoint;
import com.aldetra.utils.StringUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.hadoop.hbase.util.Bytes;

public class HotspotTrackRule {
	/**
	 * Rules 1 and 2 also index IMEI, gsd and hotspot id, but the scan keys use only the first two
	 * parts, identifier and time.
	 */
	public static Map<Byte,String[]> ruleMap = new LinkedHashMap<Byte,String[]>();
	public static int RegionMaxData = 50000000;
	public static int incrementRegionNum = 30;

    static {
       	ruleMap.put(Byte.valueOf("1"), new String[]{"IMSI","hotspotTime", "IMEI","gsd","hotspotId"});
       	ruleMap.put(Byte.valueOf("2"), new String[]{"phoneNum","hotspotTime", "IMEI","gsd","hotspotId"});
       	ruleMap.put(Byte.valueOf("3"), new String[]{"IMEI","hotspotTime", "gsd","hotspotId"});
       	ruleMap.put(Byte.valueOf("4"), new String[]{"hotspotId","hotspotTime", "gsd"});
    }
    
    
	/**
	 * Precedence is IMSI, phone number, IMEI, then hotspot id; the first nonzero wins and none
	 * gives null. getStartIndex and getStopIndex test in the same order, so all three agree on the
	 * rule.
	 */
	public static byte[] getIndexRule(HotspotTrackTableEndPoint.HotspotTrackTableRequest.condition.Builder con) {
		byte[] bs = null;
		if(con.getIMSI() != 0){
		   	bs = new byte[]{1};		
		}else if(con.getPhoneNum() != 0){
	       	bs = new byte[]{2};	
		}else if(con.getIMEI() != 0){
	       	bs = new byte[]{3};
		}else if(con.getHotspotId() != 0){
	       	bs = new byte[]{4};
		}
						
		return bs;
	}	
	
	/**
	 * With IMSI 0, phone number 0 and IMEI hash 5, the key is {3}, the bytes of 5, then the start
	 * time; a zero start time gives an empty key.
	 */
	public static byte[] getStartIndex(HotspotTrackTableEndPoint.HotspotTrackTableRequest.condition.Builder con) {
		byte[] [] bs = {};
		if (con.getQueryStartTime() != 0) {
			if(con.getIMSI() != 0){
			   	bs = new byte[][] { {1}, Bytes.toBytes(con.getIMSI()),Bytes.toBytes(con.getQueryStartTime())};			
			}else if(con.getPhoneNum() != 0){
		       	bs = new byte[][] { {2}, Bytes.toBytes(con.getPhoneNum()),Bytes.toBytes(con.getQueryStartTime())};		
			}else if(con.getIMEI() != 0){
		       	bs = new byte[][] { {3}, Bytes.toBytes(con.getIMEI()),Bytes.toBytes(con.getQueryStartTime())};
			}else if(con.getHotspotId() != 0){
		       	bs = new byte[][] { {4}, Bytes.toBytes(con.getHotspotId()),Bytes.toBytes(con.getQueryStartTime())};
			}
		}		
		return Bytes.add(bs);
	}

	public static byte[] getStopIndex(HotspotTrackTableEndPoint.HotspotTrackTableRequest.condition.Builder con) {
		byte[] [] bs = {};
		// end+1 because the stop row is exclusive; a zero end time gives an empty stop key.
		if (con.getQueryEndTime() != 0) {
			if(con.getIMSI() != 0){
			   	bs = new byte[][] { {1}, Bytes.toBytes(con.getIMSI()),Bytes.toBytes(con.getQueryEndTime()+1)};			
			}else if(con.getPhoneNum() != 0){
		       	bs = new byte[][] { {2}, Bytes.toBytes(con.getPhoneNum()),Bytes.toBytes(con.getQueryEndTime()+1)};		
			}else if(con.getIMEI() != 0){
		       	bs = new byte[][] { {3}, Bytes.toBytes(con.getIMEI()),Bytes.toBytes(con.getQueryEndTime()+1)};
			}else if(con.getHotspotId() != 0){
		       	bs = new byte[][] { {4}, Bytes.toBytes(con.getHotspotId()),Bytes.toBytes(con.getQueryEndTime()+1)};
			}			
		}
		return Bytes.add(bs);
	}	
	
	/**
	 * Null when IMSI is empty; otherwise a JSON filter on the IMSI column with the raw value.
	 */
	public static byte[] getUniqueFilter(String IMSI){
		UniqueFilter uniqueFilter = null;
		if(StringUtils.isNotEmpty(IMSI) == true){
			uniqueFilter = new UniqueFilter();
			uniqueFilter.setFilterColumn("IMSI");
			uniqueFilter.setValue(IMSI);
		}
		
		if(uniqueFilter == null)
			return null;
		
		Gson gson = new Gson();
        return Bytes.toBytes(gson.toJson(uniqueFilter));
	}  
	
}
