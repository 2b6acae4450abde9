/*
 * Formats the current time in the default time zone with US-locale digits: compactly for log file
 * names, and with milliseconds for the start of each log line.
 */
package com.galviza.nfc;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class LogTimestamp {

	// 日志文件名中的时间
	static String fileStamp() {
		return new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
	}

	// 每行日志前的时间
	static String lineStamp() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
	}
}
