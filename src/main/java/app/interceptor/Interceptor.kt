package app.interceptor

/**
 * The interceptor that InterceptorHolder hands out.
 */
abstract class Interceptor
