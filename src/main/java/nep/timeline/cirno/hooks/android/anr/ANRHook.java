/*
 * Hooks ActivityManagerService.appNotResponding(ProcessRecord, TimeoutRecord) and skips it for
 * frozen processes. It also holds shouldBlock, the test that ANRErrorStateHook and ANRHelperHooks
 * call as well. All three classes must be found and the exact two-parameter signature must exist;
 * otherwise only a warning is logged.
 */
package nep.timeline.cirno.hooks.android.anr;

import java.lang.reflect.Method;

import nep.timeline.cirno.log.Log;
import nep.timeline.cirno.log.XposedLog;
import nep.timeline.cirno.reflect.CakeHooker;
import nep.timeline.cirno.reflect.CakeReflection;
import nep.timeline.cirno.services.ProcessService;
import nep.timeline.cirno.utils.AnrHelper;
import nep.timeline.cirno.virtuals.ProcessRecord;

/** ANR Hook: 已冻结的非系统应用进程不报 ANR (ActivityManagerService.appNotResponding). */
public class ANRHook {

    public ANRHook(ClassLoader classLoader) {
        try {
            Class<?> amsClass = CakeReflection.findClassIfExists(
                "com.android.server.am.ActivityManagerService", classLoader);
            Class<?> processRecordClass = CakeReflection.findClassIfExists(
                "com.android.server.am.ProcessRecord", classLoader);
            Class<?> timeoutRecordClass = CakeReflection.findClassIfExists(
                "com.android.internal.os.TimeoutRecord", classLoader);
            // One warning covers any of the three classes being absent.
            if (amsClass == null || processRecordClass == null || timeoutRecordClass == null) {
                Log.w("找不到 ActivityManagerService, ANR Hook 未安装");
                return;
            }

            Method method;
            try {
                method = amsClass.getDeclaredMethod("appNotResponding", processRecordClass, timeoutRecordClass);
            } catch (NoSuchMethodException e) {
                Log.w("ActivityManagerService 没有找到 appNotResponding, ANR Hook 未安装");
                return;
            }

            CakeHooker.hookBefore(method, param -> {
                if (shouldBlock(param.getArgs()[0])) param.setResult(null);
            });
            Log.i("ANR Hook 安装成功");
        } catch (Throwable throwable) {
            XposedLog.e("安装 ANR Hook 失败, 异常:", throwable);
            Log.e("安装 ANR Hook 失败", throwable);
        }
    }

    /** True for a process of system_server's that this module froze and whose app is not a system app. */
    static boolean shouldBlock(Object process) {
        // The system object is mapped to the module's ProcessRecord. A process with no mapping
        // gives null and is not blocked.
        ProcessRecord processRecord = ProcessService.getProcessRecord(process);
        // Because of short-circuiting, AnrHelper.blockANR is consulted only for a mapped, frozen
        // process. Any false result lets the ANR go ahead.
        if (processRecord == null || !processRecord.isFrozen() || !AnrHelper.blockANR(process)) return false;
        // Logged only when an ANR is actually skipped.
        Log.d(processRecord.getProcessName() + " 已冻结, 跳过 ANR");
        return true;
    }
}
