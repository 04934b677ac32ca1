/*
 * Single-method callback through which a lookup hands back a track's tags.
 */
package com.torvevio.mahraganat.komtyndrii;

/**
 * Receives the tags read for a track; trackInfo may be null.
 */
interface InfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
