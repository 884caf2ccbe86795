/*
 * Tracks which apps are recording audio by hooking RecordingActivityMonitor.recorderEvent. A start
 * event stores the recorder id with the calling uid in RECORDING, and a stop event removes it
 * through stopped. update then sets the recording flag on every AppRecord of that uid to whether
 * any of the uid's recorders remain. ReleaseRecorderHook calls stopped on released recorders, so
 * both paths clear the same map.
 */
package nep.timeline.cirno.hooks.android.recorder;

import android.media.AudioManager;
import android.os.Binder;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nep.timeline.cirno.entity.AppRecord;
import nep.timeline.cirno.log.Log;
import nep.timeline.cirno.log.XposedLog;
import nep.timeline.cirno.reflect.CakeHooker;
import nep.timeline.cirno.reflect.CakeReflection;
import nep.timeline.cirno.services.AppService;

/** 录音事件 Hook: 应用开始录音时标记 recording, 它的录音全部停止后清除. */
public class RecorderEventHook {
    /**
     * Shared with ReleaseRecorderHook so both hooks load the same class.
     */
    static final String MONITOR_CLASS = "com.android.server.audio.RecordingActivityMonitor";

    /** Recorders now recording: recorder id (riid) to the uid that started it. */
    static final Map<Integer, Integer> RECORDING = new ConcurrentHashMap<>();

    public RecorderEventHook(ClassLoader classLoader) {
        try {
            Class<?> monitorClass = CakeReflection.findClassIfExists(MONITOR_CLASS, classLoader);
            if (monitorClass == null) {
                Log.w("找不到 RecordingActivityMonitor, 录音事件 Hook 未安装");
                return;
            }

            Method recorderEvent;
            try {
                // recorderEvent(riid, event), called from AudioService on the app's binder call
                recorderEvent = monitorClass.getDeclaredMethod("recorderEvent", int.class, int.class);
            } catch (NoSuchMethodException e) {
                Log.w("RecordingActivityMonitor 没有找到 recorderEvent, 录音事件 Hook 未安装");
                return;
            }

            CakeHooker.hookBefore(recorderEvent, param -> {
                Object[] args = param.getArgs();
                int riid = (Integer) args[0];
                int event = (Integer) args[1];
                if (event == AudioManager.RECORDER_STATE_STARTED) {
                    // The event carries no uid, so the binder caller's uid is taken as the
                    // recorder's owner.
                    int uid = Binder.getCallingUid();
                    // A repeated start for the same riid overwrites its uid.
                    RECORDING.put(riid, uid);
                    update(uid);
                } else if (event == AudioManager.RECORDER_STATE_STOPPED) {
                    stopped(riid);
                }
            });
            Log.i("录音事件 Hook 安装成功");
        } catch (Throwable throwable) {
            XposedLog.e("安装录音事件 Hook 失败, 异常:", throwable);
            Log.e("安装录音事件 Hook 失败", throwable);
        }
    }

    /** The recorder stopped; its app stays marked while another of its recorders records. */
    static void stopped(int riid) {
        // An unknown or already removed id returns null and changes no flag, so a stop and a
        // release can both arrive for one recorder.
        Integer uid = RECORDING.remove(riid);
        if (uid != null) update(uid);
    }

    private static void update(int uid) {
        // For example, uid 10100 with recorders 5 and 7: stopping 5 leaves 7 mapped, so the flag
        // stays true; stopping 7 makes it false.
        boolean recording = RECORDING.containsValue(uid);
        // Every AppRecord that shares the uid gets the same value.
        for (AppRecord record : AppService.getByUid(uid)) {
            record.getAppState().setRecording(recording);
        }
    }
}
