/*
 * Marks an app as using location when one of its location listeners is registered with a provider
 * manager. The constructor hooks onRegister of the nested registration class. handle reads the
 * caller identity, finds the AppRecord by package and user, stores the registration in LISTENERS
 * and sets the app's location flag. ListenerUnregisterHook removes entries from that same map and
 * recomputes the flag, so the registration object is the key both hooks rely on.
 */
package nep.timeline.cirno.hooks.android.location;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nep.timeline.cirno.entity.AppRecord;
import nep.timeline.cirno.log.Log;
import nep.timeline.cirno.log.XposedLog;
import nep.timeline.cirno.reflect.CakeHooker;
import nep.timeline.cirno.reflect.CakeReflection;
import nep.timeline.cirno.services.AppService;
import nep.timeline.cirno.utils.PKGUtils;

/** 定位监听注册 Hook: 应用注册定位监听后标记 location. */
public class ListenerRegisterHook {
    /**
     * Shared with ListenerUnregisterHook so both hooks load the same nested class.
     */
    static final String REGISTRATION_CLASS =
        "com.android.server.location.provider.LocationProviderManager$LocationListenerRegistration";

    /** Registered location listeners and the app that holds each. */
    static final Map<Object, AppRecord> LISTENERS = new ConcurrentHashMap<>();

    public ListenerRegisterHook(ClassLoader classLoader) {
        try {
            Class<?> registrationClass = CakeReflection.findClassIfExists(REGISTRATION_CLASS, classLoader);
            if (registrationClass == null) {
                Log.w("找不到 LocationListenerRegistration, 定位监听注册 Hook 未安装");
                return;
            }

            Method onRegister;
            try {
                onRegister = registrationClass.getDeclaredMethod("onRegister");
            } catch (NoSuchMethodException e) {
                Log.w("LocationListenerRegistration 没有找到 onRegister, 定位监听注册 Hook 未安装");
                return;
            }

            CakeHooker.hookBefore(onRegister, param -> handle(param.getThisObject()));
            Log.i("定位监听注册 Hook 安装成功");
        } catch (Throwable throwable) {
            XposedLog.e("安装定位监听注册 Hook 失败, 异常:", throwable);
            Log.e("安装定位监听注册 Hook 失败", throwable);
        }
    }

    private static void handle(Object registration) {
        // CallerIdentity of the app that asked for locations.
        Object identity = CakeReflection.getObjectField(registration, "mIdentity");
        String packageName = (String) CakeReflection.callMethod(identity, "getPackageName");
        // The user id is derived from the uid, so the same package in two users maps to two
        // records.
        int uid = (Integer) CakeReflection.callMethod(identity, "getUid");
        AppRecord record = AppService.get(packageName, PKGUtils.getUserId(uid));
        // Apps AppService does not know are not recorded, so a later unregister finds nothing and
        // changes no flag.
        if (record == null) return;
        // Keyed by the registration object, so one listener counts once even if onRegister runs
        // again for it.
        LISTENERS.put(registration, record);
        record.getAppState().setLocation(true);
    }
}
