package app.ui2;

/**
 * Style type taken by ControllerBuilder.setStyle.
 */
public class StyleConfig {
}
