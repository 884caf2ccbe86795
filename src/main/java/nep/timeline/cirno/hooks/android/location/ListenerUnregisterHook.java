/*
 * Clears an app's location flag once its last tracked listener is gone, by hooking onUnregister of
 * the same registration class. The hook takes the registration out of
 * ListenerRegisterHook.LISTENERS. For a known app, it sets the flag to whether any other
 * registration still maps to that app.
 */
package nep.timeline.cirno.hooks.android.location;

import java.lang.reflect.Method;

import nep.timeline.cirno.entity.AppRecord;
import nep.timeline.cirno.log.Log;
import nep.timeline.cirno.log.XposedLog;
import nep.timeline.cirno.reflect.CakeHooker;
import nep.timeline.cirno.reflect.CakeReflection;

/** 定位监听注销 Hook: 应用的定位监听全部注销 (或随 binder 死亡移除) 后清除 location. */
public class ListenerUnregisterHook {

    public ListenerUnregisterHook(ClassLoader classLoader) {
        try {
            Class<?> registrationClass = CakeReflection.findClassIfExists(
                ListenerRegisterHook.REGISTRATION_CLASS, classLoader);
            if (registrationClass == null) {
                Log.w("找不到 LocationListenerRegistration, 定位监听注销 Hook 未安装");
                return;
            }

            Method onUnregister;
            try {
                onUnregister = registrationClass.getDeclaredMethod("onUnregister");
            } catch (NoSuchMethodException e) {
                Log.w("LocationListenerRegistration 没有找到 onUnregister, 定位监听注销 Hook 未安装");
                return;
            }

            CakeHooker.hookBefore(onUnregister, param -> {
                // remove returns the app that held this listener, or null if the listener was
                // never recorded; in that case nothing changes.
                AppRecord record = ListenerRegisterHook.LISTENERS.remove(param.getThisObject());
                if (record != null) {
                    // containsValue scans every remaining entry. For example, an app with two
                    // listeners keeps location true after the first unregisters and turns false
                    // after the second.
                    record.getAppState().setLocation(ListenerRegisterHook.LISTENERS.containsValue(record));
                }
            });
            Log.i("定位监听注销 Hook 安装成功");
        } catch (Throwable throwable) {
            XposedLog.e("安装定位监听注销 Hook 失败, 异常:", throwable);
            Log.e("安装定位监听注销 Hook 失败", throwable);
        }
    }
}
