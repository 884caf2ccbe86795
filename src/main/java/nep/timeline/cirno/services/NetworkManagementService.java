/*
 * Destroys the sockets of one app's uid through netd's socketDestroy. netd comes from the
 * instance's mNetdService field when instance is set, and otherwise from NetdService.getInstance.
 * Any failure is logged as a warning rather than thrown.
 */
package nep.timeline.cirno.services;

import android.net.INetd;
import android.net.UidRangeParcel;
import android.net.util.NetdService;

import nep.timeline.cirno.entity.AppRecord;
import nep.timeline.cirno.log.Log;
import nep.timeline.cirno.reflect.CakeReflection;

/** Closes a frozen app's sockets through netd, as Android does for its own freezer. */
public class NetworkManagementService {
    /** system_server 的 NetworkManagementService 实例, 由 NetworkManagerHook 设置. */
    public static volatile Object instance;

    public static void socketDestroy(AppRecord app) {
        try {
            Object nms = instance;
            // If instance is set but its field is null, netd is null and the warning below is
            // logged; NetdService is not tried in that case.
            INetd netd = nms != null ? (INetd) CakeReflection.getObjectField(nms, "mNetdService") : NetdService.getInstance();
            if (netd == null) {
                Log.w("找不到 netd, 无法断开 " + app.getPackageNameWithUser() + " 的网络连接");
                return;
            }
            // The range runs from the app's uid to itself, so only that uid is hit. The empty
            // array exempts no uids.
            netd.socketDestroy(new UidRangeParcel[]{new UidRangeParcel(app.getUid(), app.getUid())}, new int[0]);
            Log.d(app.getPackageNameWithUser() + " 断开网络连接");
        } catch (Throwable t) {
            Log.w("断开 " + app.getPackageNameWithUser() + " 网络连接失败: " + t);
        }
    }
}
