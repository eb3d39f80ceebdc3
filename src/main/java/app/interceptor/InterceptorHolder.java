/*
 * Holds the process-wide current interceptor, which starts as the default singleton and is read
 * through get.
 */
package app.interceptor;

import java.util.concurrent.locks.ReentrantLock;

public final class InterceptorHolder {
    private static Interceptor current = DefaultInterceptor.INSTANCE;
    private static final ReentrantLock lock = new ReentrantLock();

    public static final Interceptor get() {
        return current;
    }
}
