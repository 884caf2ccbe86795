/*
 * Installs a before-hook on Process.sendSignalQuiet(int, int) that passes each call's argument
 * array to SendSignalHook.handle before the original runs. A missing class or method, or any other
 * failure, is logged and leaves the hook uninstalled.
 */
package nep.timeline.cirno.hooks.android.signal;

import java.lang.reflect.Method;

import nep.timeline.cirno.log.Log;
import nep.timeline.cirno.log.XposedLog;
import nep.timeline.cirno.reflect.CakeHooker;
import nep.timeline.cirno.reflect.CakeReflection;

/** 静默信号 Hook: Process.sendSignalQuiet (如 killProcessQuiet) 同 sendSignal 一样先解冻目标. */
public class SendSignalQuietHook {

    public SendSignalQuietHook(ClassLoader classLoader) {
        try {
            Class<?> processClass = CakeReflection.findClassIfExists("android.os.Process", classLoader);
            if (processClass == null) {
                Log.w("找不到 android.os.Process, 静默信号 Hook 未安装");
                return;
            }

            Method method;
            try {
                // getDeclaredMethod matches only a method declared on Process itself with exactly
                // (int, int) parameters.
                method = processClass.getDeclaredMethod("sendSignalQuiet", int.class, int.class);
            } catch (NoSuchMethodException e) {
                Log.w("Process 没有找到 sendSignalQuiet, 静默信号 Hook 未安装");
                return;
            }

            CakeHooker.hookBefore(method, param -> SendSignalHook.handle(param.getArgs()));
            Log.i("静默信号 Hook 安装成功");
        } catch (Throwable throwable) {
            // Any throwable is logged and swallowed here, so a failed install never escapes the
            // constructor.
            XposedLog.e("安装静默信号 Hook 失败, 异常:", throwable);
            Log.e("安装静默信号 Hook 失败", throwable);
        }
    }
}
