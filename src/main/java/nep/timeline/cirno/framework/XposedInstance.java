/*
 * Keeps the XposedModule set by setModule in a static field and forwards calls to it. Most methods
 * read the field into a local once and return a neutral value when no module is set: false for
 * deoptimize, nothing logged, and -1 for the API version.
 */
package nep.timeline.cirno.framework;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Executable;

/**
 * Static holder for the XposedModule instance.
 */
public class XposedInstance {
    private static XposedModule module;

    public static void setModule(XposedModule instance) {
        module = instance;
    }

    public static boolean deoptimize(Executable executable) {
        // Reads the field once so a concurrent setModule cannot swap the module between the null
        // check and the call.
        XposedModule current = module;
        if (current == null) {
            return false;
        }
        return current.deoptimize(executable);
    }

    public static void log(int priority, String tag, String msg) {
        XposedModule current = module;
        if (current == null) {
            return;
        }
        current.log(priority, tag, msg);
    }

    public static void log(int priority, String tag, String msg, Throwable tr) {
        XposedModule current = module;
        if (current == null) {
            return;
        }
        current.log(priority, tag, msg, tr);
    }

    public static int getApiVersion() {
        XposedModule current = module;
        if (current == null) {
            // -1 marks that no module has been set yet.
            return -1;
        }
        return current.getApiVersion();
    }

    /**
     * Create a method hook.
     *
     * @param executable Method or constructor to hook
     * @return XposedInterface.HookBuilder, or null if executable is null
     */
    public static XposedInterface.HookBuilder hook(Executable executable) {
        if (executable == null) return null;
        return module.hook(executable);
    }
}
