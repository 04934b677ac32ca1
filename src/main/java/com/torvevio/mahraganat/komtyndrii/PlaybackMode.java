/*
 * Declares the playback modes; callers can switch on it, though STREAM alone exists.
 */
package com.torvevio.mahraganat.komtyndrii;

/**
 * How tracks are played. STREAM is the only mode: AudioService plays every track straight from
 * its source (a bundled asset or a URL).
 */
public enum PlaybackMode {
    STREAM
}
