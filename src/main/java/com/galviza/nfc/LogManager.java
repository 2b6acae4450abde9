/*
 * Process-wide holder that chooses a log directory and runs at most one LogcatWriter thread, which
 * copies this process's logcat lines to a file. start and stop may be called repeatedly.
 */
package com.galviza.nfc;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class LogManager {
	// 单例模式
	private static LogManager instance = null;
	private LogcatWriter logcatWriter = null;
	private int pid;
	String filePrefix;
	/**
	 * This field is static, so the directory chosen by the last initLogDir call is used by every
	 * later start.
	 */
	private static String logDir;

	private LogManager(Context c) {
		initLogDir(c);
		pid = android.os.Process.myPid();
	}

	public static LogManager getInstance(Context c) {
		if (instance == null) {
			instance = new LogManager(c);
		}
		return instance;
	}

	public void stop() {
		if (logcatWriter != null) {
			logcatWriter.requestStop();
			logcatWriter = null;
		}
	}

	public void initLogDir(Context c) {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			logDir = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ File.separator + "galviZaLog";
		} else {
			logDir = c.getFilesDir().getAbsolutePath() + File.separator
					+ "galviZaLog";
		}
		File file = new File(logDir);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	public void start(String filePrefix) {
		if (logcatWriter == null) {
			// This must be set before the writer is built, because the LogcatWriter constructor
			// reads filePrefix to name its file.
			this.filePrefix = filePrefix;
			logcatWriter = new LogcatWriter(this, String.valueOf(pid), logDir);
			logcatWriter.start();
		}
	}
}
