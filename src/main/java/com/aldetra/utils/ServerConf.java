package com.aldetra.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings of server.properties: the wifi filter, the configuration database and Kafka.
 */
public class ServerConf {
	/**
	 * When true, tracks whose wifiId has no mapping are not loaded.
	 */
	public static boolean isFilter;
	public static String confDbUrl;
	public static String confDbUser;
	public static String confDbPassword;
	public static String kafkaServers;
	public static String kafkaTopic;
	public static String kafkaGroupId;

	static {
		Properties prop = new Properties();
		try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("server.properties")) {
			prop.load(in);
			isFilter = Boolean.valueOf(prop.getProperty("isFilter"));
			confDbUrl = prop.getProperty("confDbUrl");
			confDbUser = prop.getProperty("confDbUser");
			confDbPassword = prop.getProperty("confDbPassword");
			kafkaServers = prop.getProperty("kafkaServers");
			kafkaTopic = prop.getProperty("kafkaTopic");
			kafkaGroupId = prop.getProperty("kafkaGroupId");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
