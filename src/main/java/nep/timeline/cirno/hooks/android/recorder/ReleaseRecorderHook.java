/*
 * Drops a recorder from RecorderEventHook's tracking when RecordingActivityMonitor.releaseRecorder
 * runs, using the same stopped path as a stop event. This covers recorders released without a stop
 * event, so an app's recording flag still clears once its last recorder is gone.
 */
package nep.timeline.cirno.hooks.android.recorder;

import java.lang.reflect.Method;

import nep.timeline.cirno.log.Log;
import nep.timeline.cirno.log.XposedLog;
import nep.timeline.cirno.reflect.CakeHooker;
import nep.timeline.cirno.reflect.CakeReflection;

/** 录音器释放 Hook: 释放 (或随应用死亡释放) 的录音器不再算作录音中. */
public class ReleaseRecorderHook {

    public ReleaseRecorderHook(ClassLoader classLoader) {
        try {
            Class<?> monitorClass = CakeReflection.findClassIfExists(RecorderEventHook.MONITOR_CLASS, classLoader);
            if (monitorClass == null) {
                Log.w("找不到 RecordingActivityMonitor, 录音器释放 Hook 未安装");
                return;
            }

            Method releaseRecorder;
            try {
                releaseRecorder = monitorClass.getDeclaredMethod("releaseRecorder", int.class);
            } catch (NoSuchMethodException e) {
                Log.w("RecordingActivityMonitor 没有找到 releaseRecorder, 录音器释放 Hook 未安装");
                return;
            }

            // The argument is the recorder id; an id that was never started or is already removed
            // changes nothing.
            CakeHooker.hookBefore(releaseRecorder, param -> RecorderEventHook.stopped((Integer) param.getArgs()[0]));
            Log.i("录音器释放 Hook 安装成功");
        } catch (Throwable throwable) {
            XposedLog.e("安装录音器释放 Hook 失败, 异常:", throwable);
            Log.e("安装录音器释放 Hook 失败", throwable);
        }
    }
}
