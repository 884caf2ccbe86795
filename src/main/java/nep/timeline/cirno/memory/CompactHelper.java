/*
 * Asks the system's cached-app optimizer to compact one process's memory by calling its compactApp
 * method through reflection. compact first checks that the process is live, that an optimizer
 * instance exists and that its mUseCompaction flag is on. It then resolves the compactApp overload
 * once, builds an argument for each parameter by its type, and invokes it under the activity
 * manager's mProcLock when that field can be read. The resolved Method and the once-only warning
 * flags are static and shared by every call. False means the request was skipped or threw; true
 * only means the reflective call returned.
 */
package nep.timeline.cirno.memory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import nep.timeline.cirno.log.Log;
import nep.timeline.cirno.reflect.CakeReflection;
import nep.timeline.cirno.services.ActivityManagerService;
import nep.timeline.cirno.services.CachedAppOptimizer;
import nep.timeline.cirno.virtuals.ProcessRecord;

/**
 * 调用系统自带的内存压缩, 实现 L2 压缩档。
 */
public class CompactHelper {
    /** ProcessRecord 全类名, 用于在 compactApp 签名里定位目标重载。 */
    private static final String PROCESS_RECORD_CLASS = "com.android.server.am.ProcessRecord";

    /** 缓存的 Method 反射对象, 一旦成功定位就长期复用。 */
    private static Method compactMethod;
    /** 标记是否已尝试解析, 避免反复遍历。 */
    private static boolean methodResolved;
    /**
     * Set by the first "unsupported" warning; after that every later unsupported reason, whatever
     * its text, is dropped.
     */
    private static boolean unsupportedLogged;
    /**
     * Keeps the mUseCompaction=false warning to a single log line across calls.
     */
    private static boolean disabledLogged;

    private CompactHelper() {
    }

    /**
     * 对指定进程执行一次内存压缩。
     *
     * @param proc 目标进程
     * @return 是否成功发出了 compact 请求 (不代表内核真的回收完成, 仅代表调用成功)
     */
    public static boolean compact(ProcessRecord proc) {
        // Null or dead processes are refused before any reflection work is done.
        if (proc == null || proc.isDeathProcess()) {
            return false;
        }
        Object optimizer = CachedAppOptimizer.getInstance();
        if (optimizer == null) {
            logUnsupported("CachedAppOptimizer 实例尚未就绪");
            return false;
        }
        if (!isCompactionEnabled(optimizer)) {
            if (!disabledLogged) {
                disabledLogged = true;
                Log.w("系统未启用内存压缩 (mUseCompaction=false), 跳过 L2");
            }
            return false;
        }
        // The lookup runs once, so if it failed, every later call gets null here again and returns
        // false without scanning the class a second time.
        Method method = getCompactMethod(optimizer.getClass());
        if (method == null) {
            logUnsupported("找不到 compactApp 方法");
            return false;
        }
        int source = getCompactSource(optimizer.getClass());
        Object procInstance = proc.getInstance();
        try {
            // When mProcLock cannot be read, the call is still made, just without holding the
            // lock.
            Object lock = getProcLock();
            if (lock != null) {
                synchronized (lock) {
                    invokeCompact(method, optimizer, procInstance, source);
                }
            } else {
                invokeCompact(method, optimizer, procInstance, source);
            }
            // Reaching here only means compactApp returned without throwing.
            return true;
        } catch (Throwable t) {
            // Any failure, including an exception thrown inside compactApp and unwrapped by
            // invokeCompact, is logged at debug level and reported as false.
            Log.d("内存压缩 " + proc.getProcessName() + " 失败: " + t);
            return false;
        }
    }

    /**
     * 检查系统是否启用了压缩功能 (mUseCompaction)。
     * 读取失败则放行, 返回 true。
     */
    private static boolean isCompactionEnabled(Object optimizer) {
        try {
            return CakeReflection.getBooleanField(optimizer, "mUseCompaction");
        } catch (Throwable ignore) {
            // If the flag can't be read, compaction is assumed enabled and the invocation itself
            // decides the outcome.
            return true;
        }
    }

    /**
     * 解析并缓存 compactApp 的目标重载。
     * 查找条件: 方法名为 compactApp, 至少两个参数, 第一个参数是 ProcessRecord 类。
     * 解析后设置 accessible = true 以绕过 private 修饰符。
     */
    private static Method getCompactMethod(Class<?> optimizerClass) {
        if (methodResolved) {
            return compactMethod;
        }
        // Marked resolved before the scan, so a class with no matching overload is cached as null
        // for the life of the process.
        methodResolved = true;
        for (Method m : optimizerClass.getDeclaredMethods()) {
            if (!m.getName().equals("compactApp")) continue;
            Class<?>[] parameters = m.getParameterTypes();
            if (parameters.length < 2) continue;
            if (!PROCESS_RECORD_CLASS.equals(parameters[0].getName())) continue;
            try {
                // An overload that can't be made accessible is skipped and the next candidate is
                // tried.
                m.setAccessible(true);
            } catch (Throwable ignore) {
                continue;
            }
            compactMethod = m;
            Log.i("已解析内存压缩接口: " + m);
            // The first match in getDeclaredMethods order wins, and the reflection API does not
            // specify that order.
            break;
        }
        return compactMethod;
    }

