/*
 * Stand-in for the ad loader: ads are not rebuilt, so the ad area is hidden and nothing is loaded.
 */
package com.BrimeVik.munroe;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/** Stand-in for the ad loader: ads are not rebuilt. */
final class AdLoader {
    private AdLoader() {
    }

    /** Hides the screen's ad area, as no ad is ever loaded into it. */
    static void load(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Resumes the ads; with no ads there is nothing to resume. */
    static void resume() {
        // No ads are loaded, so none are paused.
    }
}
