package com.BrimeVik.munroe;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. url is the asset path (relative to the playlist folder) for ASSET
 * items, and the remote address for URL and STREAM items.
 */
public class AudioItem implements Parcelable {
    /**
     * CREATOR reads fields in the order writeToParcel writes them.
     */
    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String url;
    public Type type;

    /**
     * Where an item's audio comes from.
     */
    public enum Type {
        /** A file in the app's assets. */
        ASSET,
        /** A remote file, which can be downloaded to the cache. */
        URL,
        /** A live stream. */
        STREAM;

        public boolean isStream() {
            return this == STREAM;
        }
    }

    AudioItem() {
    }

    /**
     * The field order must match writeToParcel.
     */
    private AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        url = in.readString();
        // valueOf throws for a name not in Type.
        type = Type.valueOf(in.readString());
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Only remote files can be downloaded to the cache.
     */
    public boolean isCacheable() {
        return type == Type.URL;
    }

    /**
     * Remote items show their address beside the title.
     */
    public boolean showsUrl() {
        return type == Type.URL || type == Type.STREAM;
    }

    /**
     * True when both items exist and have the same url.
     */
    static boolean matches(AudioItem a, AudioItem b) {
        // Only urls are compared, unlike equals, which compares every field.
        return a != null && b != null && ObjectUtils.equal(a.url, b.url);
    }

    /**
     * An item with an empty url, standing for "no item".
     */
    static AudioItem empty() {
        AudioItem item = new AudioItem();
        // The url is non-null, so callers can call string methods on it. Two empty items match
        // each other.
        item.url = "";
        return item;
    }

    /**
     * The text after the url's last '/'.
     */
    static String filenameOf(String url) {
        // A url without '/' gives the whole url, as lastIndexOf returns -1. For example,
        // "a/b/c.mp3" gives "c.mp3" and "a/b/" gives "".
        return url.substring(url.lastIndexOf('/') + 1);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // The fields compared here must stay the same as those hashed in hashCode.
        return ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year)
                && ObjectUtils.equal(url, other.url)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        Object[] values = {title, description, artist, album, year, url, type};
        return java.util.Arrays.hashCode(values);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(url);
        // type must not be null: name() would throw.
        out.writeString(type.name());
    }

    /**
     * Makes an item from a playlist resource entry; file becomes the url.
     */
    static class Builder {
        String file;
        String title;
        String description;
        Type type;

        AudioItem build() {
            AudioItem item = new AudioItem();
            // artist, album and year stay null.
            item.url = file;
            item.title = title;
            item.description = description;
            item.type = type;
            return item;
        }
    }
}
