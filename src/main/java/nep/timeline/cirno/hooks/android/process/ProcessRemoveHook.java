/*
 * Removes a process from ProcessService when the system drops its name from ProcessList. The hook
 * targets the three-argument removeProcessNameLocked. When no expected record is passed, it reads
 * the record stored under that name and uid in mProcessNames. Because the hook runs before the
 * original method removes the entry, that lookup still finds it.
 */
package nep.timeline.cirno.hooks.android.process;

import java.lang.reflect.Method;

import nep.timeline.cirno.log.Log;
import nep.timeline.cirno.log.XposedLog;
import nep.timeline.cirno.reflect.CakeHooker;
import nep.timeline.cirno.reflect.CakeReflection;
import nep.timeline.cirno.services.ProcessService;

/** 进程移除 Hook: 系统移除死亡进程的记录时, 同步移除它的 ProcessRecord. */
public class ProcessRemoveHook {

    public ProcessRemoveHook(ClassLoader classLoader) {
        try {
            Class<?> processListClass = CakeReflection.findClassIfExists(
                "com.android.server.am.ProcessList", classLoader);
            Class<?> processRecordClass = CakeReflection.findClassIfExists(
                "com.android.server.am.ProcessRecord", classLoader);
            if (processListClass == null || processRecordClass == null) {
                Log.w("找不到 ProcessList, 进程移除 Hook 未安装");
                return;
            }

            Method method;
            try {
                // removeProcessNameLocked(name, uid) calls this overload with expecting = null.
                method = processListClass.getDeclaredMethod("removeProcessNameLocked",
                    String.class, int.class, processRecordClass);
            } catch (NoSuchMethodException e) {
                Log.w("ProcessList 没有找到 removeProcessNameLocked, 进程移除 Hook 未安装");
                return;
            }

            CakeHooker.hookBefore(method, param -> {
                Object[] args = param.getArgs();
                // The process removed is the expected one, else the one recorded under that name.
                Object process = args[2];
                // When expecting is null, the record is fetched with mProcessNames.get(name, uid);
                // if nothing is stored under that pair, this yields null.
                if (process == null) {
                    Object processNames = CakeReflection.getObjectField(param.getThisObject(), "mProcessNames");
                    process = CakeReflection.callMethod(processNames, "get", args[0], args[1]);
                }
                // The record found is passed to ProcessService even when the lookup returned null.
                ProcessService.remove(process);
            });
            Log.i("进程移除 Hook 安装成功");
        } catch (Throwable throwable) {
            XposedLog.e("安装进程移除 Hook 失败, 异常:", throwable);
            Log.e("安装进程移除 Hook 失败", throwable);
        }
    }
}