    /**
     * 通过反射调用 compactApp。
     * 参数按类型自动填充默认值:
     * - 第一个参数: ProcessRecord 实例
     * - boolean: true
     * - int: 传入的 source
     * - enum: 按名称优先级选择常量
     * - long/float/double: 0
     * - 其他对象类型: null
     */
    private static void invokeCompact(Method method, Object optimizer, Object procInstance, int source)
            throws Throwable {
        Class<?>[] parameters = method.getParameterTypes();
        Object[] args = new Object[parameters.length];
        // Index 0 always exists, because getCompactMethod only accepts overloads with two or more
        // parameters and ProcessRecord first.
        args[0] = procInstance;
        for (int i = 1; i < parameters.length; i++) {
            Class<?> type = parameters[i];
            if (type == boolean.class) {
                args[i] = true;
            } else if (type == int.class) {
                args[i] = source;
            } else if (type.isEnum()) {
                args[i] = pickEnumConstant(type);
            } else if (type == long.class) {
                args[i] = 0L;
            } else if (type == float.class) {
                args[i] = 0f;
            } else if (type == double.class) {
                args[i] = 0d;
            } else {
                args[i] = null;
            }
        }
        try {
            method.invoke(optimizer, args);
        } catch (InvocationTargetException e) {
            // 解开 InvocationTargetException 的包装, 把内层异常抛出去
            throw e.getCause() != null ? e.getCause() : e;
        }
    }

    /**
     * 按名称优先级选择 enum 常量。
     * 优先级: 含 "Profile" → FULL/ANON/NORMAL;
     *         含 "Source" → APP/SYSTEM/MEMORY_PRESSURE;
     *         都没有匹配 → 返回第一个常量。
     */
    private static Object pickEnumConstant(Class<?> type) {
        Object[] constants = type.getEnumConstants();
        if (constants == null || constants.length == 0) {
            return null;
        }
        String name = type.getSimpleName();
        String[] priority;
        if (name.contains("Profile")) {
            priority = new String[]{"FULL", "ANON", "NORMAL"};
        } else if (name.contains("Source")) {
            priority = new String[]{"APP", "SYSTEM", "MEMORY_PRESSURE"};
        } else {
            priority = new String[0];
        }
        // Priority names are tried in order and matched by substring, so for a type named
        // CompactProfile with constants SOME and ANON_ONLY, FULL matches nothing and ANON matches
        // ANON_ONLY.
        for (String target : priority) {
            for (Object c : constants) {
                if (c instanceof Enum && ((Enum<?>) c).name().contains(target)) {
                    return c;
                }
            }
        }
        // Types matching neither name pattern, or with no priority hit, fall back to the first
        // declared constant.
        return constants[0];
    }

    /**
     * 通过反射读取 CachedAppOptimizer 上的 COMPACT_SOURCE_* 常量, 按优先级回退。
     * 如果都不可读, 默认返回 2。
     */
    private static int getCompactSource(Class<?> optimizerClass) {
        String[] sources = {
                "COMPACT_SOURCE_MEMORY_PRESSURE",
                "COMPACT_SOURCE_APP_BACKGROUND",
                "COMPACT_SOURCE_SYSTEM",
                "COMPACT_SOURCE_UNKNOWN"
        };
        // The first field in list order that can be read wins, so COMPACT_SOURCE_MEMORY_PRESSURE
        // is used whenever it exists.
        for (String name : sources) {
            try {
                return CakeReflection.getStaticIntField(optimizerClass, name);
            } catch (Throwable ignore) {
                // 跳到下一个
            }
        }
        // Reached only when none of the four fields can be read.
        return 2;
    }

    /**
     * 获取 ActivityManagerService 的 mProcLock 对象。
     * 压缩调用在该锁内执行。
     */
    private static Object getProcLock() {
        try {
            Object ams = ActivityManagerService.instance;
            // Without an activity manager instance there is no lock, and compact then calls
            // compactApp unlocked.
            if (ams == null) return null;
            return CakeReflection.getObjectField(ams, "mProcLock");
        } catch (Throwable ignore) {
        }
        return null;
    }

    private static void logUnsupported(String reason) {
        if (unsupportedLogged) {
            return;
        }
        unsupportedLogged = true;
        Log.w("内存压缩不可用, 已跳过 L2: " + reason);
    }
}
