package com.aldetra.hbase;

/**
 * Column family and qualifier names shared by the data rows, the index rows and the person
 * profiles.
 */
public class HbaseParams {
	public static final String InfoFamily = "info";
	public static final String IndexFamily = "index";
	/**
	 * Qualifier of a data row's index row count; indexRows0..n hold the index row keys.
	 */
	public static final String indexRows = "indexRows";
	public static final String CustomFamily = "custom";
	public static final String TagFamily = "tag";
	public static final String LogFamily = "log";
	public static final String ExamineFamily = "examine";
}
