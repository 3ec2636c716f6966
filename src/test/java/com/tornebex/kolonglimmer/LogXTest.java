/*
 * Checks that LogX writes each line both to logcat and to a log file named per process, that
 * setDebug(false) silences both, and that an exception is logged with its stack and causes.
 */
package com.tornebex.kolonglimmer;

import static org.junit.Assert.*;

import android.os.Process;

import com.tornebex.kolonglimmer.util.LogX;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class LogXTest extends GlimmerTestCase {

	@Test
	public void eachLineGoesToLogcatAndIsAppendedToTheLogFile() throws Exception {
		Field name = LogX.class.getDeclaredField("log_filename");
		name.setAccessible(true);
		File file = new File((String) name.get(null));
		assertEquals("com.tornebex.kolonglimmer", file.getParentFile().getName());
		// The file name must carry a stamp of 8 digits, 6 digits and 3 digits, plus the process id
		// in brackets.
		assertTrue(file.getName().matches("log_\\d{8}_\\d{6}\\.\\d{3}_\\[" + Process.myPid() + "\\]\\.log"));

		LogX.d("LogXTest", "first %d", 1);
		LogX.e("LogXTest", "second");
		String log = new String(Files.readAllBytes(file.toPath()));
		String[] lines = log.split("\n");
		// Each file line ends with the level letter, the tag and the formatted message. "first %d"
		// with 1 becomes "first 1".
		assertTrue(lines[lines.length - 2].endsWith(" D - LogXTest first 1"));
		assertTrue(lines[lines.length - 1].endsWith(" E - LogXTest second"));
		assertEquals("first 1", ShadowLog.getLogsForTag("LogXTest").get(0).msg);

		LogX.setDebug(false);
		LogX.i("LogXTest", "hidden");
		LogX.setDebug(true);
		// With debug off, the file is unchanged and logcat still holds only the two earlier lines.
		assertEquals(log, new String(Files.readAllBytes(file.toPath())));
		assertEquals(2, ShadowLog.getLogsForTag("LogXTest").size());

		LogX.e("LogXTest", "failed", new IllegalStateException("no link", new IOException("closed")));
		log = new String(Files.readAllBytes(file.toPath()));
		// The exception is written after the message with its stack frames. The cause follows on
		// its own "Caused by:" line.
		assertTrue(log.contains(" E - LogXTest failed java.lang.IllegalStateException: no link\n\tat "));
		assertTrue(log.contains("\nCaused by: java.io.IOException: closed\n"));
	}
}
