/*
 * A class container that also exposes a Java Class through getJClass.
 */
package kotlin.jvm.internal;

import reflect.ClassContainer;

public interface ClassBasedContainer extends ClassContainer {
	public Class<?> getJClass();
}
