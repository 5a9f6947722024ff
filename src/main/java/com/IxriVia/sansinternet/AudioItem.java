/*
 * Describes one playlist track by title, description, uri and source type, with optional tag
 * fields. Two items count as the same track when source, uri and title agree, and the other fields
 * are ignored. Items cross intent boundaries as one parcelled string array.
 */
package com.IxriVia.sansinternet;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset (relative to the playlist's folder), a local file, a
 * remote file or a live stream.
 */
public class AudioItem implements Parcelable {

	/** Where a track comes from; parsed from the screens' track types array. */
	public enum TrackType {
		ASSET, FILE, REMOTE, STREAM;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		static TrackType parse(String type) {
			try {
				// Locale.US keeps upper-casing the same in every locale. " stream " gives STREAM,
				// while an unknown word or a null type ends in the catch and gives ASSET.
				return valueOf(type.trim().toUpperCase(java.util.Locale.US));
			} catch (RuntimeException e) {
				return ASSET;
			}
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

	public String title;
	public String description;
	public String uri;
	public String artist = "";
	public String album = "";
	public String year = "";
	public TrackType source;

	public AudioItem(String title, String description, String uri, TrackType source) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.source = source;
	}

	/** Matches no real track. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls count as the same; one null against an item does not.
		return a == b || (a != null && a.matches(b));
	}

	public boolean matches(AudioItem other) {
		return other != null && source == other.source && uri.equals(other.uri) && title.equals(other.title);
	}

	public boolean isAsset() {
		return source == TrackType.ASSET;
	}

	/** Remote tracks and streams have a uri that others can open. */
	public boolean isShareable() {
		return source == TrackType.REMOTE || source == TrackType.STREAM;
	}

	/** Only remote files can be downloaded into the cache. */
	public boolean isCacheable() {
		return source == TrackType.REMOTE;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order of these seven strings must match the indexes createFromParcel reads.
		out.writeStringArray(new String[] {title, description, uri, artist, album, year, source.name()});
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String[] f = in.createStringArray();
			// valueOf needs the exact enum name that writeToParcel stores.
			AudioItem item = new AudioItem(f[0], f[1], f[2], TrackType.valueOf(f[6]));
			item.artist = f[3];
			item.album = f[4];
			item.year = f[5];
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

}
