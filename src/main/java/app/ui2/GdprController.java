package app.ui2;

/**
 * Consent controller: whether the user agreed to personalised ads.
 */
public interface GdprController {
    boolean hasConsent();
}
