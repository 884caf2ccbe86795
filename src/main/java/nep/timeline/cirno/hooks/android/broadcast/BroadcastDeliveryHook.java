/*
 * Hooks the legacy broadcast queue's delivery to registered receivers so that frozen processes are
 * not woken by ordinary broadcasts. The constructor looks for deliverToRegisteredReceiverLocked in
 * the first queue class that has it, then installs a before-hook that finds the receiver's process
 * through ProcessService. A non-ordered delivery to a frozen process is marked skipped in the
 * record's delivery array and the original method does not run. An ordered one instead thaws the
 * app for a hold window, and the delivery proceeds.
 */
package nep.timeline.cirno.hooks.android.broadcast;

import java.lang.reflect.Method;

import nep.timeline.cirno.log.Log;
import nep.timeline.cirno.log.XposedLog;
import nep.timeline.cirno.reflect.CakeHooker;
import nep.timeline.cirno.reflect.CakeReflection;
import nep.timeline.cirno.services.FreezerService;
import nep.timeline.cirno.services.ProcessService;
import nep.timeline.cirno.virtuals.ProcessRecord;

/**
 * 广播投递 Hook (Android 14 及以下的旧广播队列): 发往已冻结进程的普通广播标记为跳过,
 * 有序广播会等待接收者完成, 所以短暂解冻该应用.
 */
public class BroadcastDeliveryHook {
    /**
     * Thaw window for an ordered broadcast: 15 000 ms, handed to FreezerService.
     */
    private static final long ORDERED_BROADCAST_HOLD_MS = 15_000L;

    public BroadcastDeliveryHook(ClassLoader classLoader) {
        try {
            // Android 14 names the legacy queue BroadcastQueueImpl; up to 13 it is BroadcastQueue.
            Method deliver = null;
            // The newer class name is tried first, and the loop stops at the first class that
            // declares the method.
            for (String name : new String[]{"com.android.server.am.BroadcastQueueImpl", "com.android.server.am.BroadcastQueue"}) {
                Class<?> queueClass = CakeReflection.findClassIfExists(name, classLoader);
                if (queueClass == null) continue;
                for (Method method : queueClass.getDeclaredMethods()) {
                    // If several methods share the name, the last one returned by
                    // getDeclaredMethods is kept.
                    if (method.getName().equals("deliverToRegisteredReceiverLocked")) deliver = method;
                }
                if (deliver != null) break;
            }
            if (deliver == null) {
                Log.w("旧广播队列中没有找到 deliverToRegisteredReceiverLocked, 广播投递 Hook 未安装");
                return;
            }

            // deliverToRegisteredReceiverLocked(BroadcastRecord r, BroadcastFilter filter, boolean ordered, int index)
            CakeHooker.hookBefore(deliver, param -> {
                Object[] args = param.getArgs();
                Object receiverList = CakeReflection.getObjectField(args[1], "receiverList");
                ProcessRecord process = ProcessService.getProcessRecord(CakeReflection.getObjectField(receiverList, "app"));
                // Untracked processes and running ones are delivered to normally.
                if (process == null || !process.isFrozen()) return;
                // args[2] is the ordered flag. This branch returns without setResult, so the
                // original delivery still runs after the thaw.
                if ((Boolean) args[2]) {
                    FreezerService.temporaryUnfreezeIfNeed(process.getAppRecord(), "有序广播", ORDERED_BROADCAST_HOLD_MS);
                    return;
                }
                // args[3] is this receiver's index, so only that slot is marked. For example,
                // index 2 sets delivery[2] to the DELIVERY_SKIPPED value read from the record
                // class's own static field.
                int[] delivery = (int[]) CakeReflection.getObjectField(args[0], "delivery");
                delivery[(Integer) args[3]] = CakeReflection.getStaticIntField(args[0].getClass(), "DELIVERY_SKIPPED");
                // Setting a result in a before-hook keeps the original body from running, so
                // nothing is sent to the frozen process.
                param.setResult(null);
            });
            Log.i("广播投递 Hook 安装成功");
        } catch (Throwable throwable) {
            XposedLog.e("安装广播投递 Hook 失败, 异常:", throwable);
            Log.e("安装广播投递 Hook 失败", throwable);
        }
    }
}
