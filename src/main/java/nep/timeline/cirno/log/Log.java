package nep.timeline.cirno.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import nep.timeline.cirno.GlobalVars;

/**
 * Module log: every line goes to the Xposed log through XposedLog and, once the app has created
 * GlobalVars.LOG_DIR (setupRootLogDirectory), is appended to a file there.
 */
public class Log {
    private static final File LOG_FILE = new File(GlobalVars.LOG_DIR, "cirno.log");
    /** At this size the file is moved to cirno.log.old and a new one begins. */
    private static final long MAX_LOG_BYTES = 1024L * 1024;

    public static void i(String msg) {
        XposedLog.i(msg);
        write("I", msg, null);
    }

    public static void d(String msg) {
        XposedLog.d(msg);
        write("D", msg, null);
    }

    public static void d(String msg, Throwable throwable) {
        XposedLog.d(msg, throwable);
        write("D", msg, throwable);
    }

    public static void w(String msg) {
        XposedLog.w(msg);
        write("W", msg, null);
    }

    public static void w(String msg, Throwable throwable) {
        XposedLog.w(msg, throwable);
        write("W", msg, throwable);
    }

    public static void e(String msg) {
        XposedLog.e(msg);
        write("E", msg, null);
    }

    public static void e(String msg, Throwable throwable) {
        XposedLog.e(msg, throwable);
        write("E", msg, throwable);
    }

    private static synchronized void write(String level, String msg, Throwable throwable) {
        File dir = LOG_FILE.getParentFile();
        // 日志目录由 App 以 root 创建, 不存在时只写 Xposed 日志
        if (dir == null || !dir.isDirectory()) return;
        if (LOG_FILE.length() > MAX_LOG_BYTES) {
            LOG_FILE.renameTo(new File(dir, "cirno.log.old"));
        }
        String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        String line = time + " " + level + " " + msg
                + (throwable == null ? "" : " " + android.util.Log.getStackTraceString(throwable)) + "\n";
        try (FileOutputStream out = new FileOutputStream(LOG_FILE, true)) {
            out.write(line.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }
}
