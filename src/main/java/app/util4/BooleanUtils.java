/*
 * Maps a boolean to 1 for true and 0 for false.
 */
package app.util4;

public final class BooleanUtils {

    public static final int toInt(boolean b) {
        return b ? 1 : 0;
    }

}
