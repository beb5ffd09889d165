package com.mivorio.dev62321.app247539;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it plays from, what kind of track it is and the text shown for
 * it. Parcelable so screens keep it across restarts and hand it to other services.
 */
public class AudioItem implements Parcelable
{
    /**
     * The kind of track, as named in the screens' track type arrays: "asset" (a file in the
     * playlist's asset folder), "remote" (a file on a server) or "live" (a live stream).
     */
    public enum TrackType
    {
        ASSET, REMOTE, LIVE;

        /**
         * Trims and ignores case; an unknown or missing name is a remote file.
         */
        public static TrackType parse(String name)
        {
            if (name != null)
            {
                for (TrackType type : values())
                {
                    if (type.name().equalsIgnoreCase(name.trim()))
                    {
                        return type;
                    }
                }
            }

            // A null, blank or unrecognised type name falls back to a remote file.
            return REMOTE;
        }

        /**
         * Live streams can't be downloaded or set as a ringtone.
         */
        public boolean isLiveStream()
        {
            return this == LIVE;
        }
    }

    /**
     * Its uri is null, so it matches no item, not even itself.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String title;

    public String description;

    /**
     * Path inside the playlist's asset folder for an asset, else the URL.
     */
    public String uri;

    public String album;

    public String artist;

    public String year;

    /**
     * A track whose type is not given is treated as a remote file.
     */
    public TrackType type = TrackType.REMOTE;

    AudioItem()
    {
    }

    AudioItem(String uri, String title, String description, TrackType type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Stands in for "no item": it matches no track.
     */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    /**
     * Null-safe test that both are the same track.
     */
    public static boolean areSame(AudioItem a, AudioItem b)
    {
        // False when a is null. Two items with a null uri are never the same.
        return a != null && a.matches(b);
    }

    /**
     * Same track: the same URI.
     */
    public boolean matches(AudioItem other)
    {
        // Only the uri is compared, so two items with different titles but the same uri are the
        // same track.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public boolean isAsset()
    {
        return type == TrackType.ASSET;
    }

    /**
     * Anything not bundled has a URL that can be shared.
     */
    public boolean isRemote()
    {
        // A live stream counts as remote here.
        return !isAsset();
    }

    /**
     * Only files that are not bundled can be downloaded into the cache.
     */
    public boolean isCacheable()
    {
        // Live streams are remote but not cacheable. Only REMOTE qualifies.
        return type == TrackType.REMOTE;
    }

    @Override
    public int describeContents()
    {
        // The parcel carries only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The write order must match the read order in createFromParcel field for field.
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // The type is stored by name. It is read back with valueOf, which throws
        // IllegalArgumentException on an unknown name, unlike parse.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.description = in.readString();
            item.uri = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
