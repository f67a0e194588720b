/*
 * Plain data holder for one track, passed between components as a Parcelable. The source type and
 * the uri's scheme together decide whether a track may be shared or downloaded. Identity rests on
 * the uri alone, and a shared empty item with a null uri stands for nothing playing. writeToParcel
 * and CREATOR must keep the same field order.
 */
package com.ixvenia.gade.mp3offline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its file (an asset path, an http(s) URL or a stream URL), its texts and
 * tags, and the kind of source it is played from.
 */
public class AudioItem implements Parcelable {

    /** The kind of source, taken from the `*_track_types` arrays. */
    public enum SourceType {
        ASSET, WEB, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    /**
     * This single instance is returned by every call to empty(), and its fields are public, so a
     * change to it reaches every caller.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, SourceType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public SourceType sourceType;

    public AudioItem(String uri, String title, String description, SourceType sourceType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.sourceType = sourceType;
    }

    /** A shared item with no uri: "nothing playing". It matches no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True for web and live items with an http or https uri; an asset never qualifies, whatever
     * its path looks like.
     */
    public boolean hasShareableUrl() {
        return sourceType != SourceType.ASSET && isWebAddress();
    }

    /**
     * Only WEB items qualify: a LIVE stream with an http URL is shareable but not downloadable.
     */
    public boolean isDownloadable() {
        return sourceType == SourceType.WEB && isWebAddress();
    }

    public boolean isAsset() {
        return sourceType == SourceType.ASSET;
    }

    /**
     * Titles and tags are ignored. A null uri, as in empty(), never matches anything, not even the
     * same item.
     */
    public boolean matches(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    /**
     * Null-tolerant form of matches; two nulls are not the same track.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.matches(b);
    }

    private boolean isWebAddress() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // This requires a non-null sourceType, since it is written by name and restored with
        // valueOf.
        out.writeString(sourceType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first three strings land in uri,
            // title and description in the order writeToParcel wrote them.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf throws on a name that is not a constant, so the enum names must match those
            // written earlier.
            item.sourceType = SourceType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
