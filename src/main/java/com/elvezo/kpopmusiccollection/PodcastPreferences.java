/*
 * Reads the player type stored under PLAYER_TYPE in the default shared preferences, falling back
 * to STREAM when none is stored.
 */
package com.elvezo.kpopmusiccollection;

import android.content.Context;
import android.preference.PreferenceManager;

/** The app's player settings in its default shared preferences. */
public final class PodcastPreferences {
    static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType.
        return PlayerType.valueOf(name);
    }
}
