/*
 * pairOf packs two values of any types into a new Tuple.
 */
package app.util;

public final class PairsKt
{
    public static final <A, B> Tuple<A, B> pairOf(A item1, B item2) {
        return new Tuple<>(item1, item2);
    }
}
