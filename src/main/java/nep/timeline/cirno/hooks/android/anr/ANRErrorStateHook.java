/*
 * Suppresses the ANR report in ProcessErrorStateRecord.appNotResponding when ANRHook.shouldBlock
 * accepts the record's process. Every overload with that name is hooked. The callback reads the
 * record's mApp field, and on a match it sets a null result so the original body is skipped.
 */
package nep.timeline.cirno.hooks.android.anr;

import java.lang.reflect.Method;

import nep.timeline.cirno.log.Log;
import nep.timeline.cirno.log.XposedLog;
import nep.timeline.cirno.reflect.CakeHooker;
import nep.timeline.cirno.reflect.CakeReflection;

/** ANR 状态 Hook: ProcessErrorStateRecord.appNotResponding 是 ANR 的最后一步, 已冻结的非系统应用跳过. */
public class ANRErrorStateHook {

    public ANRErrorStateHook(ClassLoader classLoader) {
        try {
            Class<?> errorStateClass = CakeReflection.findClassIfExists(
                "com.android.server.am.ProcessErrorStateRecord", classLoader);
            if (errorStateClass == null) {
                Log.w("找不到 ProcessErrorStateRecord, ANR 状态 Hook 未安装");
                return;
            }

            int hooked = 0;
            // getDeclaredMethods lists only methods declared on this class, not inherited ones.
            for (Method method : errorStateClass.getDeclaredMethods()) {
                if (!method.getName().equals("appNotResponding")) continue;
                // The record's process is its mApp.
                CakeHooker.hookBefore(method, param -> {
                    if (ANRHook.shouldBlock(CakeReflection.getObjectField(param.getThisObject(), "mApp"))) {
                        param.setResult(null);
                    }
                });
                hooked++;
            }

            // Zero matching overloads means no hook. Apart from this check, the count is not used.
            if (hooked == 0) {
                Log.w("ProcessErrorStateRecord 没有找到 appNotResponding, ANR 状态 Hook 未安装");
                return;
            }
            Log.i("ANR 状态 Hook 安装成功");
        } catch (Throwable throwable) {
            XposedLog.e("安装 ANR 状态 Hook 失败, 异常:", throwable);
            Log.e("安装 ANR 状态 Hook 失败", throwable);
        }
    }
}
