/*
 * Stand-in for the ad service: the screens load an ad into their ad container and refresh it on restart. This
 * stand-in shows no ad and leaves the container as it is.
 */
package com.pritafen.animemusicpiano;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdLoader {

    /** Loads an ad into the container (may be null). Shows no ad. */
    public static void load(Activity activity, LinearLayout adLayout) {
    }

    /** Refreshes the ad when the screen restarts. Does nothing. */
    public static void refresh() {
    }
}
