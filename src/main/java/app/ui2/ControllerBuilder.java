/*
 * Fluent builder whose setters return the builder itself; build() yields a LoadingController.
 */
package app.ui2;

public interface ControllerBuilder {
    LoadingController build();

    ControllerBuilder setOptions(Options options);

    ControllerBuilder setStyle(StyleConfig style);
}
