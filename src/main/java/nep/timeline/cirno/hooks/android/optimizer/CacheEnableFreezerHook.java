/*
 * Blocks every call to CachedAppOptimizer.enableFreezer and records the optimizer instance for the
 * CachedAppOptimizer helper. The before-hook stores the instance and sets a result, which keeps
 * the original method from running. So the system freezer's enabled state is left as it is.
 */
package nep.timeline.cirno.hooks.android.optimizer;

import java.lang.reflect.Method;

import nep.timeline.cirno.log.Log;
import nep.timeline.cirno.log.XposedLog;
import nep.timeline.cirno.reflect.CakeHooker;
import nep.timeline.cirno.reflect.CakeReflection;
import nep.timeline.cirno.services.CachedAppOptimizer;

/** 系统冻结器开关 Hook: 拦下 enableFreezer, 系统冻结器不会因开关而冻结或解冻进程; 顺便交出 CachedAppOptimizer 实例. */
public class CacheEnableFreezerHook {

    public CacheEnableFreezerHook(ClassLoader classLoader) {
        try {
            Class<?> optimizerClass = CakeReflection.findClassIfExists(
                "com.android.server.am.CachedAppOptimizer", classLoader);
            if (optimizerClass == null) {
                Log.w("找不到 CachedAppOptimizer, 系统冻结器开关 Hook 未安装");
                return;
            }

            Method method;
            try {
                method = optimizerClass.getDeclaredMethod("enableFreezer", boolean.class);
            } catch (NoSuchMethodException e) {
                Log.w("CachedAppOptimizer 没有找到 enableFreezer, 系统冻结器开关 Hook 未安装");
                return;
            }

            CakeHooker.hookBefore(method, param -> {
                // Stored before the call is stopped. CacheUseFreezerHook writes the same helper
                // instance, so whichever hook fires first supplies it.
                CachedAppOptimizer.setInstance(param.getThisObject());
                // false: the freezer state was not changed.
                param.setResult(false);
            });
            Log.i("系统冻结器开关 Hook 安装成功");
        } catch (Throwable throwable) {
            XposedLog.e("安装系统冻结器开关 Hook 失败, 异常:", throwable);
            Log.e("安装系统冻结器开关 Hook 失败", throwable);
        }
    }
}
