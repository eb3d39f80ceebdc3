package kotlin.jvm.internal;

import app.util.Memo;

/**
 * j0_2.h formats these by their first generic interface, not by getArity.
 */
public interface m_2<R> extends Memo<R> {
	public int getArity();
}
