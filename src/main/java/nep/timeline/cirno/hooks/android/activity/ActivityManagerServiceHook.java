/*
 * Captures the system's ActivityManagerService object. It finds the class through the given class
 * loader and hooks its no-argument setSystemProcess. Just before that method runs, the receiver is
 * stored in ActivityManagerService.instance. A missing class or method only logs a warning and
 * installs nothing.
 */
package nep.timeline.cirno.hooks.android.activity;

import java.lang.reflect.Method;

import nep.timeline.cirno.log.Log;
import nep.timeline.cirno.log.XposedLog;
import nep.timeline.cirno.reflect.CakeHooker;
import nep.timeline.cirno.reflect.CakeReflection;
import nep.timeline.cirno.services.ActivityManagerService;

/** 取得 ActivityManagerService 实例: 启动时 SystemServer 调用它的 setSystemProcess. */
public class ActivityManagerServiceHook {

    public ActivityManagerServiceHook(ClassLoader classLoader) {
        try {
            Class<?> amsClass = CakeReflection.findClassIfExists(
                "com.android.server.am.ActivityManagerService", classLoader);
            if (amsClass == null) {
                Log.w("找不到 ActivityManagerService, 实例 Hook 未安装");
                return;
            }

            Method method;
            try {
                method = amsClass.getDeclaredMethod("setSystemProcess");
            } catch (NoSuchMethodException e) {
                Log.w("ActivityManagerService 没有找到 setSystemProcess, 实例 Hook 未安装");
                return;
            }

            // The callback sets no result, so setSystemProcess itself still runs afterwards.
            CakeHooker.hookBefore(method, param -> {
                ActivityManagerService.instance = param.getThisObject();
                Log.i("已获取 ActivityManagerService 实例");
            });
            Log.i("ActivityManagerService 实例 Hook 安装成功");
        } catch (Throwable throwable) {
            XposedLog.e("安装 ActivityManagerService 实例 Hook 失败, 异常:", throwable);
            Log.e("安装 ActivityManagerService 实例 Hook 失败", throwable);
        }
    }
}
