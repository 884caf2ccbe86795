/*
 * On Android 15 and later, turns the policy's check of a broadcast target into a skip when that
 * target is frozen. The constructor needs both BroadcastSkipPolicy and BroadcastRecord to look up
 * the two-argument shouldSkipMessage, which it hooks before it runs. isFrozen judges each target
 * by its kind. A manifest receiver (ResolveInfo) is judged by its app's record in AppService, and
 * a registered receiver by its own process in ProcessService. A frozen target gets SKIP_REASON as
 * the result, so the original check is not run.
 */
package nep.timeline.cirno.hooks.android.broadcast;

import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;

import java.lang.reflect.Method;

import nep.timeline.cirno.entity.AppRecord;
import nep.timeline.cirno.log.Log;
import nep.timeline.cirno.log.XposedLog;
import nep.timeline.cirno.reflect.CakeHooker;
import nep.timeline.cirno.reflect.CakeReflection;
import nep.timeline.cirno.services.AppService;
import nep.timeline.cirno.services.ProcessService;
import nep.timeline.cirno.utils.PKGUtils;
import nep.timeline.cirno.virtuals.ProcessRecord;

/** 广播跳过 Hook (Android 15+): 发往已冻结进程 / 应用的广播直接跳过, 不投递. */
public class BroadcastSkipHook {
    /**
     * Any non-null string makes the policy skip the target; this is the reason text returned with
     * the skip.
     */
    private static final String SKIP_REASON = "Cirno: 目标已冻结";

    public BroadcastSkipHook(ClassLoader classLoader) {
        try {
            Class<?> policyClass = CakeReflection.findClassIfExists(
                "com.android.server.am.BroadcastSkipPolicy", classLoader);
            Class<?> recordClass = CakeReflection.findClassIfExists(
                "com.android.server.am.BroadcastRecord", classLoader);
            if (policyClass == null || recordClass == null) {
                Log.w("找不到 BroadcastSkipPolicy, 广播跳过 Hook 未安装");
                return;
            }

            Method shouldSkipMessage;
            try {
                // shouldSkipMessage(BroadcastRecord, Object target): target is a BroadcastFilter
                // (registered receiver) or a ResolveInfo (manifest receiver); non-null skips it.
                shouldSkipMessage = policyClass.getDeclaredMethod("shouldSkipMessage", recordClass, Object.class);
            } catch (NoSuchMethodException e) {
                Log.w("BroadcastSkipPolicy 没有找到 shouldSkipMessage, 广播跳过 Hook 未安装");
                return;
            }

            CakeHooker.hookBefore(shouldSkipMessage, param -> {
                // For unfrozen targets no result is set, so the system's own skip rules still run.
                if (isFrozen(param.getArgs()[1])) param.setResult(SKIP_REASON);
            });
            Log.i("广播跳过 Hook 安装成功");
        } catch (Throwable throwable) {
            XposedLog.e("安装广播跳过 Hook 失败, 异常:", throwable);
            Log.e("安装广播跳过 Hook 失败", throwable);
        }
    }

    private static boolean isFrozen(Object target) {
        if (target instanceof ResolveInfo info) {
            // A manifest receiver may have no process yet, so its app record decides. The record
            // is found by package name and the user id derived from the uid.
            ApplicationInfo app = info.activityInfo.applicationInfo;
            AppRecord record = AppService.get(app.packageName, PKGUtils.getUserId(app.uid));
            // An app unknown to AppService counts as not frozen.
            return record != null && record.isFrozen();
        }
        // A registered receiver lives in one process, which may be frozen alone.
        Object receiverList = CakeReflection.getObjectField(target, "receiverList");
        ProcessRecord process = ProcessService.getProcessRecord(CakeReflection.getObjectField(receiverList, "app"));
        // A process that ProcessService does not track counts as not frozen, so the broadcast goes
        // ahead.
        return process != null && process.isFrozen();
    }
}
