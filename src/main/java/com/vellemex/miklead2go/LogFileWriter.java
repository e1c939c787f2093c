package com.vellemex.miklead2go;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Appends dated lines to the app's log file in the external storage directory.
 */
public class LogFileWriter {

	public static final String FILE_NAME = "miklead2go_log.txt";

	public static void appendLog(String tag, String text) {
		File logFile = new File(Environment.getExternalStorageDirectory(), FILE_NAME);
		String time = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date());
		// A failed write is only printed, so logging never stops the app.
		try (FileWriter writer = new FileWriter(logFile, true)) {
			writer.write(time + " " + tag + ": " + text + "\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
