package nep.timeline.cirno.log;

import android.util.Log;

import nep.timeline.cirno.framework.XposedInstance;

/**
 * Every level logs under the one tag "CirnoRecycle" through XposedInstance.log; the overloads that
 * take a Throwable pass it on with the message.
 */
public class XposedLog {

    public static void e(String msg, Throwable throwable) {
        XposedInstance.log(Log.ERROR, "CirnoRecycle", msg, throwable);
    }

    public static void e(String msg) {
        XposedInstance.log(Log.ERROR, "CirnoRecycle", msg);
    }

    public static void i(String msg) {
        XposedInstance.log(Log.INFO, "CirnoRecycle", msg);
    }

    public static void w(String msg, Throwable throwable) {
        XposedInstance.log(Log.WARN, "CirnoRecycle", msg, throwable);
    }

    public static void w(String msg) {
        XposedInstance.log(Log.WARN, "CirnoRecycle", msg);
    }

    public static void d(String msg, Throwable throwable) {
        XposedInstance.log(Log.DEBUG, "CirnoRecycle", msg, throwable);
    }

    public static void d(String msg) {
        XposedInstance.log(Log.DEBUG, "CirnoRecycle", msg);
    }
}
