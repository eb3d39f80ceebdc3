/*
 * Wraps one int given at construction; with no setter, it stays unchanged afterwards.
 */
package units;

public final class IntValueHolder {
    private int value;

    public IntValueHolder(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }
}
