package com.vellemex.miklead2go;

import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogFileWriterTest {

	@Test
	public void appendLogAddsADatedLine() throws Exception {
		LogFileWriter.appendLog("Test 1", "erste Zeile");
		LogFileWriter.appendLog("Test 2", "zweite Zeile");
		File file = new File(Environment.getExternalStorageDirectory(), LogFileWriter.FILE_NAME);
		String log = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		assertTrue(log, log.matches("\\d\\d\\.\\d\\d\\.\\d{4} [\\d:]{8} Test 1: erste Zeile\n"
				+ "\\d\\d\\.\\d\\d\\.\\d{4} [\\d:]{8} Test 2: zweite Zeile\n"));
	}
}
