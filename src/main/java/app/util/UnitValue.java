/*
 * Single shared instance behind a private constructor; its toString returns "kotlin.Unit".
 */
package app.util;

public final class UnitValue
{
    private UnitValue() {
    }

    @Override
    public String toString() {
        return "kotlin.Unit";
    }

    public static final UnitValue instance = new UnitValue();
}
