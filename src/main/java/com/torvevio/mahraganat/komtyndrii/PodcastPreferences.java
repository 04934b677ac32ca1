/*
 * Offers one static lookup of the playback mode. The class cannot be instantiated, and the context
 * argument is never read.
 */
package com.torvevio.mahraganat.komtyndrii;

import android.content.Context;

/**
 * Playback preferences of the audio screens.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * @return the playback mode; the app has one, STREAM, so no setting can choose another.
     */
    public static PlaybackMode getPlaybackMode(Context context) {
        return PlaybackMode.STREAM;
    }
}
