package app.ui2;

/**
 * Style that callers subclass and pass to ControllerBuilder.setStyle.
 */
public class Style extends StyleConfig {
}
