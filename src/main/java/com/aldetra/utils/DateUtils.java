package com.aldetra.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
	public static String dateToString(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * A time text of the form yyyy-MM-dd HH:mm:ss in the given pattern.
	 */
	public static String getFormatDate(String time, String pattern) throws ParseException {
		return dateToString(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time), pattern);
	}
}
