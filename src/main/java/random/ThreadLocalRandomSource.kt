/*
 * Implements PlatformRandom by sending each overridden method to the current thread's
 * ThreadLocalRandom.
 */
package random

import java.util.Random
import rng.PlatformRandom

public class ThreadLocalRandomSource : PlatformRandom() {

    override fun nextInt(from: Int, until: Int): Int = java.util.concurrent.ThreadLocalRandom.current().nextInt(from, until)

    override fun nextLong(until: Long): Long = java.util.concurrent.ThreadLocalRandom.current().nextLong(until)

    override fun nextLong(from: Long, until: Long): Long = java.util.concurrent.ThreadLocalRandom.current().nextLong(from, until)

    /**
     * Fetched on each access, so the returned Random belongs to the calling thread and should not
     * be kept and shared.
     */
    override val impl: Random get() = java.util.concurrent.ThreadLocalRandom.current()
}
