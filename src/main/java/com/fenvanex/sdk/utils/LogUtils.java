/*
 * Sends log lines to Logcat through android.util.Log and copies them into files under the external
 * storage Rtcm folder, along with raw byte dumps and timestamped text records. The public level
 * methods build a line from the thread ID, the caller's location and the message, print it at
 * once, then queue a file write on a single-thread executor. File entries therefore land in
 * submission order, and callers never wait on disk. Each file-writing Runnable class keeps its own
 * static writer, opened lazily and used only by the worker thread. The error and log writers close
 * whenever the queue drains, while the data and byte writers stay open.
 */
package com.fenvanex.sdk.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class LogUtils {
    /**
     * Read only by isLoggable, so it gates printLog and printLoger; printError, savaData and
     * savaRtcm write regardless of it.
     */
    public static boolean isDebug = true;
    public static final String TAGPENG = "TAGPENG";
    private static final String GLOBAL = "GLOBAL";
    /**
     * Used only by writeLog, to stamp the logcat dump name with year, month and day, which gives
     * one file name per day.
     */
    private static SimpleDateFormat mSdf = new SimpleDateFormat("yyyyMMdd");

    /**
     * Builds the path Rtcm/log_ plus the day stamp plus .txt under external storage and hands it
     * to a separate logcat process via -f, with -v long output. The call returns once the process
     * is started, and each call starts another process. Exceptions from the path lookup or exec
     * are caught and only printed.
     */
    public static void writeLog(Context context) {
        try {
            String filePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Rtcm/";
            File f = new File(filePath);
            if (!f.exists()) {
                f.mkdirs();
            }
            String strTmp=mSdf.format(System.currentTimeMillis());
            filePath += "log_" + strTmp + ".txt";
            Runtime.getRuntime().exec("logcat -v long -f " + filePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Picks how getCodeLocation formats a frame. Both constants set isAt and isSimpleClassName to
     * true, so FIRST and SUBSEQUENT give the same text.
     */
    public static enum CodeLocationStyle {

        FIRST(true, true),
        SUBSEQUENT(true, true);

        private boolean isAt;
        private boolean isSimpleClassName;

        private CodeLocationStyle(boolean isAt, boolean isSimpleClassName) {
            this.isAt = isAt;
            this.isSimpleClassName = isSimpleClassName;
        }

        public boolean isAt() {
            return isAt;
        }

        public boolean isSimpleClassName() {
            return isSimpleClassName;
        }
    }

    private static BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
    /**
     * One core thread, one maximum thread and an unbounded queue, so tasks run strictly one after
     * another in submission order. Each Runnable's static writer is therefore only ever touched by
     * that one worker. The worker is a core thread, so it stays once started; the 0 ms keep-alive
     * covers no thread here. The error and log runnables read workQueue's size to decide when to
     * close their writers.
     */
    private static ExecutorService executorService = new ThreadPoolExecutor(1, 1,
            0L, TimeUnit.MILLISECONDS,
            workQueue,
            new ThreadFactory(){
                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r);
                }
            }
    );


    /**
     * filePrintLog and filePrintError are public and accept any int; outside 1 to 5, the file line
     * shows the level as DEFAULT.
     */
    public static final int VERBOSE = 1;
    public static final int DEBUG = 2;
    public static final int INFO = 3;
    public static final int WARN = 4;
    public static final int ERROR = 5;

    /**
     * The time stamp inside each file line, month and day, then time to milliseconds. Within this
     * class it is used only on the worker thread, since SimpleDateFormat keeps shared state.
     */
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
    /**
     * Used in the GGAData and RtcmData file names. Underscores instead of colons keep the stamp
     * usable in a file name, and the seconds are fixed at the moment the file is first opened.
     */
    public static final SimpleDateFormat TIME_FORMAT_LOG = new SimpleDateFormat("MM_dd_HH_mm_ss");

    /**
     * Checks isLoggable, prefixes the caller's thread ID and code location, then prints to Logcat
     * and queues the same text for printlog.log. E.g. a call from Foo.run at Foo.java:40 on thread
     * 2 with msg "ok" yields "2|\tat Foo.run(Foo.java:40)|ok".
     */
    private static void printLog(int level, String tag, String msg, Throwable tr, boolean detail) {
        if (!LogUtils.isLoggable(tag, level)) {
            return;
        }

        // stack frame of the code that called the public log method
        int depth = 4;
        Thread thread = Thread.currentThread();
        // The fixed index relies on exactly one public method sitting between the caller and
        // printLog; routing a call through an extra wrapper would make the reported location be
        // that wrapper.
        StackTraceElement[] stackTraceElements = thread.getStackTrace();

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(thread.getId())
                .append("|")
                .append(getCodeLocation(CodeLocationStyle.FIRST, null, stackTraceElements[depth]))
                .append("|")
                .append(msg);
        msg = stringBuilder.toString();
        print(level, tag, msg, tr);
        filePrintLog(level, tag, msg, tr);
    }

    /**
     * Same check and outputs as printLog, but without the thread ID or caller location, so the
     * Logcat and printlog.log lines carry the bare message.
     */
    private static void printLoger(int level, String tag, String msg, Throwable tr, boolean detail) {
        if (!LogUtils.isLoggable(tag, level)) {
            return;
        }

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(msg);

        msg = stringBuilder.toString();
        print(level, tag, msg, tr);
        filePrintLog(level, tag, msg, tr);
    }

    /**
     * Skips isLoggable, so it logs even with isDebug off, and it writes to RtcmErrLog.log instead
     * of printlog.log. With detail true, every frame deeper than the caller's is also printed and
     * queued as its own entry.
     */
    private static void printError(int level, String tag, String msg, Throwable tr, boolean detail) {
        int depth = 4;
        Thread thread = Thread.currentThread();
        StackTraceElement[] stackTraceElements = thread.getStackTrace();

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(thread.getId())
                .append("|")
                .append(getCodeLocation(CodeLocationStyle.FIRST, null, stackTraceElements[depth]))
                .append("|")
                .append(msg);
        msg = stringBuilder.toString();
        print(level, tag, msg, tr);

        filePrintError(level, tag, msg, tr);

        for(++depth; detail && depth < stackTraceElements.length; ++depth) {
            String desp = getCodeLocation(CodeLocationStyle.SUBSEQUENT, thread, stackTraceElements[depth]).toString();
            print(level, tag, desp, null);
            filePrintError(level, tag, desp, null);
        }
    }

    /**
     * Maps the level to the matching android.util.Log call, using the Throwable form when tr is
     * present so that Logcat adds its stack trace. Any other level is dropped without output.
     */
    private static void print(int level, String tag, String msg, Throwable tr) {
        switch (level) {
            case VERBOSE:
                if(tr != null) {
                    Log.v(tag, msg, tr);
                }else{
                    Log.v(tag, msg);
                }
                break;
            case DEBUG:
                if(tr != null) {
                    Log.d(tag, msg, tr);
                }else{
                    Log.d(tag, msg);
                }
                break;
            case INFO:
                if(tr != null) {
                    Log.i(tag, msg, tr);
                }else{
                    Log.i(tag, msg);
                }
                break;
            case WARN:
                if(tr != null) {
                    Log.w(tag, msg, tr);
                }else{
                    Log.w(tag, msg);
                }
                break;
            case ERROR:
                if(tr != null) {
                    Log.e(tag, msg, tr);
                }else{
                    Log.e(tag, msg);
                }
                break;
        }
    }

    private static StringBuilder getCodeLocation(CodeLocationStyle style, Thread thread, StackTraceElement stack) {
        String className = stack.getClassName();
        int lineNumber = stack.getLineNumber();
        String methodName = stack.getMethodName();
        String fileName = stack.getFileName();
        StringBuilder stringBuilder = new StringBuilder();
        if (style.isAt()) {
            stringBuilder.append("\tat ");
        }
        if (style.isSimpleClassName()) {
            stringBuilder.append(getSimpleName(className));
        } else {
            stringBuilder.append(className);
        }

        stringBuilder.append(".").append(methodName).append("(").append(fileName).append(":").append(lineNumber).append(")");
        return stringBuilder;
    }

    /**
     * Keeps the text after the last dot, so a nested class stays as Outer$Inner, and a name with
     * no dot comes back whole.
     */
    private static String getSimpleName(String className) {
        String[] arr = className.split("\\.");
        return arr[arr.length - 1];
    }


    /**
     * Returns isDebug for every tag and level; neither argument changes the result.
     */
    public static boolean isLoggable(String tag, int level) {
        return isDebug;
    }

    public static void v(String tag, String msg) {
        printLog(VERBOSE, tag, msg, null, false);
    }
    public static void v(String tag, String msg, Throwable tr) {
        printLog(VERBOSE, tag, msg, tr, false);
    }
    public static void vs(String tag, String msg) {
        printLog(VERBOSE, tag, msg, null, true);
    }

    public static void d(String tag, String msg) {
        printLog(DEBUG, tag, msg, null, false);
    }
    public static void d(String tag, String msg, Throwable tr) {
        printLog(DEBUG, tag, msg, tr, false);
    }
    public static void ds(String tag, String msg) {
        printLog(DEBUG, tag, msg, null, true);
    }

    public static void i(String tag, String msg) {
        printLog(INFO, tag, msg, null, false);
    }
    public static void i(String tag, String msg, Throwable tr) {
        printLog(INFO, tag, msg, tr, false);
    }
    public static void is(String tag, String msg) {
        printLog(INFO, tag, msg, null, true);
    }

    public static void w(String tag, String msg) {
        printLog(WARN, tag, msg, null, false);
    }
    public static void w(String tag, String msg, Throwable tr) {
        printLog(WARN, tag, msg, tr, false);
    }
    public static void ws(String tag, String msg) {
        printLog(WARN, tag, msg, null, true);
    }

    /**
     * Logs at ERROR under the TAGPENG tag, for callers that give no tag.
     */
    public static void e(String msg){
        printLog(ERROR, TAGPENG, msg, null, false);
    }

    public static void e(String tag, String msg) {
        printLog(ERROR, tag, msg, null, false);
    }

    /**
     * Logs at INFO through printLoger, so neither Logcat nor printlog.log gets the thread ID and
     * location prefix.
     */
    public static void ii(String tag, String msg) {
        printLoger(INFO, tag, msg, null, false);
    }
    public static void ii(String tag, String msg, Throwable tr) {
        printLoger(INFO, tag, msg, tr, false);
    }
    /**
     * Queues msg with a time stamp for the GGAData file, skipping Logcat and the isDebug check.
     */
    public static void savaData(String tag, String msg) {
        fileSaveData(tag, msg, null);
    }
    /**
     * Queues the array itself rather than a copy, and it is written later on the worker, so the
     * caller must not change or reuse the array until then.
     */
    public static void savaRtcm(byte[] bytes) {
        fileSaveRtcm(bytes);
    }

    public static void e(String tag, String msg, Throwable tr) {
        printLog(ERROR, tag, msg, tr, false);
    }

    /**
     * Turns a level into the name shown in file lines; any value outside 1 to 5 gives DEFAULT.
     */
    public static String levelName(int level) {
        switch (level) {
            case LogUtils.VERBOSE:
                return "VERBOSE";
            case LogUtils.DEBUG:
                return "DEBUG";
            case LogUtils.INFO:
                return "INFO";
            case LogUtils.WARN:
                return "WARN";
            case LogUtils.ERROR:
                return "ERROR";
            default:
                return "DEFAULT";
        }
    }

    /**
     * Logs first, waits until the entry is written, then passes the same thread and exception to
     * the previous default handler. Each call wraps once more, so two calls log every crash twice.
     */
    public static void registerUncaughtExceptionHandler() {

        final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                // detail is false, so one location line is logged, and the stack trace comes from
                // ex itself, both in Logcat and in RtcmErrLog.log.
                printError(ERROR, GLOBAL, "uncaughtException", ex, false);
                // The single worker runs its tasks in order, so once this empty one is done the
                // crash entry is in the file before the default handler ends the process.
                try {
                    executorService.submit(() -> { }).get();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                defaultUncaughtExceptionHandler.uncaughtException(thread, ex);
            }
        });
    }



    /**
     * Public entry for queuing a line to RtcmErrLog.log. The level only picks the name shown, and
     * nothing is sent to Logcat.
     */
    public static void filePrintError(int level, String tag, String msg, Throwable tr) {
        executorService.submit(new FilePrintRunnableError(level, tag, msg, tr));
    }



    public static void filePrintLog(int level, String tag, String msg, Throwable tr) {
        executorService.submit(new FilePrintRunnableLog(level, tag, msg, tr));
    }

    public static void fileSaveData(String tag, String msg, Throwable tr) {
        executorService.submit(new FileSaveRunnableData(tag, msg, tr));
    }

    public static void fileSaveRtcm(byte[] bytes) {
        executorService.submit(new FileSaveRunnableRTCM(bytes));
    }

    /**
     * Appends one entry per task to Rtcm/RtcmErrLog.log, keeping earlier runs' content. Each entry
     * is flushed at once, so the file is current even if the process dies right after.
     */
    private static final class FilePrintRunnableError implements Runnable {

        private int level;
        private String tag;
        private String msg;
        private Throwable t;

        private FilePrintRunnableError(int level, String tag, String msg, Throwable t) {
            this.level = level;
            this.tag = tag;
            this.msg = msg;
            this.t = t;

        }

        private static PrintWriter printWriter = null;

        @Override
        public void run() {
            boolean err = false;
            try {
                // Opens lazily, on the first entry or after the last close. FileNotFoundException
                // from the stream constructor is an IOException, so a failed open lands in the
                // catch below with the writer still null.
                if (null == printWriter) {
                    String sdcardRoot = Environment.getExternalStorageDirectory().getAbsolutePath();


                    Log.i("LOGUTILS = ",sdcardRoot);

                    File folder = new File(sdcardRoot + "/Rtcm");
                    if (!folder.exists()) {
                        folder.mkdir();
                    }
                    File file = new File(folder.getAbsolutePath()
                            + File.separator
                            + "RtcmErrLog"
                            + ".log");
                    printWriter = new PrintWriter(new FileOutputStream(file, true));
                }

                StringBuilder stringBuilder = new StringBuilder();
                // Line shape: "|ERROR|MM-dd HH:mm:ss.SSS|tag|msg", then any stack trace, then a
                // newline.
                stringBuilder.append("|")
                        .append(levelName(level))
                        .append("|")
                        .append(TIME_FORMAT.format(new Date()))
                        .append("|")
                        .append(tag)
                        .append("|")
                        .append(msg);

                printWriter.print(stringBuilder.toString());
                if (null != t) {
                    t.printStackTrace(printWriter);
                }
                printWriter.println();
                printWriter.flush();
            } catch (IOException e) {
                e.printStackTrace();
                err = true;
            }

            // close the writer once the queue is drained or writing failed
            boolean close = err;
            // size() counts tasks still waiting, not this one, so the writer closes only when no
            // task of any kind is queued; a burst of entries shares one open writer.
            if (workQueue.size() < 1) {
                close = true;
            }
            if (close && null != printWriter) {
                printWriter.close();
                printWriter = null;
            }
        }
    }



    /**
     * Works like FilePrintRunnableError except for its target, printlog.log, and its own static
     * writer, which closes and reopens on its own schedule.
     */
    private static final class FilePrintRunnableLog implements Runnable {

        private int level;
        private String tag;
        private String msg;
        private Throwable t;

        private FilePrintRunnableLog(int level, String tag, String msg, Throwable t) {
            this.level = level;
            this.tag = tag;
            this.msg = msg;
            this.t = t;

        }

        private static PrintWriter printWriter = null;

        @Override
        public void run() {
            boolean err = false;
            try {
                if (null == printWriter) {
                    String sdcardRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
                    File folder = new File(sdcardRoot + "/Rtcm");
                    if (!folder.exists()) {
                        folder.mkdir();
                    }
                    File file = new File(folder.getAbsolutePath()
                            + File.separator
                            + "printlog"
                            + ".log");
                    printWriter = new PrintWriter(new FileOutputStream(file, true));
                }

                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("|")
                        .append(levelName(level))
                        .append("|")
                        .append(TIME_FORMAT.format(new Date()))
                        .append("|")
                        .append(tag)
                        .append("|")
                        .append(msg);

                printWriter.print(stringBuilder.toString());
                if (null != t) {
                    t.printStackTrace(printWriter);
                }
                printWriter.println();
                printWriter.flush();
            } catch (IOException e) {
                e.printStackTrace();
                err = true;
            }

            // close the writer once the queue is drained or writing failed
            boolean close = err;
            if (workQueue.size() < 1) {
                close = true;
            }
            if (close && null != printWriter) {
                printWriter.close();
                printWriter = null;
            }
        }
    }



    /**
     * Writes "|time|msg" lines to a GGAData file named with the time of first open. The writer is
     * not closed in this class, so every later entry in the process goes to that same file.
     */
    private static final class FileSaveRunnableData implements Runnable {

        private String tag;
        private String msg;
        private Throwable t;

        private FileSaveRunnableData(String tag, String msg, Throwable t) {
            this.tag = tag;
            this.msg = msg;
            this.t = t;

        }

        private static PrintWriter printWriter = null;

        @Override
        public void run() {
            boolean err = false;
            try {
                if (null == printWriter) {
                    String sdcardRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
                    File folder = new File(sdcardRoot + "/Rtcm");
                    if (!folder.exists()) {
                        folder.mkdir();
                    }
                    File file = new File(folder.getAbsolutePath()
                            + File.separator
                            + "GGAData"
                            + TIME_FORMAT_LOG.format(new Date())
                            + ".log");
                    printWriter = new PrintWriter(new FileOutputStream(file, true));
                }

                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("|")
                        .append(TIME_FORMAT.format(new Date()))
                        .append("|")
                        .append(msg);

                printWriter.print(stringBuilder.toString());
                if (null != t) {
                    t.printStackTrace(printWriter);
                }
                printWriter.println();
                printWriter.flush();
            } catch (IOException e) {
                e.printStackTrace();
                err = true;
            }
        }
    }



    /**
     * Writes raw bytes to a RtcmData file named with the time of first open. The stream is opened
     * without append, so an existing file of that name is replaced; after that it stays open, and
     * each chunk is flushed right after writing.
     */
    private static final class FileSaveRunnableRTCM implements Runnable {

        private byte[] bytes;

        private FileSaveRunnableRTCM(byte[] bytes) {
            this.bytes = bytes;
        }

        private static BufferedOutputStream bufferedWriter = null;

        @Override
        public void run() {
            if(bufferedWriter == null) {
                String sdcardRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
                File folder = new File(sdcardRoot + "/Rtcm");
                if (!folder.exists()) {
                    folder.mkdir();
                    Log.i("LOGUTILS","11111111111111");
                }
                File file = new File(folder.getAbsolutePath()
                        + File.separator
                        + "RtcmData"
                        + TIME_FORMAT_LOG.format(new Date())
                        + ".log");
                FileOutputStream fileOutputStream = null;
                try {
                    fileOutputStream = new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    Log.i("LOGUTILS","222222222222222222");
                    e.printStackTrace();
                    // bufferedWriter stays null, so the next chunk tries to open the file again.
                    return;
                }
                bufferedWriter = new BufferedOutputStream(fileOutputStream);
            }
            try {
                bufferedWriter.write(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                bufferedWriter.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


}
