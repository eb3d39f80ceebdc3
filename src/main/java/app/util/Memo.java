/*
 * Generic interface that declares no members.
 */
package app.util;

public interface Memo<R>
{
}
