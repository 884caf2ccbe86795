/*
 * Captures the live NetworkManagementService object for the NetworkManagementService helper. The
 * constructor tries the newer package first and then the older one. It then hooks systemReady, and
 * the before-hook stores the instance in the helper's static field. This hook does not set that
 * field before systemReady runs.
 */
package nep.timeline.cirno.hooks.android.network;

import java.lang.reflect.Method;

import nep.timeline.cirno.log.Log;
import nep.timeline.cirno.log.XposedLog;
import nep.timeline.cirno.reflect.CakeHooker;
import nep.timeline.cirno.reflect.CakeReflection;
import nep.timeline.cirno.services.NetworkManagementService;

/** 网络 Hook: NetworkManagementService 就绪时交出实例, 冻结时借它的 netd 断开应用的连接. */
public class NetworkManagerHook {

    public NetworkManagerHook(ClassLoader classLoader) {
        try {
            // Android 14 moved it to com.android.server.net.
            Class<?> nmsClass = CakeReflection.findClassIfExists(
                "com.android.server.net.NetworkManagementService", classLoader);
            // Falls back to the older package when the newer class is absent.
            if (nmsClass == null) {
                nmsClass = CakeReflection.findClassIfExists("com.android.server.NetworkManagementService", classLoader);
            }
            if (nmsClass == null) {
                Log.w("找不到 NetworkManagementService, 网络 Hook 未安装");
                return;
            }

            Method method;
            try {
                method = nmsClass.getDeclaredMethod("systemReady");
            } catch (NoSuchMethodException e) {
                Log.w("NetworkManagementService 没有找到 systemReady, 网络 Hook 未安装");
                return;
            }

            // No result is set, so the original systemReady still runs after the instance is
            // taken.
            CakeHooker.hookBefore(method, param -> {
                // Each call overwrites the field with the current instance.
                NetworkManagementService.instance = param.getThisObject();
                Log.i("已获取 NetworkManagementService 实例");
            });
            Log.i("网络 Hook 安装成功");
        } catch (Throwable throwable) {
            XposedLog.e("安装网络 Hook 失败, 异常:", throwable);
            Log.e("安装网络 Hook 失败", throwable);
        }
    }
}
