/*
 * Holds HTTP/2 connection settings as an array of values indexed by setting id, with a bitmask
 * that records which ids were set. set() writes a value and marks its bit, merge() copies only the
 * marked entries from another instance, and the typed getters fall back to a default when their
 * bit is clear.
 */
package app.http2;

import java.util.Arrays;

public final class Settings {
    static final int DEFAULT_INITIAL_WINDOW_SIZE = 65535;

    /**
     * Each flag equals 1 shifted left by the matching id below; for example, INITIAL_WINDOW_SIZE 7
     * gives 1 << 7 = 0x80.
     */
    static final int FLAG_HEADER_TABLE_SIZE = 0x2;
    static final int FLAG_INITIAL_WINDOW_SIZE = 0x80;
    static final int FLAG_MAX_CONCURRENT_STREAMS = 0x10;
    static final int FLAG_MAX_FRAME_SIZE = 0x20;

    static final int COUNT = 10;
    static final int HEADER_TABLE_SIZE = 1;
    static final int INITIAL_WINDOW_SIZE = 7;
    static final int MAX_CONCURRENT_STREAMS = 4;
    static final int MAX_FRAME_SIZE = 5;

    private int presentFlags;

    private final int[] values = new int[COUNT];

    void clear() {
        presentFlags = 0;
        Arrays.fill(values, 0);
    }

    void merge(Settings other) {
        for (int i = 0; i < COUNT; i++) {
            if (!other.isSet(i)) continue;
            set(i, other.get(i));
        }
    }

    Settings set(int id, int value) {
        // Ids outside 0..COUNT-1 are ignored, so no bit beyond the array's range is marked.
        if (id < 0) return this;
        if (id >= values.length) return this;

        final int bit = 1 << id;
        presentFlags |= bit;
        values[id] = value;
        return this;
    }

    int get(int id) {
        return values[id];
    }

    int getHeaderTableSize() {
        // An unset header table size is reported as -1 rather than a default.
        return ((presentFlags & FLAG_HEADER_TABLE_SIZE) != 0) ? values[HEADER_TABLE_SIZE] : -1;
    }

    int getInitialWindowSize() {
        return ((presentFlags & FLAG_INITIAL_WINDOW_SIZE) != 0)
                ? values[INITIAL_WINDOW_SIZE]
                : DEFAULT_INITIAL_WINDOW_SIZE;
    }

    int getMaxConcurrentStreams(int defaultValue) {
        return ((presentFlags & FLAG_MAX_CONCURRENT_STREAMS) != 0) ? values[MAX_CONCURRENT_STREAMS] : defaultValue;
    }

    int getMaxFrameSize(int defaultValue) {
        return ((presentFlags & FLAG_MAX_FRAME_SIZE) != 0) ? values[MAX_FRAME_SIZE] : defaultValue;
    }

    boolean isSet(int id) {
        final int bit = 1 << id;
        return (presentFlags & bit) != 0;
    }

    int size() {
        return Integer.bitCount(presentFlags);
    }

}
