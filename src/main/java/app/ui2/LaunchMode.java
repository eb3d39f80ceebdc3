/*
 * Empty class; as declared, it carries no fields or behavior.
 */
package app.ui2;

public class LaunchMode {
}
