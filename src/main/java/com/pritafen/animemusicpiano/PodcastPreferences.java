package com.pritafen.animemusicpiano;

import android.content.Context;

/** The user's playback preferences. */
public class PodcastPreferences {
    private static final String PREFS_NAME = "com.pritafen.animemusicpiano.PodcastPreferences";
    private static final String PREF_PLAYER_TYPE = "PLAYER_TYPE";

    /** Which streaming player to use; STREAM unless the user chose otherwise. */
    public static PlayerType getPlayerType(Context context) {
        // The stored name is looked up in the private preference file. STREAM is the default when
        // nothing was chosen.
        String name = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored name is no longer a PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
