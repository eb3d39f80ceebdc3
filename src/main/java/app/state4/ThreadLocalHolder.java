package app.state4;

import app.core2.PlatformKt;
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
	private static final ThreadLocal<CalendarWrapper> threadLocal = new ThreadLocal<CalendarWrapper>() {
		/**
		 * Each thread gets its own GMT calendar on first use.
		 */
		@Override
		protected CalendarWrapper initialValue() {
			return PlatformKt.newGmtCalendar();
		}
	};

	public static final ThreadLocal<CalendarWrapper> calendar = threadLocal;

	private ThreadLocalHolder() {
	}

	public ThreadLocal<CalendarWrapper> getThreadLocal() {
		return threadLocal;
	}
}
