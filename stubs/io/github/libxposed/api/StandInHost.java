/*
 * Stand-in for the Xposed host (LSPosed in system_server), which cannot run here. It creates the
 * module entry named in META-INF/xposed/java_init.list, tells it that system_server loaded with a
 * given class loader, and keeps the hooks the module places. The JVM cannot patch a method in
 * place, so a hooked call is made through invoke(), which runs the hookers and then the original.
 */
package io.github.libxposed.api;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the hooks placed through hook() in a map keyed by method or constructor, and runs them
 * only for calls made through invoke(). invoke() copies the current list and builds a chain in
 * which each proceed() passes to the next hooker in order of placement, and the last one calls the
 * original by reflection.
 */
public class StandInHost implements XposedInterface {
    public static final int API_VERSION = 101;
    private static final String[] LEVELS = {"?", "?", "V", "D", "I", "W", "E", "A"};

    private final Map<Executable, List<Hooker>> hooks = new ConcurrentHashMap<>();
    public final List<String> logs = new CopyOnWriteArrayList<>();

    /** Creates the module's entry class as the host does, from META-INF/xposed/java_init.list. */
    public XposedModule loadModule(ClassLoader moduleLoader) throws Exception {
        String entry;
        try (InputStream in = moduleLoader.getResourceAsStream("META-INF/xposed/java_init.list")) {
            if (in == null) throw new IllegalStateException("META-INF/xposed/java_init.list not found");
            entry = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).readLine().trim();
        }
        XposedModule.ModuleLoadedParam param = new XposedModule.ModuleLoadedParam() {
            @Override
            public boolean isSystemServer() {
                return true;
            }

            @Override
            public String getProcessName() {
                return "system_server";
            }
        };
        return (XposedModule) moduleLoader.loadClass(entry)
                .getConstructor(XposedInterface.class, XposedModule.ModuleLoadedParam.class)
                .newInstance(this, param);
    }

    public void systemServerLoaded(XposedModule module, ClassLoader systemServerLoader) {
        module.onSystemServerLoaded(() -> systemServerLoader);
    }

    public boolean isHooked(Executable executable) {
        List<Hooker> list = hooks.get(executable);
        return list != null && !list.isEmpty();
    }

    /** Makes a call to a hooked (or plain) method or constructor as the hooked process would. */
    public Object invoke(Executable executable, Object thisObject, Object... args) throws Throwable {
        List<Hooker> list = hooks.getOrDefault(executable, List.of());
        return new StandInChain(executable, thisObject, args, new ArrayList<>(list), 0).proceed();
    }

    @Override
    public int getApiVersion() {
        return API_VERSION;
    }

    @Override
    public HookBuilder hook(Executable origin) {
        return hooker -> {
            hooks.computeIfAbsent(origin, k -> new CopyOnWriteArrayList<>()).add(hooker);
            return new HookHandle() {
                @Override
                public Executable getExecutable() {
                    return origin;
                }

                @Override
                public void unhook() {
                    List<Hooker> list = hooks.get(origin);
                    if (list != null) list.remove(hooker);
                }
            };
        };
    }

    @Override
    public boolean deoptimize(Executable executable) {
        return executable != null;
    }

    @Override
    public void log(int priority, String tag, String msg) {
        String line = LEVELS[Math.max(0, Math.min(priority, 7))] + "/" + tag + ": " + msg;
        logs.add(line);
        System.out.println(line);
    }

    @Override
    public void log(int priority, String tag, String msg, Throwable tr) {
        log(priority, tag, msg + (tr == null ? "" : " " + tr));
    }

    private static final class StandInChain implements Chain {
        private final Executable executable;
        private final Object thisObject;
        private final Object[] args;
        private final List<Hooker> hookers;
        private final int index;

        StandInChain(Executable executable, Object thisObject, Object[] args, List<Hooker> hookers, int index) {
            this.executable = executable;
            this.thisObject = thisObject;
            this.args = args;
            this.hookers = hookers;
            this.index = index;
        }

        @Override
        public Executable getExecutable() {
            return executable;
        }

        @Override
        public Object getThisObject() {
            return thisObject;
        }

        @Override
        public Object[] getArgs() {
            return args;
        }

        @Override
        public Object proceed() throws Throwable {
            if (index < hookers.size()) {
                return hookers.get(index).intercept(new StandInChain(executable, thisObject, args, hookers, index + 1));
            }
            try {
                executable.setAccessible(true);
                if (executable instanceof Method) return ((Method) executable).invoke(thisObject, args);
                return ((Constructor<?>) executable).newInstance(args);
            } catch (InvocationTargetException e) {
                // The original's own exception is rethrown instead of the reflection wrapper, so
                // hookers and callers see what a direct call would throw.
                throw e.getCause();
            }
        }
    }
}
