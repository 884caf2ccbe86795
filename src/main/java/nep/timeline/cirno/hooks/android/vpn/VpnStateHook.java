/*
 * Marks every app record of a VPN's owner uid as running a VPN or not, by hooking
 * Vpn.updateState(DetailedState, String) in the given class loader. Before each state change,
 * handle maps CONNECTED to true and DISCONNECTED or FAILED to false. It then reads mOwnerUID from
 * the Vpn object and writes that flag to the app state of each matching record. Setup failures are
 * logged and leave the hook uninstalled.
 */
package nep.timeline.cirno.hooks.android.vpn;

import android.net.NetworkInfo;

import java.lang.reflect.Method;

import nep.timeline.cirno.entity.AppRecord;
import nep.timeline.cirno.log.Log;
import nep.timeline.cirno.log.XposedLog;
import nep.timeline.cirno.reflect.CakeHooker;
import nep.timeline.cirno.reflect.CakeReflection;
import nep.timeline.cirno.services.AppService;

/** VPN 状态 Hook: VPN 应用连上时标记 vpn, 断开或失败后清除. */
public class VpnStateHook {

    public VpnStateHook(ClassLoader classLoader) {
        try {
            Class<?> vpnClass = CakeReflection.findClassIfExists("com.android.server.connectivity.Vpn", classLoader);
            if (vpnClass == null) {
                Log.w("找不到 Vpn, VPN 状态 Hook 未安装");
                return;
            }

            Method updateState;
            try {
                updateState = vpnClass.getDeclaredMethod("updateState", NetworkInfo.DetailedState.class, String.class);
            } catch (NoSuchMethodException e) {
                Log.w("Vpn 没有找到 updateState, VPN 状态 Hook 未安装");
                return;
            }

            // The state is read from args[0] before the original runs, so the mark changes ahead
            // of the Vpn's own update.
            CakeHooker.hookBefore(updateState, param -> handle(param.getThisObject(), (NetworkInfo.DetailedState) param.getArgs()[0]));
            Log.i("VPN 状态 Hook 安装成功");
        } catch (Throwable throwable) {
            XposedLog.e("安装 VPN 状态 Hook 失败, 异常:", throwable);
            Log.e("安装 VPN 状态 Hook 失败", throwable);
        }
    }

    private static void handle(Object vpn, NetworkInfo.DetailedState state) {
        boolean running;
        if (state == NetworkInfo.DetailedState.CONNECTED) {
            running = true;
        } else if (state == NetworkInfo.DetailedState.DISCONNECTED || state == NetworkInfo.DetailedState.FAILED) {
            running = false;
        } else {
            // Connecting and the other passing states leave the mark as it is.
            return;
        }
        // The owner is still the old app when a VPN is disconnected before another one is prepared.
        int uid = CakeReflection.getIntField(vpn, "mOwnerUID");
        for (AppRecord record : AppService.getByUid(uid)) {
            record.getAppState().setVpn(running);
        }
    }
}
