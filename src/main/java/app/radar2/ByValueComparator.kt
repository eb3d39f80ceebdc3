/*
 * Orders elements as TimeMoment by millis, ascending; other types fail the cast.
 */
package app.radar2

class ByValueComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o1 as TimeMoment).millis, (o2 as TimeMoment).millis)
    }
}
