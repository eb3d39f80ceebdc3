package app.state4;

import app.time.CalendarWrapper;

/**
 * Use this object to save/get thread specific data from thread local storage.
 */
public final class ThreadLocalHolder {

	public final static ThreadLocalHolder INSTANCE = new ThreadLocalHolder();

	/**
	 * The ThreadLocal is static, so every holder reference shares one per-thread CalendarWrapper
	 * slot.
	 */
	private static final ThreadLocal<CalendarWrapper> threadLocal = new ThreadLocal<>();

	public static final ThreadLocal<CalendarWrapper> calendar = threadLocal;

	private ThreadLocalHolder() {
	}

	public ThreadLocal<CalendarWrapper> getThreadLocal() {
		return threadLocal;
	}
}
