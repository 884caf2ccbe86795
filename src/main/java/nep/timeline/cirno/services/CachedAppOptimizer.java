package nep.timeline.cirno.services;

import nep.timeline.cirno.log.Log;
import nep.timeline.cirno.reflect.CakeReflection;

/** system_server's CachedAppOptimizer (Android's own freezer and compaction). */
public class CachedAppOptimizer {
    private static volatile Object instance;

    /** Handed on by the optimizer hooks. */
    public static void setInstance(Object optimizer) {
        instance = optimizer;
    }

    /** The handed-on instance, else ActivityManagerService.mOomAdjuster.mCachedAppOptimizer; null before both. */
    public static Object getInstance() {
        Object optimizer = instance;
        Object ams = ActivityManagerService.instance;
        if (optimizer == null && ams != null) {
            try {
                optimizer = CakeReflection.getObjectField(CakeReflection.getObjectField(ams, "mOomAdjuster"), "mCachedAppOptimizer");
                instance = optimizer;
            } catch (Throwable ignored) {
            }
        }
        return optimizer;
    }

    /** Tells the system (and so the network stack) that a uid was frozen or thawed. */
    public static void reportOneUidFrozenStateChanged(int uid, boolean frozen) {
        Object optimizer = getInstance();
        if (optimizer == null) return;
        try {
            CakeReflection.callMethod(optimizer, "reportOneUidFrozenStateChanged", uid, frozen);
        } catch (Throwable t) {
            Log.w("报告 uid " + uid + " 冻结状态失败: " + t);
        }
    }
}
