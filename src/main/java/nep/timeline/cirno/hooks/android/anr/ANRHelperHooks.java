/*
 * Suppresses ANR reports at AnrHelper.appNotResponding for processes that ANRHook.shouldBlock
 * accepts. It hooks every declared overload of that name whose first parameter is a ProcessRecord,
 * compared by class name. When the check passes, a null result skips the original.
 */
package nep.timeline.cirno.hooks.android.anr;

import java.lang.reflect.Method;

import nep.timeline.cirno.log.Log;
import nep.timeline.cirno.log.XposedLog;
import nep.timeline.cirno.reflect.CakeHooker;
import nep.timeline.cirno.reflect.CakeReflection;

/** AnrHelper Hook: 服务, 广播与输入超时都经 AnrHelper.appNotResponding 报 ANR, 已冻结的非系统应用跳过. */
public class ANRHelperHooks {

    public ANRHelperHooks(ClassLoader classLoader) {
        try {
            Class<?> helperClass = CakeReflection.findClassIfExists(
                "com.android.server.am.AnrHelper", classLoader);
            if (helperClass == null) {
                Log.w("找不到 AnrHelper, AnrHelper Hook 未安装");
                return;
            }

            int hooked = 0;
            for (Method method : helperClass.getDeclaredMethods()) {
                // Every overload takes the ProcessRecord first.
                if (!method.getName().equals("appNotResponding") || method.getParameterTypes().length == 0
                        || !method.getParameterTypes()[0].getName().equals("com.android.server.am.ProcessRecord")) continue;
                CakeHooker.hookBefore(method, param -> {
                    if (ANRHook.shouldBlock(param.getArgs()[0])) param.setResult(null);
                });
                // Overloads that take no parameters, or whose first parameter is something else,
                // are neither hooked nor counted.
                hooked++;
            }

            if (hooked == 0) {
                Log.w("AnrHelper 没有找到 appNotResponding, AnrHelper Hook 未安装");
                return;
            }
            // The count appears in the success log. For example, two matching overloads log "2
            // 个方法".
            Log.i("AnrHelper Hook 安装成功: " + hooked + " 个方法");
        } catch (Throwable throwable) {
            XposedLog.e("安装 AnrHelper Hook 失败, 异常:", throwable);
            Log.e("安装 AnrHelper Hook 失败", throwable);
        }
    }
}
