/*
 * Keeps wake locks of frozen apps disabled by hooking
 * PowerManagerService$WakeLock.setDisabled(boolean). A call that would enable a lock reads the
 * lock's mOwnerUid. If any AppRecord for that uid is frozen, the argument is rewritten to true, so
 * the original disables the lock instead. Calls that already disable pass through unchanged.
 */
package nep.timeline.cirno.hooks.android.wakelock;

import java.lang.reflect.Method;

import nep.timeline.cirno.entity.AppRecord;
import nep.timeline.cirno.log.Log;
import nep.timeline.cirno.log.XposedLog;
import nep.timeline.cirno.reflect.CakeHooker;
import nep.timeline.cirno.reflect.CakeReflection;
import nep.timeline.cirno.services.AppService;

/** 唤醒锁 Hook: 已冻结应用持有的唤醒锁保持禁用, 不再阻止系统休眠. */
public class WakeLockHook {

    public WakeLockHook(ClassLoader classLoader) {
        try {
            Class<?> wakeLockClass = CakeReflection.findClassIfExists(
                "com.android.server.power.PowerManagerService$WakeLock", classLoader);
            if (wakeLockClass == null) {
                Log.w("找不到 PowerManagerService$WakeLock, 唤醒锁 Hook 未安装");
                return;
            }

            Method setDisabled;
            try {
                // PowerManagerService decides each wake lock's disabled state through setDisabled.
                setDisabled = wakeLockClass.getDeclaredMethod("setDisabled", boolean.class);
            } catch (NoSuchMethodException e) {
                Log.w("WakeLock 没有找到 setDisabled, 唤醒锁 Hook 未安装");
                return;
            }

            CakeHooker.hookBefore(setDisabled, param -> {
                Object[] args = param.getArgs();
                // This unboxes args[0]; a request to disable needs no check.
                if ((Boolean) args[0]) return;
                int ownerUid = CakeReflection.getIntField(param.getThisObject(), "mOwnerUid");
                for (AppRecord record : AppService.getByUid(ownerUid)) {
                    if (record.isFrozen()) {
                        // Writing into the args array changes what the original receives. The loop
                        // stops at the first frozen record, and an empty record list leaves the
                        // lock enabled.
                        args[0] = true;
                        return;
                    }
                }
            });
            Log.i("唤醒锁 Hook 安装成功");
        } catch (Throwable throwable) {
            XposedLog.e("安装唤醒锁 Hook 失败, 异常:", throwable);
            Log.e("安装唤醒锁 Hook 失败", throwable);
        }
    }
}
