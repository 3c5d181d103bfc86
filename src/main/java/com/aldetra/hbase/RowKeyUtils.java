/*
 * Builds HBase row-key pieces: a region prefix, either from a shared rolling counter or from a
 * given number, and index-row Puts. Each index row joins that prefix, a rule byte, field values
 * read by reflection and the data row key. The prefix methods run first, since generateIndexRow
 * takes such a prefix as startRowKey.
 */
package com.aldetra.hbase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;

public class RowKeyUtils {
	/**
	 * Shared by every caller of generateCurrentStartRowKey; each call returns the key for its
	 * current value and then advances it.
	 */
	private static int currentRegionRowKey;

	/**
	 * With RegionNum 100 and incrementRegionNum 30 the counter is forced into 70..99 and wraps
	 * from 100 back to 70; with incrementRegionNum 0 or less it cycles 0..99.
	 */
	public static  byte[] generateCurrentStartRowKey(int RegionNum, int incrementRegionNum){
		if(incrementRegionNum > 0){
			if(currentRegionRowKey < RegionNum - incrementRegionNum 
					|| currentRegionRowKey == RegionNum){
				currentRegionRowKey = RegionNum - incrementRegionNum;
			}
		}else{
			if(currentRegionRowKey == RegionNum){
				currentRegionRowKey = 0;
			}
		}
	
		int sum = 0;
		int currentKey = currentRegionRowKey;
		Double d = null;
		// Puts each of the lowest four decimal digits into its own byte, last digit in the lowest
		// byte: 37 gives 7 + 3*256 = 775, bytes {0,0,3,7}; digits above the thousands are dropped.
		for (int i = 0; i < 4; i++) {
			d = Math.pow(10, i);
			if (d == 0) {
				break;
			} else {
				int a = currentKey/d.intValue()%10;
				d = Math.pow(0x100, i);
				sum += a * d.intValue();
			}
		}
		byte[] startRowKey = intToByteArray(sum);
		currentRegionRowKey++;

		return startRowKey;
	}

	public static  byte[] getRegionNo(int regionNo) {
		int sum = 0;
		Double d = null;
		for (int i = 0; i < 4; i++) {
			d = Math.pow(10, i);
			if (d == 0) {
				break;
			} else {
				int a = regionNo/d.intValue()%10;
				d = Math.pow(0x100, i);
				sum += a * d.intValue();
			}
		}
		byte[] startRowKey = intToByteArray(sum);
		return startRowKey;
	}
	
	public static  byte[] getStartRowKey(int regionNo) {
		byte[] startRowKey = intToByteArray(regionNo);
		return startRowKey;
	}
	
	/**
	 * Big-endian: 775 becomes {0,0,3,7}.
	 */
	public static  byte[] intToByteArray(int a) {
		return new byte[] {
		(byte) ((a >> 24) & 0xFF),
		(byte) ((a >> 16) & 0xFF),
		(byte) ((a >> 8) & 0xFF),
		(byte) (a & 0xFF)
		};
	}



	/**
	 * For each rule it writes one row keyed startRowKey + rule byte + one piece per field +
	 * dataRowKey, with an empty qualifier and value in the index family, so the whole entry lives
	 * in the key.
	 */
	public static List<Put> generateIndexRow(Object obj, byte[] startRowKey, byte[] dataRowKey, Map<Byte,String[]> ruleMap) 
			throws NoSuchFieldException,  IllegalAccessException  {
			
			List<Put> list = new ArrayList<Put>();
			for(Map.Entry<Byte,String[]> entry:ruleMap.entrySet()){  
				int len = entry.getValue().length;
				byte[][] indexRow = new byte[2 + len + 1][];
				indexRow[0] = startRowKey;
				indexRow[1] = new byte[]{entry.getKey()};

			    String[] fieldNames = entry.getValue();
				for(int i=0; i<len; i++){
					String fieldName = fieldNames[i];
			        // getDeclaredField looks only at the object's own class, so a field that is
			        // only inherited throws NoSuchFieldException.
			        Field field = obj.getClass().getDeclaredField(fieldName);
			        field.setAccessible(true);
			        if (field.get(obj) != null){
						String value = field.get(obj).toString();	
						// Primitive long fields take 8 bytes; other values take their String hash
						// as 4 bytes and null takes a 4-byte 0, so key width depends on the field
						// types.
						if (field.getGenericType().toString().equals("long")) {
							indexRow[2+i] = Bytes.toBytes(Long.parseLong(value));
						}else{
							indexRow[2+i] = Bytes.toBytes(value.hashCode());
						}
			        }else{
			        	indexRow[2+i] = Bytes.toBytes(0);
			        }
				}
				indexRow[2+len] = dataRowKey;
				Put p = new Put(Bytes.add(indexRow));
				p.addColumn(Bytes.toBytes(HbaseParams.IndexFamily), new byte[0], new byte[0]);
				list.add(p);
			}
			return list;
	}
	
	public static void main(String[] args) {
		for (int i = 0; i < 100; i++) {
			generateCurrentStartRowKey(100,0);
		}
	}
}
