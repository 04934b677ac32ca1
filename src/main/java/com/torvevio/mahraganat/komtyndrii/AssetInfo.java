/*
 * Snapshot of three tags taken once at construction, so the retriever can be released right
 * afterwards. The has* checks treat null and empty strings alike as absent.
 */
package com.torvevio.mahraganat.komtyndrii;

import android.media.MediaMetadataRetriever;

/**
 * Artist, album and year read from an audio file's tags. A tag the file lacks is null.
 */
final class AssetInfo {
    private final String artist;
    private final String album;
    private final String year;

    /**
     * Reads the tags from a retriever whose data source is set.
     */
    AssetInfo(MediaMetadataRetriever retriever) {
        // Runs while the retriever's source is still open; AssetInfoTask releases it only after
        // this constructor returns.
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    /**
     * True when the file carried at least one of the three tags.
     */
    boolean isLoaded() {
        return hasArtist() || hasAlbum() || hasYear();
    }

    boolean hasArtist() {
        // An empty tag string counts as missing, so isLoaded is false for a file whose tags are
        // all blank.
        return artist != null && artist.length() > 0;
    }

    String getArtist() {
        return artist;
    }

    boolean hasAlbum() {
        return album != null && album.length() > 0;
    }

    String getAlbum() {
        return album;
    }

    boolean hasYear() {
        return year != null && year.length() > 0;
    }

    String getYear() {
        return year;
    }
}
