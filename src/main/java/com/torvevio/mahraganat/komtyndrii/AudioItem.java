/*
 * Parcelable value for one playlist track, with public mutable fields. Identity for comparisons is
 * uri, type and title only; description and the tag fields album, artist and year are carried but
 * never compared. writeToParcel writes the seven strings in a fixed order, with the type as its
 * enum name, and CREATOR reads them back in the same order.
 */
package com.torvevio.mahraganat.komtyndrii;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: where it is (uri), what kind it is (type) and what it is called.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of track, as named in the *_track_types arrays ("asset", "remote", "live",
     * "playlist").
     */
    public enum TrackType {
        /** A file bundled in assets/&lt;folder&gt;/; the uri is the file name. */
        ASSET,
        /** The URL of an audio file. */
        REMOTE,
        /** The URL of a live stream. */
        LIVE,
        /** The URL of a remote .m3u or .pls list, expanded into remote tracks. */
        PLAYLIST;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * The type for a *_track_types entry; the match ignores case.
         */
        public static TrackType fromName(String name) {
            // Trimming and upper-casing with Locale.US map both " Live " and "live" to LIVE; an
            // unknown name makes valueOf throw IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    public String uri;
    public TrackType type;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;

    public AudioItem(String uri, TrackType type, String title, String description) {
        this.uri = uri;
        this.type = type;
        this.title = title;
        this.description = description;
    }

    /**
     * An item with no uri. It is never the same as any track, so comparing a list against it
     * finds no current item.
     */
    public static AudioItem empty() {
        return new AudioItem(null, TrackType.REMOTE, "", "");
    }

    /**
     * True when both are tracks with the same uri, type and title.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null item, or a null uri on a, gives false, so areSame(x, x) is false for an item with
        // no uri; TextUtils.equals lets two null titles match.
        return a != null && b != null && a.uri != null && a.uri.equals(b.uri)
                && a.type == b.type && TextUtils.equals(a.title, b.title);
    }

    public boolean matches(AudioItem other) {
        return areSame(this, other);
    }

    /**
     * Remote and live tracks have a public URL, which can be shared.
     */
    public boolean isRemote() {
        return type == TrackType.REMOTE || type == TrackType.LIVE;
    }

    /**
     * Only remote files can be downloaded; live streams and bundled assets cannot.
     */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        // type must not be null here, because name() is called on it.
        out.writeString(type.name());
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The reads must follow the order of writeToParcel; Java evaluates constructor
            // arguments left to right, so uri, type, title and description come off the parcel in
            // that sequence.
            AudioItem item = new AudioItem(in.readString(), TrackType.valueOf(in.readString()),
                    in.readString(), in.readString());
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
