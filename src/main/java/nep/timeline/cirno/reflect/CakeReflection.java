/*
 * Gives reflective, accessibility-forced access to fields and methods of classes found by name at
 * runtime. findField walks a class and its superclasses and keeps each hit in a concurrent map
 * keyed by the starting class and the field name; the typed getters all resolve through it.
 * callMethod instead searches on every call with findMethod and accepts, matching by name and the
 * runtime types of the arguments, then unwraps exceptions from the invoked method.
 */
package nep.timeline.cirno.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reflection on system_server's objects, in the manner of XposedHelpers: fields and methods are
 * looked up through the class and its superclasses, made accessible and cached. A missing field
 * or method throws NoSuchFieldError / NoSuchMethodError.
 */
public class CakeReflection {
    /**
     * The key is the class the lookup started from plus the name, so a field of superclass B read
     * through subclass A is stored as "A#field".
     */
    private static final Map<String, Field> FIELDS = new ConcurrentHashMap<>();

    public static Class<?> findClassIfExists(String className, ClassLoader classLoader) {
        try {
            // initialize is false, so static initializers do not run; LinkageError covers classes
            // that exist but fail to load, and these also return null.
            return Class.forName(className, false, classLoader);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    public static Field findField(Class<?> clazz, String fieldName) {
        String key = clazz.getName() + "#" + fieldName;
        Field cached = FIELDS.get(key);
        if (cached != null) return cached;
        // The nearest declaring class wins, so a subclass field hides a superclass field of the
        // same name.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                FIELDS.put(key, field);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldError(clazz.getName() + "#" + fieldName);
    }

    public static Object getObjectField(Object obj, String fieldName) {
        try {
            return findField(obj.getClass(), fieldName).get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    public static int getIntField(Object obj, String fieldName) {
        try {
            // Field.getInt widens byte, short and char fields; a long or reference field throws
            // IllegalArgumentException.
            return findField(obj.getClass(), fieldName).getInt(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    public static boolean getBooleanField(Object obj, String fieldName) {
        try {
            return findField(obj.getClass(), fieldName).getBoolean(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    public static int getStaticIntField(Class<?> clazz, String fieldName) {
        try {
            // Passing null as the target works only for static fields.
            return findField(clazz, fieldName).getInt(null);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    /**
     * Calls the first method of that name, in the class or a superclass, whose parameters accept
     * the arguments (boxed values match primitive parameters). Exceptions of the method itself are
     * rethrown unwrapped.
     */
    public static Object callMethod(Object obj, String methodName, Object... args) {
        Method method = findMethod(obj.getClass(), methodName, args);
        try {
            return method.invoke(obj, args);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            // Checked exceptions cannot be rethrown from here, so they are wrapped in a
            // RuntimeException.
            throw new RuntimeException(cause);
        }
    }

    private static Method findMethod(Class<?> clazz, String methodName, Object[] args) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            // getDeclaredMethods has no defined order, so when several overloads in one class all
            // accept the arguments, which one is picked is not fixed.
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(methodName) && accepts(method.getParameterTypes(), args)) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        throw new NoSuchMethodError(clazz.getName() + "#" + methodName);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        // Arity must match exactly, so a varargs method needs its array passed as a single
        // argument.
        if (types.length != args.length) return false;
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i];
            Object arg = args[i];
            if (arg == null) {
                if (type.isPrimitive()) return false;
                continue;
            }
            // Boxing lets an Integer argument match an int parameter, but there is no widening:
            // callMethod(o, "f", 5) matches f(int), f(Integer) or f(Object), never f(long).
            if (type.isPrimitive()) type = box(type);
            if (!type.isInstance(arg)) return false;
        }
        return true;
    }

    private static Class<?> box(Class<?> type) {
        if (type == int.class) return Integer.class;
        if (type == boolean.class) return Boolean.class;
        if (type == long.class) return Long.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == byte.class) return Byte.class;
        if (type == short.class) return Short.class;
        // char is the only primitive left, since a parameter type is never void.
        return Character.class;
    }
}
