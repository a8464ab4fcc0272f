/*
 * The time zone getter is static and volatile, so one getter serves every format config and
 * thread. getDateFormat applies its zone again on each call to the thread's cached
 * SimpleDateFormat. While no getter has been set, a format keeps the default zone it was made
 * with.
 */
package com.j256.ormlite.field.types;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;

/**
 * Stand-in for ORMLite 4.31's BaseDateType (ORMLite is ISC licensed), which it shadows: this class
 * comes before the ormlite-core jar on the classpath. It is 4.31's class plus setTimeZoneGetter,
 * which 4.31 lacks: once a getter is set, dates kept as strings are written and read in the time
 * zone it returns at that moment, instead of the device's.
 */
public abstract class BaseDateType extends BaseDataType {

	public static final DateStringFormatConfig defaultDateFormatConfig = new DateStringFormatConfig(
			"yyyy-MM-dd HH:mm:ss.SSSSSS");

	/** Gives the time zone that dates are stored in. */
	public interface BaseDateTypeTimeZone {
		TimeZone getTimeZone();
	}

	private static volatile BaseDateTypeTimeZone timeZoneGetter;

	public static void setTimeZoneGetter(BaseDateTypeTimeZone getter) {
		timeZoneGetter = getter;
	}

	protected BaseDateType(SqlType sqlType, Class<?>[] classes) {
		super(sqlType, classes);
	}

	protected static DateStringFormatConfig convertDateStringConfig(FieldType fieldType) {
		if (fieldType == null) {
			return defaultDateFormatConfig;
		}
		DateStringFormatConfig configObj = (DateStringFormatConfig) fieldType.getDataTypeConfigObj();
		if (configObj == null) {
			return defaultDateFormatConfig;
		} else {
			return configObj;
		}
	}

	protected static Date parseDateString(DateStringFormatConfig formatConfig, String dateStr) throws ParseException {
		DateFormat dateFormat = formatConfig.getDateFormat();
		return dateFormat.parse(dateStr);
	}

	protected static String normalizeDateString(DateStringFormatConfig formatConfig, String dateStr)
			throws ParseException {
		DateFormat dateFormat = formatConfig.getDateFormat();
		Date date = dateFormat.parse(dateStr);
		return dateFormat.format(date);
	}

	protected static class DateStringFormatConfig {
		private final ThreadLocal<DateFormat> threadLocal = new ThreadLocal<DateFormat>();
		final String dateFormatStr;

		public DateStringFormatConfig(String dateFormatStr) {
			this.dateFormatStr = dateFormatStr;
		}

		public DateFormat getDateFormat() {
			DateFormat dateFormat = threadLocal.get();
			if (dateFormat == null) {
				dateFormat = new SimpleDateFormat(dateFormatStr);
				threadLocal.set(dateFormat);
			}
			BaseDateTypeTimeZone getter = timeZoneGetter;
			if (getter != null) {
				dateFormat.setTimeZone(getter.getTimeZone());
			}
			return dateFormat;
		}

		@Override
		public String toString() {
			return dateFormatStr;
		}
	}

	@Override
	public boolean isValidForVersion() {
		return true;
	}

	@Override
	public Object moveToNextValue(Object currentValue) {
		long newVal = System.currentTimeMillis();
		if (currentValue == null) {
			return new Date(newVal);
		} else if (newVal == ((Date) currentValue).getTime()) {
			return new Date(newVal + 1L);
		} else {
			return new Date(newVal);
		}
	}
}
