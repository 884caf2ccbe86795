/*
 * Where GreezeManagerService exists, an app receiving a binder transaction reported through
 * reportBinderTrans is briefly thawed if frozen. Every overload whose first parameter is an int is
 * hooked. That first argument, the destination uid, selects the AppRecords, and each frozen one
 * goes to FreezerService.temporaryUnfreezeIfNeed with BINDER_HOLD_MS, 10 000 ms.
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

/** Millet (MIUI / HyperOS) Binder 唤醒: millet 内核报告发往冻结应用的 Binder 时, 短暂解冻目标应用. */
public class MilletBinderTransHook {
    private static final long BINDER_HOLD_MS = 10_000L;

    public MilletBinderTransHook(ClassLoader classLoader) {
        try {
            Class<?> greezeClass = CakeReflection.findClassIfExists(
                "com.miui.server.greeze.GreezeManagerService", classLoader);
            if (greezeClass == null) {
                Log.i("未检测到 Millet (GreezeManagerService), Millet Binder 唤醒 Hook 跳过");
                return;
            }

            int hooked = 0;
            for (Method method : greezeClass.getDeclaredMethods()) {
                // reportBinderTrans(dstUid, dstPid, callerUid, callerPid, callerTid, isOneway, now, buffer)
                Class<?>[] types = method.getParameterTypes();
                // Only the first parameter's type is checked; the later parameters are not
                // compared.
                if (!method.getName().equals("reportBinderTrans") || types.length == 0 || types[0] != int.class) continue;
                // The callback sets no result, so the original report still runs after it.
                CakeHooker.hookBefore(method, param -> handle((Integer) param.getArgs()[0]));
                hooked++;
            }

            if (hooked == 0) {
                Log.w("GreezeManagerService 没有找到 reportBinderTrans, Millet Binder 唤醒 Hook 未安装");
                return;
            }
            Log.i("Millet Binder 唤醒 Hook 安装成功");
        } catch (Throwable throwable) {
            XposedLog.e("安装 Millet Binder 唤醒 Hook 失败, 异常:", throwable);
            Log.e("安装 Millet Binder 唤醒 Hook 失败", throwable);
        }
    }

    private static void handle(int uid) {
        // Records that are not frozen are skipped, and each frozen one for the uid gets its own
        // temporary thaw.
        for (AppRecord record : AppService.getByUid(uid)) {
            if (record.isFrozen()) FreezerService.temporaryUnfreezeIfNeed(record, "Millet Binder 唤醒", BINDER_HOLD_MS);
        }
    }
}
