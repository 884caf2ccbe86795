/*
 * Keeps the module's process table in step with the system by hooking
 * ProcessList.addProcessNameLocked. handle reads the new record's ApplicationInfo and finds or
 * creates the AppRecord for that package and user through AppService. It then registers the
 * process under that record with ProcessService. ProcessRemoveHook removes the entry when the
 * system drops the name.
 */
package nep.timeline.cirno.hooks.android.process;

import android.content.pm.ApplicationInfo;

import java.lang.reflect.Method;

import nep.timeline.cirno.entity.AppRecord;
import nep.timeline.cirno.log.Log;
import nep.timeline.cirno.log.XposedLog;
import nep.timeline.cirno.reflect.CakeHooker;
import nep.timeline.cirno.reflect.CakeReflection;
import nep.timeline.cirno.services.AppService;
import nep.timeline.cirno.services.ProcessService;

/** 进程创建 Hook: 新的 ProcessRecord 登记到它的应用 (按包名与用户) 之下. */
public class ProcessAddHook {

    public ProcessAddHook(ClassLoader classLoader) {
        try {
            Class<?> processListClass = CakeReflection.findClassIfExists(
                "com.android.server.am.ProcessList", classLoader);
            Class<?> processRecordClass = CakeReflection.findClassIfExists(
                "com.android.server.am.ProcessRecord", classLoader);
            // Both classes are needed to build the exact parameter list for getDeclaredMethod.
            if (processListClass == null || processRecordClass == null) {
                Log.w("找不到 ProcessList, 进程创建 Hook 未安装");
                return;
            }

            Method method;
            try {
                // newProcessRecordLocked hands every new ProcessRecord to addProcessNameLocked.
                method = processListClass.getDeclaredMethod("addProcessNameLocked", processRecordClass);
            } catch (NoSuchMethodException e) {
                Log.w("ProcessList 没有找到 addProcessNameLocked, 进程创建 Hook 未安装");
                return;
            }

            // args[0] is the ProcessRecord being added; the original method still runs afterwards.
            CakeHooker.hookBefore(method, param -> handle(param.getArgs()[0]));
            Log.i("进程创建 Hook 安装成功");
        } catch (Throwable throwable) {
            XposedLog.e("安装进程创建 Hook 失败, 异常:", throwable);
            Log.e("安装进程创建 Hook 失败", throwable);
        }
    }

    private static void handle(Object process) {
        ApplicationInfo info = (ApplicationInfo) CakeReflection.getObjectField(process, "info");
        // getOrCreate means the first process of an app also creates its AppRecord.
        AppRecord appRecord = AppService.getOrCreate(info);
        ProcessService.add(process, appRecord);
    }
}
