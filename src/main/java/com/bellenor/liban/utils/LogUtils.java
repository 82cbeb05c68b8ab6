package com.bellenor.liban.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logcat output of d and i follows setLoggingEnabled, e always goes out. While a log file is set,
 * every message is also appended to it.
 */
public class LogUtils {
	private static volatile boolean loggingEnabled = true;
	private static File logFile;
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

	public static void setLoggingEnabled(boolean enabled) {
		loggingEnabled = enabled;
	}

	/**
	 * A null file turns the file output off.
	 */
	public static synchronized void setupLogFile(File file) {
		logFile = file;
	}

	public static void d(String tag, String msg) {
		d(tag, msg, null);
	}

	public static void d(String tag, String msg, Throwable tr) {
		if (loggingEnabled)
			Log.d(tag, msg, tr);
		writeToFile("D", tag, msg, tr);
	}

	public static void i(String tag, String msg) {
		if (loggingEnabled)
			Log.i(tag, msg);
		writeToFile("I", tag, msg, null);
	}

	public static void e(String tag, String msg) {
		e(tag, msg, null);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
		writeToFile("E", tag, msg, tr);
	}

	private static synchronized void writeToFile(String level, String tag, String msg, Throwable tr) {
		if (logFile == null)
			return;
		try (PrintWriter out = new PrintWriter(new FileWriter(logFile, true))) {
			out.println(dateFormat.format(new Date()) + " " + level + "/" + tag + ": " + msg);
			if (tr != null)
				tr.printStackTrace(out);
		} catch (IOException e) {
			Log.e("LogUtils", "Exception while writing to the log file", e);
		}
	}

	/**
	 * Copies the log file, if there is one, to os and leaves os open.
	 */
	public static synchronized void copyLogsToStream(OutputStream os) throws IOException {
		if (logFile == null || !logFile.exists())
			return;
		try (InputStream in = new FileInputStream(logFile)) {
			byte[] buf = new byte[8192];
			int count;
			while ((count = in.read(buf)) != -1)
				os.write(buf, 0, count);
		}
	}
}
