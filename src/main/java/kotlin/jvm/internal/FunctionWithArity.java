package kotlin.jvm.internal;

import kotlin.Function;

/**
 * BasicReflectionFactory.renderFunctionToString formats these by their first generic interface, not by getArity.
 */
public interface FunctionWithArity<R> extends Function<R> {
	public int getArity();
}
