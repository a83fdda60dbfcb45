package com.ironsource.adqualitysdk.sdk.dispatch;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates dynamic proxy objects that intercept method calls on an arbitrary
 * interface and report them to a {@link ProxyCallback}.
 */
public final class ProxyUtils {

    /**
     * Callback invoked for every method call intercepted by a proxy.
     */
    public interface ProxyCallback {

        /**
         * Called when a method is invoked on the proxy.
         *
         * @param proxy  the proxy instance
         * @param method the invoked {@link Method}
         * @param args   the method arguments, or {@code null}
         */
        void onInvoke(Object proxy, Method method, Object[] args);
    }

    /**
     * Creates a dynamic proxy implementing {@code type} and {@link
     * ProxyInterface}, reporting calls to {@code callback} and forwarding
     * them to {@code target}.
     *
     * @param type     the interface the proxy must implement
     * @param target   the real object to delegate to (may be {@code null})
     * @param callback the callback that observes method calls
     * @return the proxy instance
     */
    public static Object newProxy(Class<?> type, Object target, ProxyCallback callback) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Class<?>[] ifaces = {type, ProxyInterface.class};
        return Proxy.newProxyInstance(loader, ifaces, new CallbackInvocationHandler(target, callback));
    }

    /**
     * Returns {@code true} if {@code object} is a proxy implementing
     * {@link ProxyInterface}.
     *
     * @param object the object to inspect
     * @return {@code true} if {@code object} is a known proxy
     */
    public static boolean isProxy(Object object) {
        return object != null
                && Proxy.isProxyClass(object.getClass())
                && object instanceof ProxyInterface;
    }

    /**
     * {@link InvocationHandler} that reports calls to a callback and then
     * forwards them to the target. One specially named method returns the
     * target itself instead.
     */
    static final class CallbackInvocationHandler implements InvocationHandler {

        private static long seed = 4773046758185547850L;

        private ProxyCallback callback;
        private Object target;

        CallbackInvocationHandler(Object target, ProxyCallback callback) {
            this.target = target;
            this.callback = callback;
        }

        @Override
        public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (isTargetGetter(method)) {
                try {
                    return dispatchToTarget(method);
                } catch (Throwable t) {
                    ErrorReporter.report(decodeString("", 0).intern(), new StringBuilder().append(decodeString("", 0).intern()).append(method.getName()).toString(), t, true);
                    return null;
                }
            }
            try {
                this.callback.onInvoke(proxy, method, args);
            } catch (Throwable t) {
                ErrorReporter.report(decodeString("", 0).intern(), new StringBuilder().append(decodeString("", 0).intern()).append(this.target != null ? this.target.toString() : decodeString("", 0).intern()).append(decodeString("", 0)
                        .intern()).append(method.getName()).toString(), t, true);
            }
            if (this.target != null) {
                return method.invoke(this.target, args);
            }
            if (Object.class.equals(method.getDeclaringClass())) {
                return method.invoke(this, unwrapArgs(args));
            }
            // Without a target a primitive result takes its default value (a null would throw).
            Class<?> returnType = method.getReturnType();
            return returnType.isPrimitive() && returnType != void.class ? Array.get(Array.newInstance(returnType, 1), 0) : null;
        }

        /** Whether {@code method} is the accessor that returns the wrapped target. */
        private static boolean isTargetGetter(Method method) {
            return method.getName().equals(decodeString("", 0).intern());
        }

        private Object dispatchToTarget(Method method) {
            if (method != null) {
                if (method.getName().equals(decodeString("", 0).intern())) {
                    return getTarget();
                }
            }
            return null;
        }

        private Object getTarget() {
            return this.target;
        }

        /** Replaces proxy arguments by their invocation handlers. */
        private static Object[] unwrapArgs(Object[] args) {
            if (args == null) {
                return args;
            }
            try {
                List unwrapped = new ArrayList<>();
                int length = args.length;
                int i = 0;
                while (i < length) {
                    Object arg = args[i];
                    if (Proxy.isProxyClass(arg.getClass())) {
                        unwrapped.add(Proxy.getInvocationHandler(arg));
                    } else {
                        unwrapped.add(arg);
                    }
                    i++;
                }
                return unwrapped.toArray();
            } catch (Throwable t) {
                ErrorReporter.report(decodeString("", 0).intern(), decodeString("", 0)
                        .intern(), t, true);
                return args;
            }
        }

        private static String decodeString(String stringCarrier, int encodedLen) {
            char[] inputStream = (char[]) (stringCarrier != null ? stringCarrier.toCharArray() : stringCarrier);
            synchronized (StringCipher.lock) {
                char[] outputStream = StringCipher.transform(seed, inputStream, encodedLen);
                StringCipher.index = 4;
                while (StringCipher.index < outputStream.length) {
                    StringCipher.scratch = StringCipher.index - 4;
                    outputStream[StringCipher.index] = (char) (int) (outputStream[StringCipher.index] ^ outputStream[StringCipher.index % 4] ^ StringCipher.scratch * seed);
                    StringCipher.index++;
                }
                return new String(outputStream, 4, outputStream.length - 4);
            }
        }
    }
}
