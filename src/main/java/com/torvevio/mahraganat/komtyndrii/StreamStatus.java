/*
 * An immutable value built from the seven status-line fields in page order, the same order
 * StreamInfoTask.parse passes them. The six counts are read as fields, and the title is read
 * through its getter.
 */
package com.torvevio.mahraganat.komtyndrii;

/**
 * Status of a live stream as its SHOUTcast server reports it. A non-zero streamStatus means the
 * stream is online.
 */
final class StreamStatus {
    /**
     * All counts are zero and the title is empty. Because callers compare by identity, a parsed
     * status with these same values still does not count as empty.
     */
    private static final StreamStatus EMPTY = new StreamStatus(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    StreamStatus(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                 int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The shared instance that stands for "no status"; callers test for it by identity.
     */
    static StreamStatus empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
