/*
 * Tracks which apps have a resumed activity by hooking
 * ActivityManagerService.updateActivityUsageStats. Each event is mapped to an AppRecord. A resume
 * adds the activity's key to that app's set in ACTIVITIES, marks the app visible and thaws it. A
 * stop or destroy removes the key, and once the set empties the app is marked invisible and a
 * freeze is scheduled after FREEZE_DELAY_MS.
 */
package nep.timeline.cirno.hooks.android.activity;

import android.app.usage.UsageEvents;
import android.content.ComponentName;
import android.os.IBinder;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import nep.timeline.cirno.entity.AppRecord;
import nep.timeline.cirno.log.Log;
import nep.timeline.cirno.log.XposedLog;
import nep.timeline.cirno.reflect.CakeHooker;
import nep.timeline.cirno.reflect.CakeReflection;
import nep.timeline.cirno.services.AppService;
import nep.timeline.cirno.services.FreezerService;
import nep.timeline.cirno.threads.FreezerHandler;

/**
 * 前台状态 Hook: Activity 的使用事件决定应用是否可见. 回到前台时解冻, 最后一个 Activity 停止后
 * 延迟冻结.
 */
public class ActivityStatsHook {
    /** Delay between leaving the foreground and the freeze: 3 000 ms. */
    private static final long FREEZE_DELAY_MS = 3_000L;

    /** Resumed, not yet stopped activities of each app (their tokens). */
    static final Map<AppRecord, Set<Object>> ACTIVITIES = new ConcurrentHashMap<>();

    public ActivityStatsHook(ClassLoader classLoader) {
        try {
            Class<?> amsClass = CakeReflection.findClassIfExists(
                "com.android.server.am.ActivityManagerService", classLoader);
            if (amsClass == null) {
                Log.w("找不到 ActivityManagerService, 前台状态 Hook 未安装");
                return;
            }

            // updateActivityUsageStats(activity, userId, event, appToken, ...): Android 15 adds
            // taskRoot and activityId after the token.
            Method method = null;
            // Matched by name and parameter shape, not an exact signature. The four-parameter form
            // and longer forms with trailing extras both qualify, and the first match wins.
            for (Method m : amsClass.getDeclaredMethods()) {
                Class<?>[] types = m.getParameterTypes();
                if (m.getName().equals("updateActivityUsageStats") && types.length >= 4
                        && types[0] == ComponentName.class && types[3] == IBinder.class) {
                    method = m;
                    break;
                }
            }
            if (method == null) {
                Log.w("ActivityManagerService 没有找到 updateActivityUsageStats, 前台状态 Hook 未安装");
                return;
            }

            CakeHooker.hookBefore(method, param -> {
                Object[] args = param.getArgs();
                // The arguments read are component, userId, event type and token. Any trailing
                // arguments are ignored.
                handle((ComponentName) args[0], (Integer) args[1], (Integer) args[2], args[3]);
            });
            Log.i("前台状态 Hook 安装成功");
        } catch (Throwable throwable) {
            XposedLog.e("安装前台状态 Hook 失败, 异常:", throwable);
            Log.e("安装前台状态 Hook 失败", throwable);
        }
    }

    private static void handle(ComponentName activity, int userId, int event, Object token) {
        AppRecord record = AppService.get(activity.getPackageName(), userId);
        if (record == null) return;
        // A null token falls back to the ComponentName. Removal works only if a stop arrives with
        // the same key that the resume added.
        Object key = token != null ? token : activity;
        Set<Object> resumed = ACTIVITIES.computeIfAbsent(record, k -> ConcurrentHashMap.newKeySet());

        if (event == UsageEvents.Event.ACTIVITY_RESUMED) {
            resumed.add(key);
            record.getAppState().setVisible(true);
            FreezerService.thaw(record);
        } else if (event == UsageEvents.Event.ACTIVITY_STOPPED || event == UsageEvents.Event.ACTIVITY_DESTROYED) {
            // A paused activity may still be seen; only stopping takes it off the screen.
            if (!resumed.remove(key) || !resumed.isEmpty()) return;
            // Reached only when the key was tracked and was the last one. Example: with A and B
            // resumed, stopping A leaves {B} and returns, and stopping B empties the set. A stop
            // for a key never added, such as one resumed before the hook existed, changes nothing.
            record.getAppState().setVisible(false);
            // The freeze waits 3 000 ms. A resume in that window sets visible again and calls
            // thaw.
            FreezerHandler.sendFreezeMessage(record, FREEZE_DELAY_MS);
        }
    }
}
