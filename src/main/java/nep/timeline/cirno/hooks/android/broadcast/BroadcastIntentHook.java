/*
 * Watches broadcasts sent through ActivityManagerService and thaws the target package when the
 * intent carries a push action. The constructor picks the broadcastIntentLocked overload with the
 * most parameters and hooks it before it runs. handle scans that call's arguments for the intent.
 * It then hands the package that PushUtils finds to FreezerService, together with the push hold
 * time.
 */
package nep.timeline.cirno.hooks.android.broadcast;

import android.content.Intent;

import java.lang.reflect.Method;

import nep.timeline.cirno.log.Log;
import nep.timeline.cirno.log.XposedLog;
import nep.timeline.cirno.reflect.CakeHooker;
import nep.timeline.cirno.reflect.CakeReflection;
import nep.timeline.cirno.services.FreezerService;
import nep.timeline.cirno.utils.PushUtils;

/** 推送广播唤醒 Hook: 推送广播发往某个包时短暂解冻它, 并在推送保持期内不冻结. */
public class BroadcastIntentHook {

    public BroadcastIntentHook(ClassLoader classLoader) {
        try {
            Class<?> amsClass = CakeReflection.findClassIfExists(
                "com.android.server.am.ActivityManagerService", classLoader);
            if (amsClass == null) {
                Log.w("找不到 ActivityManagerService, 推送广播唤醒 Hook 未安装");
                return;
            }

            // Every broadcast, from apps or from system_server itself, passes the fullest
            // broadcastIntentLocked overload; the shorter ones call it.
            Method target = null;
            for (Method method : amsClass.getDeclaredMethods()) {
                if (!method.getName().equals("broadcastIntentLocked")) continue;
                // A larger parameter count replaces the current pick; on a tie the first one seen
                // stays.
                if (target == null || method.getParameterCount() > target.getParameterCount()) target = method;
            }
            if (target == null) {
                Log.w("ActivityManagerService 没有找到 broadcastIntentLocked, 推送广播唤醒 Hook 未安装");
                return;
            }

            CakeHooker.hookBefore(target, param -> handle(param.getArgs()));
            Log.i("推送广播唤醒 Hook 安装成功");
        } catch (Throwable throwable) {
            XposedLog.e("安装推送广播唤醒 Hook 失败, 异常:", throwable);
            Log.e("安装推送广播唤醒 Hook 失败", throwable);
        }
    }

    private static void handle(Object[] args) {
        for (Object arg : args) {
            // Only the first Intent argument is examined. The loop returns after it whether or not
            // it was a push, so any later Intent arguments are ignored.
            if (!(arg instanceof Intent intent)) continue;
            // Non-push actions fall straight through to the return and request no thaw.
            if (PushUtils.isPushAction(intent.getAction())) {
                // The hook runs before broadcastIntentLocked, so the thaw is requested before the
                // broadcast is queued.
                FreezerService.temporaryUnfreezeIfNeedByPackage(PushUtils.packageOf(intent), "推送广播", PushUtils.PUSH_HOLD_MS);
            }
            return;
        }
    }
}
