/*
 * Runs MainActivity's configuration-change set-up with the current configuration once, after a
 * layout pass on the round bubble's view tree, when view sizes are known.
 */
package unnamed;

import android.view.ViewTreeObserver;

import brirelio.bubble.level.surface.MainActivity;

/**
 * Sets the levels up after the first layout pass, once the views have their sizes: the geometry
 * of all three levels and the stored mode's container, orientation and buttons.
 */
public class LevelLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public MainActivity activity;

    public LevelLayoutListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        // Unregistered first, so the set-up runs on this pass only and not again on each later
        // layout pass.
        activity.roundBubbleImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // The rotation path reads the display rotation again and recomputes everything after the
        // next layout pass.
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
    }
}
