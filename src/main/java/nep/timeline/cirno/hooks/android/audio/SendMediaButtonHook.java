/*
 * Briefly thaws a frozen app when a media button is sent to one of its media sessions. Every
 * sendMediaButton overload on MediaSessionRecord is hooked. Before the original runs, the
 * session's mPackageName and mUserId select the AppRecord. If that app is frozen,
 * FreezerService.temporaryUnfreezeIfNeed is asked to hold it for MEDIA_BUTTON_HOLD_MS.
 */
package nep.timeline.cirno.hooks.android.audio;

import java.lang.reflect.Method;

import nep.timeline.cirno.entity.AppRecord;
import nep.timeline.cirno.log.Log;
import nep.timeline.cirno.log.XposedLog;
import nep.timeline.cirno.reflect.CakeHooker;
import nep.timeline.cirno.reflect.CakeReflection;
import nep.timeline.cirno.services.AppService;
import nep.timeline.cirno.services.FreezerService;

/** 媒体按键 Hook: 媒体按键发给已冻结应用的媒体会话时短暂解冻它. */
public class SendMediaButtonHook {
    /**
     * 15 000 ms, longer than the 10 000 ms that the binder wake-up hooks use.
     */
    private static final long MEDIA_BUTTON_HOLD_MS = 15_000L;

    public SendMediaButtonHook(ClassLoader classLoader) {
        try {
            Class<?> sessionClass = CakeReflection.findClassIfExists(
                "com.android.server.media.MediaSessionRecord", classLoader);
            if (sessionClass == null) {
                Log.w("找不到 MediaSessionRecord, 媒体按键 Hook 未安装");
                return;
            }

            int hooked = 0;
            for (Method method : sessionClass.getDeclaredMethods()) {
                if (!method.getName().equals("sendMediaButton")) continue;
                // The callback sets no result, so the original still runs and delivers the key.
                CakeHooker.hookBefore(method, param -> handle(param.getThisObject()));
                hooked++;
            }

            if (hooked == 0) {
                Log.w("MediaSessionRecord 没有找到 sendMediaButton, 媒体按键 Hook 未安装");
                return;
            }
            Log.i("媒体按键 Hook 安装成功: " + hooked + " 个方法");
        } catch (Throwable throwable) {
            XposedLog.e("安装媒体按键 Hook 失败, 异常:", throwable);
            Log.e("安装媒体按键 Hook 失败", throwable);
        }
    }

    private static void handle(Object session) {
        // The session's owner receives the key, not the caller named in the arguments.
        String packageName = (String) CakeReflection.getObjectField(session, "mPackageName");
        AppRecord record = AppService.get(packageName, CakeReflection.getIntField(session, "mUserId"));
        // A package and user without a record, or an app that is not frozen, leaves the call
        // untouched.
        if (record != null && record.isFrozen()) {
            FreezerService.temporaryUnfreezeIfNeed(record, "媒体按键", MEDIA_BUTTON_HOLD_MS);
        }
    }
}
