/*
 * Obtains AlarmManagerService's mForceAppStandbyListener field by reflection when onStart runs,
 * and hands it to ForceAppStandbyListener.setInstance for later use when apps are frozen. If the
 * class or its no-argument onStart is absent, only a warning is logged and nothing is hooked.
 */
package nep.timeline.cirno.hooks.android.alarms;

import java.lang.reflect.Method;

import nep.timeline.cirno.log.Log;
import nep.timeline.cirno.log.XposedLog;
import nep.timeline.cirno.reflect.CakeHooker;
import nep.timeline.cirno.reflect.CakeReflection;
import nep.timeline.cirno.utils.ForceAppStandbyListener;

/** 闹钟 Hook: AlarmManagerService 启动时交出它的 mForceAppStandbyListener, 冻结时借它移除应用的闹钟. */
public class AlarmManagerService {

    public AlarmManagerService(ClassLoader classLoader) {
        try {
            Class<?> alarmClass = CakeReflection.findClassIfExists(
                "com.android.server.alarm.AlarmManagerService", classLoader);
            if (alarmClass == null) {
                Log.w("找不到 AlarmManagerService, 闹钟 Hook 未安装");
                return;
            }

            Method method;
            try {
                method = alarmClass.getDeclaredMethod("onStart");
            } catch (NoSuchMethodException e) {
                Log.w("AlarmManagerService 没有找到 onStart, 闹钟 Hook 未安装");
                return;
            }

            // The field is read each time onStart is called, before the original body runs, and
            // the original still runs afterwards.
            CakeHooker.hookBefore(method, param -> {
                ForceAppStandbyListener.setInstance(
                    CakeReflection.getObjectField(param.getThisObject(), "mForceAppStandbyListener"));
                Log.i("已获取 AlarmManagerService 的 ForceAppStandbyListener");
            });
            Log.i("闹钟 Hook 安装成功");
        } catch (Throwable throwable) {
            XposedLog.e("安装闹钟 Hook 失败, 异常:", throwable);
            Log.e("安装闹钟 Hook 失败", throwable);
        }
    }
}
