package kotlin.jvm.internal;

import kotlin.Function;

/**
 * j0_2.h formats these by their first generic interface, not by getArity.
 */
public interface m_2<R> extends Function<R> {
	public int getArity();
}
