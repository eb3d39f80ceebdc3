/*
 * Builds a new indexed interceptor from the given index on each call.
 */
package app.interceptor;

public final class InterceptorFactory {
    public static final IndexedInterceptor create(int index) {
        return new IndexedInterceptor(index);
    }
}
