package app.ui2;

/**
 * Helper bound to a Context, made by ViewFactory.createHelper.
 */
public interface ContextHelper {
}
