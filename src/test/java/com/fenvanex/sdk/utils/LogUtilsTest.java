/*
 * Tests LogUtils under Robolectric, checking both the logcat entries that ShadowLog records and
 * the files written under Rtcm/ in external storage. Helpers poll for up to 5 s until a file
 * appears or holds a text. The tests cover the line format of each level with thread id and caller
 * location, the isDebug switch, the GGA and RTCM data files, the uncaught exception handler and
 * the daily logcat file.
 */
package com.fenvanex.sdk.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogUtilsTest {

    private static final String TAG = "LogUtilsTest";

    private static File rtcm(String name) {
        // With an empty name this is the Rtcm directory itself, used for listing, creating and
        // deleting it.
        return new File(Environment.getExternalStorageDirectory(), "Rtcm/" + name);
    }

    /** The one file in Rtcm/ whose name starts with prefix, waiting for it as for its text. */
    private static File rtcmStartingWith(String prefix) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            // listFiles gives null while Rtcm/ is missing or is not a directory, so the loop keeps
            // waiting. Exactly one match is needed, so two files with the prefix also end in the
            // error after 5 s.
            File[] files = rtcm("").listFiles((dir, name) -> name.startsWith(prefix));
            if (files != null && files.length == 1) {
                return files[0];
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no file " + prefix + "* in Rtcm/");
    }

    /** LogUtils writes on its own thread: waits up to 5 s for the file to hold text. */
    private static String waitFor(File file, String text) throws IOException, InterruptedException {
        String content = "";
        for (int i = 0; i < 100; i++) {
            if (file.exists()) {
                // Reads the whole file again on each pass, as the text may be appended between
                // passes.
                content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                if (content.contains(text)) {
                    return content;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError(file + " lacks \"" + text + "\"; it holds: " + content);
    }

    private static List<String> logcat() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(TAG)) {
            // ShadowLog keeps entries per tag; type is the numeric priority, so an entry reads
            // like "4 plain-10" for INFO.
            lines.add(item.type + " " + item.msg);
        }
        return lines;
    }

    @Test
    public void eachLevelGoesToLogcatAndPrintlog() throws Exception {
        LogUtils.v(TAG, "verbose-10");
        LogUtils.d(TAG, "debug-10");
        LogUtils.i(TAG, "info-10");
        LogUtils.w(TAG, "warn-10");
        LogUtils.e(TAG, "error-10");
        LogUtils.ii(TAG, "plain-10");

        String file = waitFor(rtcm("printlog.log"), "plain-10");
        // Index-aligned: levels[i] is the name in the file and priorities[i] the logcat priority
        // of the same call.
        String[] levels = {"VERBOSE", "DEBUG", "INFO", "WARN", "ERROR"};
        int[] priorities = {Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR};
        String tid = String.valueOf(Thread.currentThread().getId());
        for (int i = 0; i < levels.length; i++) {
            String msg = levels[i].toLowerCase() + "-10";
            // The body of an entry: thread id, then a tab, "at" and a stack-frame-like location
            // whose line number may be -1, then the message.
            String line = tid + "\\|\tat \\S+\\(\\S*:-?\\d+\\)\\|" + msg;
            // In the file the body follows "|LEVEL|time|tag|", where the time holds only digits,
            // dashes, colons, spaces and dots; (?s) lets .* cross the other lines.
            assertTrue(file, file.matches("(?s).*\\|" + levels[i] + "\\|[-0-9: .]+\\|" + TAG + "\\|"
                    + line + "\n.*"));
            // In logcat the same body appears without the level, time and tag prefix.
            String logcatLine = priorities[i] + " " + line;
            assertTrue(logcat().toString(), logcat().stream().anyMatch(item -> item.matches(logcatLine)));
        }
        // ii writes the message as it is, with no thread id or location
        assertTrue(file, file.matches("(?s).*\\|INFO\\|[-0-9: .]+\\|" + TAG + "\\|plain-10\n.*"));
        assertTrue(logcat().toString(), logcat().contains(Log.INFO + " plain-10"));
    }

    @Test
    public void nothingIsLoggedWhileDebugIsOff() throws Exception {
        // isDebug is static, so the finally block turns it back on even if a call throws, for the
        // later tests.
        LogUtils.isDebug = false;
        try {
            LogUtils.i(TAG, "hidden-10");
            LogUtils.ii(TAG, "hidden-ii-10");
        } finally {
            LogUtils.isDebug = true;
        }
        // Waiting for an entry written after the hidden calls gives them time to reach the file if
        // they were going to.
        LogUtils.i(TAG, "shown-10");
        String file = waitFor(rtcm("printlog.log"), "shown-10");
        assertFalse(file.contains("hidden"));
        assertFalse(logcat().toString().contains("hidden"));
    }

    @Test
    public void savaDataWritesGgaFile() throws Exception {
        String gga = "$GPGGA,120000.00,3000.0000,N,12000.0000,E,1,08,1.0,10.000,M,0.0,M,,*47";
        LogUtils.savaData(TAG, gga);
        String file = waitFor(rtcmStartingWith("GGAData"), gga);
        // The file must hold nothing but "|time|sentence" and a newline; \Q and \E keep the $ and
        // * of the sentence literal.
        assertTrue(file, file.matches("\\|[-0-9: .]+\\|\\Q" + gga + "\\E\n"));
    }

    @Test
    public void savaRtcmWritesTheBytes() throws Exception {
        byte[] frame = {(byte) 0xD3, 0x00, 0x13, 0x3E, (byte) 0xD0, 0x00, 0x0A, (byte) 0xFF};
        // While a plain file stands where Rtcm/ should be, the data file can't be opened; the
        // next chunk after it is gone opens it. Writes left from the test before may still make
        // Rtcm/ first; once the plain file stands, they fail too.
        File dir = rtcm("");
        // createNewFile fails while anything is at that path, so the loop empties and deletes a
        // leftover directory until a plain file can be created in its place.
        while (!dir.createNewFile()) {
            for (File file : dir.listFiles()) {
                file.delete();
            }
            dir.delete();
        }
        LogUtils.savaRtcm(new byte[] {1, 2, 3});
        // Waits up to 5 s for the first entry under tag LOGUTILS, taken as the sign that the
        // blocked write was handled.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("LOGUTILS").isEmpty(); i++) {
            Thread.sleep(50);
        }
        // Removing the plain file lets the next chunk create Rtcm/ and the data file.
        assertTrue(dir.delete());
        LogUtils.savaRtcm(frame);
        File file = rtcmStartingWith("RtcmData");
        for (int i = 0; i < 100 && file.length() < frame.length; i++) {
            Thread.sleep(50);
        }
        // The file must hold only the second chunk; the three bytes of the blocked write must not
        // appear.
        assertArrayEquals(frame, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void uncaughtExceptionIsLoggedThenPassedOn() throws Exception {
        // Saved here and restored in the finally block, since the default handler is global to the
        // JVM.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        AtomicReference<Throwable> previous = new AtomicReference<>();
        // The default handler ends the process, so the entry must be in the file when it is called
        AtomicReference<String> fileThen = new AtomicReference<>("");
        // Takes the place of the handler LogUtils passes the exception on to, recording the
        // exception and a copy of RtcmErrLog.log taken at that moment.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
            previous.set(ex);
            try {
                fileThen.set(new String(Files.readAllBytes(rtcm("RtcmErrLog.log").toPath()),
                        StandardCharsets.UTF_8));
            } catch (IOException e) {
                fileThen.set(e.toString());
            }
        });
        try {
            // Registered after the replacement handler is set, so LogUtils should find it and pass
            // exceptions on to it.
            LogUtils.registerUncaughtExceptionHandler();
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("crash-13");
            });
            crashing.start();
            // Uncaught exception handlers run on the dying thread before it ends, so after join
            // both handlers have run.
            crashing.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
        assertEquals("crash-13", previous.get().getMessage());
        String file = fileThen.get();
        assertTrue(file, file.contains("crash-13"));
        assertTrue(file, file.contains("|ERROR|"));
        // The entry must name uncaughtException after a bar, then the exception's stack trace.
        assertTrue(file, file.contains("|uncaughtException"));
        assertTrue(file, file.contains("java.lang.IllegalStateException: crash-13\n\tat "));
    }

    @Test
    public void writeLogFollowsLogcatIntoDailyFile() throws Exception {
        LogUtils.writeLog(RuntimeEnvironment.getApplication());
        LogUtils.i(TAG, "logcat-14");
        // The file name uses the current local date, as in log_ followed by yyyyMMdd.
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        waitFor(rtcm("log_" + day + ".txt"), "logcat-14");
    }
}
