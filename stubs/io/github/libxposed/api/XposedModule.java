/*
 * Stand-in for the libxposed API's module base class, which no registry serves. The host creates
 * the entry class named in META-INF/xposed/java_init.list with its XposedInterface and tells it
 * when system_server has loaded. Calls are passed on to the host.
 */
package io.github.libxposed.api;

import java.lang.reflect.Executable;

public abstract class XposedModule implements XposedInterface {
    private final XposedInterface base;

    public XposedModule(XposedInterface base, ModuleLoadedParam param) {
        this.base = base;
    }

    public void onSystemServerLoaded(SystemServerLoadedParam param) {
    }

    @Override
    public int getApiVersion() {
        return base.getApiVersion();
    }

    @Override
    public HookBuilder hook(Executable origin) {
        return base.hook(origin);
    }

    @Override
    public boolean deoptimize(Executable executable) {
        return base.deoptimize(executable);
    }

    @Override
    public void log(int priority, String tag, String msg) {
        base.log(priority, tag, msg);
    }

    @Override
    public void log(int priority, String tag, String msg, Throwable tr) {
        base.log(priority, tag, msg, tr);
    }

    public interface ModuleLoadedParam {
        boolean isSystemServer();

        String getProcessName();
    }

    public interface SystemServerLoadedParam {
        ClassLoader getClassLoader();
    }
}
