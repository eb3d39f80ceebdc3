/*
 * Singleton interceptor with a private constructor, reachable only through INSTANCE, whose string
 * form is a fixed name.
 */
package app.interceptor;

final class DefaultInterceptor extends Interceptor {
    public static final DefaultInterceptor INSTANCE = new DefaultInterceptor();

    private DefaultInterceptor() {
    }

    @Override
    public String toString() {
        return "DefaultInterceptor";
    }
}
