/*
 * Tracks which app is the selected input method by hooking setSelectedInputMethodAndSubtypeLocked.
 * Each selection becomes an AppRecord, created if needed, and is stored in the shared
 * InputMethodData.currentInputMethodApp. Only a change of app leads to FreezerService.reconcile
 * and a log line. Repeated selections of the same app, such as subtype changes, do nothing.
 */
package nep.timeline.cirno.hooks.android.input;

import android.view.inputmethod.InputMethodInfo;

import java.lang.reflect.Method;

import nep.timeline.cirno.entity.AppRecord;
import nep.timeline.cirno.log.Log;
import nep.timeline.cirno.log.XposedLog;
import nep.timeline.cirno.reflect.CakeHooker;
import nep.timeline.cirno.reflect.CakeReflection;
import nep.timeline.cirno.services.AppService;
import nep.timeline.cirno.services.FreezerService;
import nep.timeline.cirno.utils.InputMethodData;

/** 输入法 Hook: 选中输入法时记下它的应用, 当前输入法受保护, 不会被冻结. */
public class InputMethodManagerService {

    public InputMethodManagerService(ClassLoader classLoader) {
        try {
            Class<?> immsClass = CakeReflection.findClassIfExists(
                "com.android.server.inputmethod.InputMethodManagerService", classLoader);
            if (immsClass == null) {
                Log.w("找不到 InputMethodManagerService, 输入法 Hook 未安装");
                return;
            }

            Method method;
            try {
                // setSelectedInputMethodAndSubtypeLocked(imi, subtypeId, setSubtypeOnly)
                method = immsClass.getDeclaredMethod("setSelectedInputMethodAndSubtypeLocked",
                    InputMethodInfo.class, int.class, boolean.class);
            } catch (NoSuchMethodException e) {
                Log.w("InputMethodManagerService 没有找到 setSelectedInputMethodAndSubtypeLocked, 输入法 Hook 未安装");
                return;
            }

            // The before-hook sees the chosen InputMethodInfo; no result is set, so the system
            // still applies the selection.
            CakeHooker.hookBefore(method, param -> handle((InputMethodInfo) param.getArgs()[0]));
            Log.i("输入法 Hook 安装成功");
        } catch (Throwable throwable) {
            XposedLog.e("安装输入法 Hook 失败, 异常:", throwable);
            Log.e("安装输入法 Hook 失败", throwable);
        }
    }

    private static void handle(InputMethodInfo info) {
        // A null selection leaves the recorded input method unchanged.
        if (info == null) return;
        AppRecord record = AppService.getOrCreate(info.getServiceInfo().applicationInfo);
        // Compared with AppRecord.equals, so re-selecting the same app skips the reconcile and the
        // log.
        if (record.equals(InputMethodData.currentInputMethodApp)) return;
        // The previous app is replaced in the shared field without a reconcile call of its own.
        InputMethodData.currentInputMethodApp = record;
        // Now protected: a frozen input method is thawed at once.
        FreezerService.reconcile(record);
        Log.i("当前输入法: " + record.getPackageNameWithUser());
    }
}
