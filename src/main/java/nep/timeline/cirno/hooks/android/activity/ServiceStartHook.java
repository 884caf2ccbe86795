/*
 * Briefly unfreezes an app when a service start or bind targets it. The constructor looks up
 * ActivityManagerService through the given class loader. It installs a before-hook on each
 * declared startService, bindService or bindServiceInstance method that has an Intent parameter.
 * Each hooked call takes the first Intent argument and resolves its package through PushUtils. It
 * then passes that package to FreezerService with a 15-second hold.
 */
package nep.timeline.cirno.hooks.android.activity;

import android.content.Intent;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import nep.timeline.cirno.log.Log;
import nep.timeline.cirno.log.XposedLog;
import nep.timeline.cirno.reflect.CakeHooker;
import nep.timeline.cirno.reflect.CakeReflection;
import nep.timeline.cirno.services.FreezerService;
import nep.timeline.cirno.utils.PushUtils;

/** 服务启动唤醒 Hook: 命中冻结对象时只做短暂解冻. */
public class ServiceStartHook {
    /**
     * Hold window passed to FreezerService, in milliseconds: 15_000 ms is 15 seconds.
     */
    private static final long SERVICE_WAKE_HOLD_MS = 15_000L;

    public ServiceStartHook(ClassLoader classLoader) {
        try {
            Class<?> amsClass = CakeReflection.findClassIfExists(
                "com.android.server.am.ActivityManagerService", classLoader);
            if (amsClass == null) {
                Log.w("找不到 ActivityManagerService, 服务唤醒 Hook 未安装");
                return;
            }

            Set<String> entryMethods = new HashSet<>();
            entryMethods.add("startService");
            entryMethods.add("bindService");
            entryMethods.add("bindServiceInstance");
            int hooked = 0;

            // getDeclaredMethods lists every overload, so each matching overload gets its own
            // hook.
            for (Method method : amsClass.getDeclaredMethods()) {
                if (!entryMethods.contains(method.getName()) || !hasIntentParameter(method)) continue;
                CakeHooker.hookBefore(method, param -> handle(param.getArgs()));
                hooked++;
            }

            // A count of zero means no overload matched, so only the warning is logged.
            if (hooked == 0) {
                Log.w("ActivityManagerService 没有找到带 Intent 的服务入口方法");
                return;
            }
            Log.i("服务启动唤醒 Hook 安装成功: " + hooked + " 个方法");
        } catch (Throwable throwable) {
            XposedLog.e("安装服务启动唤醒 Hook 失败, 异常:", throwable);
            Log.e("安装服务启动唤醒 Hook 失败", throwable);
        }
    }

    private static boolean hasIntentParameter(Method method) {
        for (Class<?> type : method.getParameterTypes()) {
            // isAssignableFrom also accepts Intent subclasses as parameter types.
            if (Intent.class.isAssignableFrom(type)) return true;
        }
        return false;
    }

    private static void handle(Object[] args) {
        try {
            Intent intent = null;
            // Only the first Intent in argument order is used.
            for (Object arg : args) {
                if (arg instanceof Intent) {
                    intent = (Intent) arg;
                    break;
                }
            }
            if (intent == null) return;
            String target = PushUtils.packageOf(intent);
            // A null or empty package skips the unfreeze.
            if (target != null && !target.isEmpty()) {
                FreezerService.temporaryUnfreezeIfFrozenByPackage(target, "启动服务", SERVICE_WAKE_HOLD_MS);
            }
        } catch (Throwable ignored) {
        }
    }
}
