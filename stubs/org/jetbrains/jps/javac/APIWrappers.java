package org.jetbrains.jps.javac;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Test stand-in for the wrappers of an IDE build (IntelliJ IDEA's JPS), which this machine lacks:
 * the IDE hands processors javac's objects wrapped in proxies, and {@link #unwrap} gives back what
 * was wrapped. Written from its caller, {@code CommonProcessor}; not part of the jar.
 */
public final class APIWrappers {

    /**
     * Wraps an object in a proxy of the given interface that forwards every call to it.
     *
     * @param iface    The interface the proxy implements.
     * @param delegate The object to wrap.
     * @return The wrapping proxy.
     */
    public static <T> T wrap(final Class<T> iface, final T delegate) {
        return iface.cast(Proxy.newProxyInstance(APIWrappers.class.getClassLoader(), new Class<?>[]{iface}, new Wrapper(delegate)));
    }

    /**
     * Gives back the object that {@link #wrap} wrapped, or the object itself if it is no such wrapper.
     *
     * @param iface    The interface the result is cast to.
     * @param instance The possibly wrapped object.
     * @return The unwrapped object.
     */
    public static <T> T unwrap(final Class<T> iface, final Object instance) {
        if (Proxy.isProxyClass(instance.getClass()) && Proxy.getInvocationHandler(instance) instanceof Wrapper wrapper) {
            return iface.cast(wrapper.delegate());
        }
        return iface.cast(instance);
    }

    /**
     * Forwards each call on a wrapping proxy to the wrapped object.
     */
    private record Wrapper(Object delegate) implements InvocationHandler {

        /**
         * Calls the method on the wrapped object, rethrowing what it throws.
         */
        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
            try {
                return method.invoke(this.delegate, args);
            } catch (final InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }
}
