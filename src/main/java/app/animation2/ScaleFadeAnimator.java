package app.animation2;

import android.view.View;

/**
 * Grows a view to its scale when it is shown (focused, selected) and back to 1 when it is not,
 * over the given duration; with alphaEnabled it also fades between minAlpha and full alpha.
 */
public class ScaleFadeAnimator {
    private final View view;
    private final float scale;
    private final long durationMs;
    public boolean alphaEnabled = false;
    public float minAlpha = 0f;

    public ScaleFadeAnimator(View view, float scale, long durationMs) {
        this.view = view;
        this.scale = scale;
        this.durationMs = durationMs;
    }

    /**
     * Immediately jumps to the end state instead of animating.
     */
    public void setVisible(boolean visible, boolean immediately) {
        float targetScale = visible ? scale : 1f;
        float targetAlpha = visible ? 1f : minAlpha;
        view.animate().cancel();
        if (immediately) {
            view.setScaleX(targetScale);
            view.setScaleY(targetScale);
            if (alphaEnabled) {
                view.setAlpha(targetAlpha);
            }
            return;
        }
        android.view.ViewPropertyAnimator animator = view.animate().scaleX(targetScale).scaleY(targetScale).setDuration(durationMs);
        if (alphaEnabled) {
            animator.alpha(targetAlpha);
        }
        animator.start();
    }
}
