/*
 * Entry point that the Xposed framework constructs. The constructor hands the module to
 * XposedInstance. When system_server loads, its class loader is saved in GlobalVars and then
 * passed to AndroidHooks.start, which installs the hooks.
 */
package nep.timeline.cirno;

import androidx.annotation.NonNull;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import nep.timeline.cirno.framework.XposedInstance;
import nep.timeline.cirno.log.XposedLog;
import nep.timeline.cirno.master.AndroidHooks;

/** The module's entry, named in META-INF/xposed/java_init.list; its scope is system_server. */
public class ModuleMain extends XposedModule {

    public ModuleMain(@NonNull XposedInterface base, @NonNull ModuleLoadedParam param) {
        super(base, param);
        XposedInstance.setModule(this);
    }

    @Override
    public void onSystemServerLoaded(@NonNull SystemServerLoadedParam param) {
        // Set before the hooks start, and the same value is what AndroidHooks.start receives.
        GlobalVars.classLoader = param.getClassLoader();
        try {
            AndroidHooks.start(GlobalVars.classLoader);
            XposedLog.i("模块已在 system_server 中启动, API " + getApiVersion());
        } catch (Throwable t) {
            // Any Throwable, Errors included, is logged here and does not propagate out of
            // onSystemServerLoaded.
            XposedLog.e("模块启动失败", t);
        }
    }
}
