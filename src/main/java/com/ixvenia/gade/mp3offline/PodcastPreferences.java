/*
 * Answers the player type for podcasts; getPlayerType ignores its context and always returns
 * STREAM.
 */
package com.ixvenia.gade.mp3offline;

import android.content.Context;

/**
 * The podcast player preferences. Nothing sets them, so the defaults apply.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
