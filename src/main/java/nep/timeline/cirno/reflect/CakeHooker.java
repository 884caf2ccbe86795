package nep.timeline.cirno.reflect;

import java.lang.reflect.Method;

import io.github.libxposed.api.XposedInterface;
import nep.timeline.cirno.framework.XposedInstance;
import nep.timeline.cirno.log.Log;

/**
 * Hooks through the Xposed host (XposedInstance.hook). A before-callback sees the call's
 * arguments and this object; setting a result skips the original method and returns that result.
 */
public class CakeHooker {

    public interface BeforeCallback {
        void before(HookParam param) throws Throwable;
    }

    public static final class HookParam {
        private final XposedInterface.Chain chain;
        private Object result;
        private boolean returnEarly;

        HookParam(XposedInterface.Chain chain) {
            this.chain = chain;
        }

        /** The call's arguments; changes to the array reach the original. */
        public Object[] getArgs() {
            return chain.getArgs();
        }

        /** The object the method is called on, null for a static method. */
        public Object getThisObject() {
            return chain.getThisObject();
        }

        public Method getMethod() {
            return (Method) chain.getExecutable();
        }

        /** Skips the original method; the call returns this result. */
        public void setResult(Object result) {
            this.result = result;
            this.returnEarly = true;
        }
    }

    /**
     * Null when the host gave no hook. A callback that throws is logged and the original runs, so
     * nothing reaches the hooked call.
     */
    public static XposedInterface.HookHandle hookBefore(Method method, BeforeCallback callback) {
        XposedInterface.HookBuilder builder = XposedInstance.hook(method);
        if (builder == null) return null;
        return builder.intercept(chain -> {
            HookParam param = new HookParam(chain);
            try {
                callback.before(param);
            } catch (Throwable t) {
                Log.e("Hook 回调异常: " + method.getDeclaringClass().getSimpleName() + "." + method.getName(), t);
            }
            if (param.returnEarly) return param.result;
            return chain.proceed();
        });
    }
}
