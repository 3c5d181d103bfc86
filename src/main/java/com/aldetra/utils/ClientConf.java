/*
 * Loads client.properties from the classpath once, at class initialization, into public static
 * settings for cluster, Spark and optional Kerberos access, and also sets HbaseUtils.namespace.
 */
package com.aldetra.utils;

import com.aldetra.hbase.HbaseUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class ClientConf {
	public static String servers;
	public static String znodeParent;
	public static boolean isKerberos;
	public static String keytab;
	public static String keytabfile;
	public static String krb5file;
	public static String sparkMasterIp;
	public static String sparkUsername;
	public static String sparkPassword;
	public static String sparkUrl;
	public static String nn1;
	public static String nn2;

	static{
		Properties prop = new Properties();
		// If the resource is absent, getResource returns null, so this line throws and class
		// initialization fails rather than reaching the catch blocks.
		String path = Thread.currentThread().getContextClassLoader().getResource("client.properties").getPath();
		try (FileInputStream in = new FileInputStream(path)) {
			prop.load(in);
			servers = prop.getProperty("servers");
			znodeParent = prop.getProperty("zookeeper.znode.parent");
			HbaseUtils.namespace = prop.getProperty("namespace");
			// Boolean.valueOf gives false for a missing value, so Kerberos is off unless set, and
			// the three Kerberos fields then stay null.
			isKerberos = Boolean.valueOf(prop.getProperty("isKerberos"));
			sparkMasterIp = prop.getProperty("sparkMasterIp");
			if(isKerberos){
				keytab = prop.getProperty("keytab");
				krb5file = Thread.currentThread().getContextClassLoader().getResource("krb5.conf").getFile();
				keytabfile = Thread.currentThread().getContextClassLoader().getResource(prop.getProperty("keytabfile")).getFile();
			}
			sparkUsername = prop.getProperty("sparkUsername");
			sparkPassword = prop.getProperty("sparkPassword");
			sparkUrl = prop.getProperty("sparkUrl");
			nn1 = prop.getProperty("nn1");
			nn2 = prop.getProperty("nn2");
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
