/*
 * Callback contract whose success and error hooks each take a zero-argument function yielding a
 * unit value.
 */
package app.callback;

import app.util.UnitValue;

import kotlin.jvm.functions.Function0;

public interface ResultListener {
    void onSuccess(Function0<UnitValue> fun);

    void onError(Function0<UnitValue> fun);
}
