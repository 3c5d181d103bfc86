/*
 * Runs Spark jobs from the datascheduler jar by opening an SSH session to the Spark master with
 * the ClientConf credentials, executing a spark-submit command there, and disconnecting. Any
 * exception is rethrown as a RuntimeException.
 */
package com.aldetra.utils;

import com.jcraft.jsch.Session;

public class SparkStart {

	public static void insertHbaseData(int memory){
		Session session = null;
		String cmd  = ClientConf.sparkUrl+"/spark/bin/spark-submit --class com.aldetra.spark.InsertDataFactory";
		// For memory 4 the command ends in --executor-memory 4G, with two total cores and two
		// cores per executor.
		cmd += " --master spark://"+ClientConf.sparkMasterIp+":7077 --executor-memory "+memory+"G --total-executor-cores 2 --executor-cores 2 /home/spark/examples/jars/datascheduler.jar";
		
		try {
			//最多尝试连接5次
			int retryCount = 0;
			// connect is called until it returns a session or has been called five times, and the
			// command runs after the loop either way.
			while(session == null){
				session = JSCHUtils.getInstance().connect(ClientConf.sparkMasterIp, 22, ClientConf.sparkUsername, ClientConf.sparkPassword);
				retryCount++;
				if(retryCount == 5) break;
			}
			JSCHUtils.getInstance().execCmd(session, cmd);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}finally{
			// Only an open session is disconnected, so a session that never connected skips this
			// step.
			if(session != null && session.isConnected()){
				session.disconnect();
			}
		}
		
		
	}
	
	
	public static void insertHbaseData(int memory,int cpu){
		Session session = null;
		String cmd  = ClientConf.sparkUrl+"/spark/bin/spark-submit --class com.aldetra.spark.InsertDataFactory";
		// cpu sets both the total and the per-executor core count, so cpu 3 yields
		// --total-executor-cores 3 --executor-cores 3.
		cmd += " --master spark://"+ClientConf.sparkMasterIp+":7077 --executor-memory "+memory+"G --total-executor-cores "+cpu+" --executor-cores "+cpu+" /home/spark/examples/jars/datascheduler.jar";
		try {
			//最多尝试连接5次
			int retryCount = 0;
			while(session == null){
				session = JSCHUtils.getInstance().connect(ClientConf.sparkMasterIp, 22, ClientConf.sparkUsername, ClientConf.sparkPassword);
				retryCount++;
				if(retryCount == 5) break;
			}
			
			JSCHUtils.getInstance().execCmd(session, cmd);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}finally{
			if(session != null && session.isConnected()){
				session.disconnect();
			}
		}
	}
	
	
	/**
	 * Connects once, with no retry, and runs the removal job with fixed 6G executor memory and two
	 * cores.
	 */
	public static void removeHbaseData(){
		Session session = null;
		try {
			String cmd = ClientConf.sparkUrl+"/spark/bin/spark-submit --class com.aldetra.spark.RemoveTrackData --master spark://"+ClientConf.sparkMasterIp+":7077" +
					" --executor-memory 6G --total-executor-cores 2 --executor-cores 2 /home/spark/examples/jars/datascheduler.jar";
			
			session = JSCHUtils.getInstance().connect(ClientConf.sparkMasterIp, 22, ClientConf.sparkUsername, ClientConf.sparkPassword);
			JSCHUtils.getInstance().execCmd(session, cmd);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}finally{
			if(session != null && session.isConnected()){
				session.disconnect();
			}
		}
	}
}
