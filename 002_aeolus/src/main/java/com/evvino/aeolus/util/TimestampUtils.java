/*
 * Converts between date strings and millisecond timestamps using commons-lang DateUtils and
 * DateFormatUtils. The day start and day end helpers append a fixed time to the date and parse it
 * with the single full pattern. Any parse failure is rethrown as ValidateException with code 0026.
 */
package com.evvino.aeolus.util;

import com.evvino.aeolus.exception.ValidateException;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.lang.time.DateUtils;

/**
 * 获取指定类型的时间戳常用工具类。
 * 主要支持特定标准，模式的时间戳的获取。
 */
public abstract class TimestampUtils {

	public static final String DATE_YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";
	public static final String START_TIME = " 00:00:00";
	public static final String END_TIME = " 23:59:59";

	/**
	 * 通过日期字符串及其模式，解析出时间戳
	 * @param date&nbsp&nbsp日期字符串
	 * @param patterns&nbsp&nbsp日期模式
	 * @return
	 * @throws ValidateException
	 */
	public static long getTimestamp(String date, String... patterns)
			throws ValidateException {
		Date time = null;
		try {
			// DateUtils tries each pattern in turn and uses the first one that parses. If none of
			// them matches, it throws ParseException.
			time = DateUtils.parseDate(date, patterns);
		} catch (ParseException e) {
			throw new ValidateException("0026", e);
		}
		// The value is in milliseconds since the epoch, with the text read in the JVM's default
		// time zone.
		return time.getTime();
	}

	/**
	 * 获取指定日期一天的起始时间。
	 * @param date&nbsp&nbsp指定日期
	 * @return&nbsp一天的起始时间===>指定日期+" 00:00:00"
	 * @throws ValidateException&nbsp&nbsp校验异常
	 */
	public static long getOneDayStartTimestamp(String date)
			throws ValidateException {
		// The input must be in yyyy-MM-dd form. A value such as "yyyy-MM-dd 00:00:00" parses,
		// while any other shape fails with code 0026.
		date += START_TIME;
		return getTimestamp(date, DATE_YYYY_MM_DD_HH_MM_SS);
	}

	/**
	 * 获取指定日期一天的结束时间
	 * @param date&nbsp&nbsp指定日期
	 * @return&nbsp一天的结束时间===>指定日期+" 23:59:59"
	 * @throws ValidateException&nbsp&nbsp校验异常
	 */
	public static long getOneDayEndTimestamp(String date)
			throws ValidateException {
		// The result falls at 23:59:59.000, so the last 999 ms of the day come after it.
		date += END_TIME;
		return getTimestamp(date, DATE_YYYY_MM_DD_HH_MM_SS);
	}

	/**
	 * 解析出时间戳对应的日期字符串
	 * @param time&nbsp&nbsp毫秒时间戳
	 * @param pattern&nbsp&nbsp指定格式
	 * @return&nbsp对应时间戳的日期字符串
	 */
	public static String parseTimestamp(long time, String pattern) {
		Date d = new Date(time);
		// The date is formatted in the JVM's default time zone.
		return DateFormatUtils.format(d, pattern);
	}
}
