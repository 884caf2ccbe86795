/*
 * Where system_server has OplusHansManager, briefly thaws a frozen app when unfreezeForKernel
 * reports a binder call to it. Each overload with at least five parameters and an int in fifth
 * place is hooked. That fifth argument, the target uid, selects the AppRecords of that uid, and
 * each frozen one is held thawed for BINDER_HOLD_MS.
 */
package nep.timeline.cirno.hooks.android.binder;

import java.lang.reflect.Method;

import nep.timeline.cirno.entity.AppRecord;
import nep.timeline.cirno.log.Log;
import nep.timeline.cirno.log.XposedLog;
import nep.timeline.cirno.reflect.CakeHooker;
import nep.timeline.cirno.reflect.CakeReflection;
import nep.timeline.cirno.services.AppService;
import nep.timeline.cirno.services.FreezerService;

/** Hans (ColorOS) 内核 Binder 唤醒: 内核报告发往冻结应用的 Binder 时, 短暂解冻目标应用. */
public class HansKernelUnfreezeHook {
    private static final long BINDER_HOLD_MS = 10_000L;

    public HansKernelUnfreezeHook(ClassLoader classLoader) {
        try {
            Class<?> hansClass = CakeReflection.findClassIfExists(
                "com.android.server.hans.OplusHansManager", classLoader);
            if (hansClass == null) {
                // A missing class is logged at info level, unlike the warning used when the class
                // exists but no method matches.
                Log.i("未检测到 Hans (OplusHansManager), Hans Binder 唤醒 Hook 跳过");
                return;
            }

            int hooked = 0;
            for (Method method : hansClass.getDeclaredMethods()) {
                // unfreezeForKernel(type, callerPid, callerUid, targetPid, targetUid, rpcName, code)
                Class<?>[] types = method.getParameterTypes();
                if (!method.getName().equals("unfreezeForKernel") || types.length < 5 || types[4] != int.class) continue;
                // No result is set, so the original unfreezeForKernel still runs after the
                // callback.
                CakeHooker.hookBefore(method, param -> handle((Integer) param.getArgs()[4]));
                hooked++;
            }

            if (hooked == 0) {
                Log.w("OplusHansManager 没有找到 unfreezeForKernel, Hans Binder 唤醒 Hook 未安装");
                return;
            }
            Log.i("Hans Binder 唤醒 Hook 安装成功");
        } catch (Throwable throwable) {
            XposedLog.e("安装 Hans Binder 唤醒 Hook 失败, 异常:", throwable);
            Log.e("安装 Hans Binder 唤醒 Hook 失败", throwable);
        }
    }

    private static void handle(int uid) {
        // getByUid may yield several records. Each is checked and thawed on its own, and an empty
        // result does nothing.
        for (AppRecord record : AppService.getByUid(uid)) {
            if (record.isFrozen()) FreezerService.temporaryUnfreezeIfNeed(record, "Hans Binder 唤醒", BINDER_HOLD_MS);
        }
    }
}
