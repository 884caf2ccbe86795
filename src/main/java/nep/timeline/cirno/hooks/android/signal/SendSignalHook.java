/*
 * Briefly thaws an app when Process.sendSignal targets one of its frozen processes. The
 * constructor hooks sendSignal(int, int) before it runs. handle searches every AppRecord's
 * processes for a frozen one with the given pid. On the first match it asks FreezerService for a 3
 * 000 ms thaw of that app and stops searching.
 */
package nep.timeline.cirno.hooks.android.signal;

import java.lang.reflect.Method;

import nep.timeline.cirno.entity.AppRecord;
import nep.timeline.cirno.log.Log;
import nep.timeline.cirno.log.XposedLog;
import nep.timeline.cirno.reflect.CakeHooker;
import nep.timeline.cirno.reflect.CakeReflection;
import nep.timeline.cirno.services.AppService;
import nep.timeline.cirno.services.FreezerService;
import nep.timeline.cirno.virtuals.ProcessRecord;

/** 信号 Hook: Process.sendSignal 发往已冻结的进程时, 先短暂解冻它的应用, 信号才能被处理. */
public class SendSignalHook {
    /** Thaw window granted per signal: 3 000 ms. */
    private static final long SIGNAL_HOLD_MS = 3_000L;

    public SendSignalHook(ClassLoader classLoader) {
        try {
            Class<?> processClass = CakeReflection.findClassIfExists("android.os.Process", classLoader);
            if (processClass == null) {
                Log.w("找不到 android.os.Process, 信号 Hook 未安装");
                return;
            }

            Method method;
            try {
                method = processClass.getDeclaredMethod("sendSignal", int.class, int.class);
            } catch (NoSuchMethodException e) {
                Log.w("Process 没有找到 sendSignal, 信号 Hook 未安装");
                return;
            }

            // The before-hook runs ahead of the signal itself, so the thaw is requested first.
            CakeHooker.hookBefore(method, param -> handle(param.getArgs()));
            Log.i("信号 Hook 安装成功");
        } catch (Throwable throwable) {
            XposedLog.e("安装信号 Hook 失败, 异常:", throwable);
            Log.e("安装信号 Hook 失败", throwable);
        }
    }

    /** args: (pid, signal). */
    static void handle(Object[] args) {
        // This is a linear scan over all apps and their processes; the first frozen match ends it,
        // so at most one thaw is requested per signal.
        int pid = (Integer) args[0];
        for (AppRecord record : AppService.getAll()) {
            for (ProcessRecord process : record.getProcessRecords()) {
                // Signals to running or untracked pids request no thaw.
                if (process.isFrozen() && process.getPid() == pid) {
                    // The reason text carries the signal number from args[1].
                    FreezerService.temporaryUnfreezeIfNeed(record, "收到信号 " + args[1] + ", 临时解冻", SIGNAL_HOLD_MS);
                    return;
                }
            }
        }
    }
}
