/*
 * Background thread that runs a logcat command and reads its output line by line. It appends each
 * non-empty line containing the process id to a timestamped file. LogManager creates, starts and
 * stops it.
 */
package com.galviza.nfc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

class LogcatWriter extends Thread {
	@SuppressWarnings("unused")
	final LogManager owner;
	private BufferedReader reader = null;
	/**
	 * Volatile so that a requestStop from another thread is seen by run. The loop checks it only
	 * between lines, so a readLine that is blocked delays the stop.
	 */
	private volatile boolean running = true;
	private String pidFilter;
	String command = null;
	private Process process;
	private FileOutputStream output = null;

	public LogcatWriter(LogManager owner, String pidFilter, String logdir) {
		super();
		this.owner = owner;
		this.pidFilter = pidFilter;
		try {
			// If the file cannot be opened, output stays null and run discards every line.
			output = new FileOutputStream(new File(logdir, owner.filePrefix+"-"
					+ LogTimestamp.fileStamp() + ".log"));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		command = "logcat *:e "+"*:i " + "| grep "+ "\"("+ pidFilter + ")\"";
	}

	public void requestStop() {
		running = false;
	}

	@Override
	public void run() {
		try {
			process = Runtime.getRuntime().exec(command);

			String line = null;
			reader = new BufferedReader(new InputStreamReader(process
					.getInputStream()), 1024);
			while (running && (line = reader.readLine()) != null) {
				if (!running) {
					break;
				}
				if (line.length() == 0) {
					continue;
				}
				if ((null != output) && (line.contains(pidFilter))) {
					output.write((LogTimestamp.lineStamp() + "  " + line + "\n")
							.getBytes());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (process != null) {
				process.destroy();
				process = null;
			}
			if (reader != null) {
				try {
					reader.close();
					reader = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				output = null;
			}
		}
	}
}
