/*
 * Gives activities a helper that creates a new ad banner view and adds it to a container; each
 * call adds one more.
 */
package unnamed;

import android.app.Activity;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;

/**
 * Base screen of the app: an Activity that can fill a container with an ad banner.
 */
public class BaseActivity extends Activity {

    /**
     * Puts a banner into the given container.
     */
    public void setupAdView(FrameLayout container) {
        AdView adView = new AdView(this);
        container.addView(adView);
    }
}
