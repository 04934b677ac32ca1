/*
 * A plain mutable holder; each field is null until it is assigned.
 */
package com.torvevio.mahraganat.komtyndrii;

/**
 * Artist, album and year of a track.
 */
final class TrackInfo {
    String artist;
    String album;
    String year;
}
