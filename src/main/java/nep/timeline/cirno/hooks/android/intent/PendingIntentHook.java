/*
 * Briefly thaws an app whenever a PendingIntent it created is sent while it is frozen. The
 * constructor finds PendingIntentRecord, keeps the sendInner overload with the most parameters,
 * and hooks it before it runs. The hook wraps the record's key field in PendingIntentKey and looks
 * up the creating app in AppService. If that app is frozen, it asks FreezerService for a thaw.
 */
package nep.timeline.cirno.hooks.android.intent;

import java.lang.reflect.Method;

import nep.timeline.cirno.entity.AppRecord;
import nep.timeline.cirno.entity.PendingIntentKey;
import nep.timeline.cirno.log.Log;
import nep.timeline.cirno.log.XposedLog;
import nep.timeline.cirno.reflect.CakeHooker;
import nep.timeline.cirno.reflect.CakeReflection;
import nep.timeline.cirno.services.AppService;
import nep.timeline.cirno.services.FreezerService;

/** PendingIntent 唤醒 Hook: 已冻结应用的 PendingIntent 被发送时短暂解冻它. */
public class PendingIntentHook {
    /**
     * Thaw window for a sent PendingIntent: 15 000 ms.
     */
    private static final long PENDING_INTENT_HOLD_MS = 15_000L;

    public PendingIntentHook(ClassLoader classLoader) {
        try {
            Class<?> recordClass = CakeReflection.findClassIfExists(
                "com.android.server.am.PendingIntentRecord", classLoader);
            if (recordClass == null) {
                Log.w("找不到 PendingIntentRecord, PendingIntent 唤醒 Hook 未安装");
                return;
            }

            // send, sendWithResult and the shorter sendInner all end in the fullest sendInner.
            Method target = null;
            for (Method method : recordClass.getDeclaredMethods()) {
                if (!method.getName().equals("sendInner")) continue;
                // A larger parameter count replaces the current pick; on a tie the first overload
                // seen stays.
                if (target == null || method.getParameterCount() > target.getParameterCount()) target = method;
            }
            if (target == null) {
                Log.w("PendingIntentRecord 没有找到 sendInner, PendingIntent 唤醒 Hook 未安装");
                return;
            }

            CakeHooker.hookBefore(target, param -> {
                // The key names the package and user that created the PendingIntent.
                PendingIntentKey key = new PendingIntentKey(CakeReflection.getObjectField(param.getThisObject(), "key"));
                // The user id comes from the key, so the same package in another user maps to its
                // own record or to none.
                AppRecord record = AppService.get(key.getPackageName(), key.getUserId());
                // Unknown and running apps are left alone. sendInner runs in every case, since no
                // result is set.
                if (record != null && record.isFrozen()) {
                    FreezerService.temporaryUnfreezeIfNeed(record, "PendingIntent", PENDING_INTENT_HOLD_MS);
                }
            });
            Log.i("PendingIntent 唤醒 Hook 安装成功");
        } catch (Throwable throwable) {
            XposedLog.e("安装 PendingIntent 唤醒 Hook 失败, 异常:", throwable);
            Log.e("安装 PendingIntent 唤醒 Hook 失败", throwable);
        }
    }
}
