package com.dorvezo.everglow.adios;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is played from and what is known about it.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from; the names are the ones the R.array.*_track_types arrays hold.
     * PLAYLIST and PODCAST entries name a remote playlist or a podcast feed that the playlist
     * managers fetch and turn into tracks.
     */
    public enum Type {
        ASSET, FILE, URL, STREAM, PLAYLIST, PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        public boolean isExpandable() {
            return this == PLAYLIST || this == PODCAST;
        }

        /**
         * The type named in a track-types array; an unknown or missing name is a URL when the
         * file looks like one and an asset otherwise.
         */
        public static Type fromName(String name, String file) {
            if (name != null) {
                for (Type type : values()) {
                    if (type.name().equalsIgnoreCase(name.trim())) {
                        return type;
                    }
                }
            }
            return file != null && file.contains("://") ? URL : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public final String url;
    public final String title;
    public final String description;
    public final Type type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String url, String title, String description, Type type) {
        this.url = url != null ? url : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.type = type != null ? type : Type.ASSET;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * A track that can be downloaded into the audio cache: one fetched over HTTP.
     */
    public boolean isCacheable() {
        return type == Type.URL && hasShareableUrl();
    }

    /**
     * A track whose address means something outside this device, so it can be shared.
     */
    public boolean hasShareableUrl() {
        return url.startsWith("http://") || url.startsWith("https://");
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && url.equals(other.url);
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        return first == null ? second == null : first.isSameAs(second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
