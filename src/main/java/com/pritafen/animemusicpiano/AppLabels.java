package com.pritafen.animemusicpiano;

import android.content.Context;

/**
 * The app label, shared as the "listening to" text when no track is known.
 */
public class AppLabels {

    /** The string resource id of the app label. */
    public static int getAppNameId(Context context) {
        // The context is not used; the id is always app_name.
        return R.string.app_name;
    }

    /** The label for a string resource id from {@link #getAppNameId(Context)}. */
    public static String getLabel(Context context, int labelId) {
        return context.getString(labelId);
    }
}
