/*
 * Stand-in for the libxposed API (io.github.libxposed.api), which no registry serves. The real
 * host is LSPosed inside system_server and is not rebuilt: StandInHost plays its part. Only the
 * members this project calls.
 */
package io.github.libxposed.api;

import java.lang.reflect.Executable;

public interface XposedInterface {
    int getApiVersion();

    /** Starts a hook on a method or constructor; the hook is placed by HookBuilder.intercept. */
    HookBuilder hook(Executable origin);

    boolean deoptimize(Executable executable);

    void log(int priority, String tag, String msg);

    void log(int priority, String tag, String msg, Throwable tr);

    interface HookBuilder {
        HookHandle intercept(Hooker hooker);
    }

    /** Runs in place of the hooked call; chain.proceed() runs the rest of the chain and the original. */
    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface Chain {
        Executable getExecutable();

        Object getThisObject();

        /** The call's arguments; changes to the array reach the original. */
        Object[] getArgs();

        Object proceed() throws Throwable;
    }

    interface HookHandle {
        Executable getExecutable();

        void unhook();
    }
}
