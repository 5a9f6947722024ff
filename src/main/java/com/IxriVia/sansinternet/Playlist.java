/*
 * Keeps a screen's tracks, the current index, and a shuffle order that maps play positions to
 * track indices, and steps through them by the repeat and shuffle modes. PlaylistExpander builds a
 * Playlist from resource string arrays and reads the m3u and pls files among them into their
 * entries. PlaylistLoader saves a playlist as JSON in the app's private files and reads it back.
 * Asset playlists need the static context that the expander's Context constructor sets, so that
 * constructor must have run first.
 */
package com.IxriVia.sansinternet;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The ordered tracks of one screen, with the current index, the shuffle order and the repeat and
 * shuffle modes. Bundled tracks are assets under {@link #folder}.
 */
public class Playlist {

	public enum PlaylistRepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistShuffleMode { SEQUENTIAL, SHUFFLE }

	/** Why the playlist moves on: a user's request, or the end of a track. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	public enum LoadMode { AUTOMATIC }

	/** Application context for reading bundled playlist files; set by PlaylistExpander(Context). */
	private static Context appContext;

	public String id = "";
	public String folder = "";
	// Descriptive fields, carried over by the playlist managers and saved with the playlist.
	public String title, description, copyright, author, homepage, genre, coverArt, artwork, artworkPath, basePath, album, artist, info, notes, details, extras;
	public PlaylistRepeatMode repeatMode = PlaylistRepeatMode.OFF;
	public PlaylistShuffleMode shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/** The shuffled play order, as track indices. */
	private int[] order = new int[0];
	/**
	 * -1 means no current track; setCurrentIndex maps any index outside the list to -1.
	 */
	private int currentIndex = -1;

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isSelectable(int index) {
		// A row with an empty uri is listed but cannot be chosen for playback.
		return isValidIndex(index) && items.get(index).uri.length() > 0;
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUrl(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// Example: with three tracks, 2 is kept, while 3 or -2 become -1.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Equality is AudioItem.areSame, and when tracks repeat the first one found wins.
			if (AudioItem.areSame(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** Shuffles the play order; the current track comes first, so the others all follow it. */
	public void shuffle() {
		// Example: five tracks with current 2 might give the order [2, 4, 0, 3, 1]; with no
		// current track all five indices are shuffled.
		List<Integer> shuffled = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex) {
				shuffled.add(i);
			}
		}
		Collections.shuffle(shuffled);
		// With no current track the list already holds every index, so nothing goes in front.
		if (isValidIndex(currentIndex)) {
			shuffled.add(0, currentIndex);
		}
		order = new int[shuffled.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = shuffled.get(i);
		}
	}

	private boolean shuffled() {
		// A shuffle order whose length differs from the track count is ignored, and play falls
		// back to list order.
		return shuffleMode == PlaylistShuffleMode.SHUFFLE && order.length == items.size();
	}

	/**
	 * Returns the current track's place in play order, or -1 when there is no current track in
	 * either mode.
	 */
	private int position() {
		if (shuffled()) {
			for (int i = 0; i < order.length; i++) {
				if (order[i] == currentIndex) {
					return i;
				}
			}
			return -1;
		}
		return currentIndex;
	}

	private int trackAt(int position) {
		// Maps a play position back to a track index; in list order the two are equal.
		return shuffled() ? order[position] : position;
	}

	/**
	 * Moves to the next track in play order. At the end of a track ONE_TRACK repeats it; past the
	 * last track only ALL_TRACKS starts over. Returns false when there is no next track.
	 */
	public boolean next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// Only a COMPLETED advance with ONE_TRACK and a current track stays put; a MANUAL next
		// always moves on.
		if (reason != AdvanceReason.MANUAL && repeatMode == PlaylistRepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		// With no current track position() is -1, so this starts at the first track in play order.
		int position = position() + 1;
		// Example: with five tracks at play position 4 the next position is 5; any mode but
		// ALL_TRACKS returns false and keeps the index, and ALL_TRACKS goes to position 0.
		if (position >= items.size()) {
			if (repeatMode != PlaylistRepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		currentIndex = trackAt(position);
		return true;
	}

	/** Moves to the previous track in play order; before the first only ALL_TRACKS wraps. */
	public void previous() {
		if (items.isEmpty()) {
			return;
		}
		// Before the first track, OFF and ONE_TRACK stay on the first track and ALL_TRACKS goes to
		// the last; with no current track, -1 - 1 = -2 is also treated as before the first.
		int position = position() - 1;
		if (position < 0) {
			position = (repeatMode == PlaylistRepeatMode.ALL_TRACKS) ? items.size() - 1 : 0;
		}
		currentIndex = trackAt(position);
	}

	/** Called before playlists are compared; they need no setup to compare. */
	public static void prepare() {
	}

	/** The same playlist: the same id, whatever its tracks. */
	public boolean isSameAs(Playlist other) {
		return other != null && id.equals(other.id);
	}

	/** True for the very list given, as the screens ask before they hand their list on. */
	public boolean matches(Object other) {
		return this == other;
	}

	public boolean hasSameOrder(Playlist other) {
		// Equal shuffle modes are enough unless this playlist is using its shuffle order; then
		// both orders must match element by element.
		return other != null && shuffleMode == other.shuffleMode && (!shuffled() || Arrays.equals(order, other.order));
	}

	static boolean isPlaylistFile(String file) {
		// Lower-cased with the US locale so the extension test does not depend on the device
		// language.
		String name = file.toLowerCase(Locale.US);
		return name.endsWith(".m3u") || name.endsWith(".pls");
	}

	/** True when a track entry is a playlist file that expanding replaces by the tracks it lists. */
	public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
		// Returns true as soon as one entry ends in .m3u or .pls, ignoring case.
		for (String file : context.getResources().getStringArray(filesArrayId)) {
			if (isPlaylistFile(file)) {
				return true;
			}
		}
		return false;
	}

	/** Copies the public String fields that both objects declare. */
	private static void copyStrings(Object from, Object to) {
		// Fields are matched by name only. The expander's title, author and the rest land in the
		// Playlist fields of the same names, while names the target lacks, such as path and
		// playlistId, are skipped by the catch.
		for (Field field : from.getClass().getFields()) {
			if (field.getType() == String.class) {
				try {
					to.getClass().getField(field.getName()).set(to, field.get(from));
				} catch (ReflectiveOperationException e) {
					// Not a field of the other class.
				}
			}
		}
	}

	/**
	 * Builds a playlist from the four parallel track arrays (files, titles, descriptions, types),
	 * and expands the playlist files among them into the tracks they list.
	 */
	public static class PlaylistExpander {

		private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public String path = "";
		public String playlistId = "";
		public LoadMode loadMode;
		public PlaylistShuffleMode shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
		public PlaylistRepeatMode repeatMode = PlaylistRepeatMode.OFF;
		public String title, description, copyright, author, homepage, genre, coverArt, artwork, artworkPath, basePath, album, artist, info, notes, details, extras;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Starts PENDING; expand moves it to RUNNING and then to DONE or FAILED. cancel sets
		 * CANCELLED from any thread, and the volatile field lets the running loops see it.
		 */
		private volatile State state = State.PENDING;

		/**
		 * Sets the shared static context that every expander uses to read asset playlists; this
		 * instance gets no id or title.
		 */
		public PlaylistExpander(Context context) {
			appContext = context.getApplicationContext();
		}

		public PlaylistExpander(String id, String title) {
			this.playlistId = id;
			this.title = title;
		}

		/** Adds the tracks of the resource arrays as they are, one a row. */
		public PlaylistExpander fromResources(Context context, int filesArrayId, int titlesArrayId, int descriptionsArrayId, int typesArrayId) {
			// The four arrays are parallel: row i of each describes one track, and files sets the
			// count, so the other three arrays must be at least as long.
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesArrayId);
			String[] titles = res.getStringArray(titlesArrayId);
			String[] descriptions = res.getStringArray(descriptionsArrayId);
			String[] types = res.getStringArray(typesArrayId);
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.TrackType.parse(types[i])));
			}
			return this;
		}

		/** Adds the tracks, reading each playlist file among them (bundled or remote) in its place. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			// A cancel can arrive from another thread at any time, so this loop and the playlist
			// reader check state at each entry and each line.
			state = State.RUNNING;
			try {
				for (int i = 0; i < files.length && state == State.RUNNING; i++) {
					AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
					if (isPlaylistFile(files[i])) {
						// A playlist file's own title is dropped. Its entries take titles from the
						// file or from their uri, and they all share its description.
						readPlaylistFile(files[i], descriptions[i], type);
					} else {
						items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
					}
				}
				// A cancel during the run leaves CANCELLED in place, so build then returns null.
				if (state == State.RUNNING) {
					state = State.DONE;
				}
			} catch (IOException e) {
				e.printStackTrace();
				state = State.FAILED;
			}
			return this;
		}

		private void readPlaylistFile(String file, String description, AudioItem.TrackType type) throws IOException {
			InputStream in;
			// Assets are opened under path when one is set: path 'music' and file 'a.m3u' open
			// 'music/a.m3u'.
			if (type == AudioItem.TrackType.ASSET) {
				if (appContext == null) {
					throw new IOException("No context to read " + file);
				}
				in = appContext.getAssets().open(path.length() > 0 ? path + "/" + file : file);
			} else if (type == AudioItem.TrackType.FILE) {
				in = new java.io.FileInputStream(file);
			} else {
				in = new URL(file).openStream();
			}
			// The extension picks the parser: pls reads File and Title keys, and anything else is
			// read as m3u.
			boolean pls = file.toLowerCase(Locale.US).endsWith(".pls");
			List<String> uris = new ArrayList<String>();
			List<String> names = new ArrayList<String>();
			String name = null;
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			try {
				for (String line; (line = reader.readLine()) != null && state == State.RUNNING; ) {
					line = line.trim();
					if (pls) {
						int eq = line.indexOf('=');
						if (line.regionMatches(true, 0, "File", 0, 4) && eq > 4) {
							uris.add(line.substring(eq + 1).trim());
							names.add(null);
						} else if (line.regionMatches(true, 0, "Title", 0, 5) && eq > 5 && !names.isEmpty()) {
							// A Title line names the most recent File entry whatever its number,
							// and one that comes before any File line is dropped.
							names.set(names.size() - 1, line.substring(eq + 1).trim());
						}
					} else if (line.startsWith("#EXTINF:")) {
						// '#EXTINF:123,Song' sets the name 'Song' for the next uri line; an EXTINF
						// line with no comma clears the name.
						name = line.indexOf(',') >= 0 ? line.substring(line.indexOf(',') + 1).trim() : null;
					} else if (line.length() > 0 && !line.startsWith("#")) {
						// Every other non-blank line not starting with '#' is a uri, and it takes
						// the pending EXTINF name once.
						uris.add(line);
						names.add(name);
						name = null;
					}
				}
			} finally {
				reader.close();
			}
			for (int i = 0; i < uris.size(); i++) {
				String uri = uris.get(i);
				// An entry that is no absolute address or path stands beside the local or remote file
				// that lists it; bundled ones are opened relative to the playlist's folder.
				if (type != AudioItem.TrackType.ASSET && !uri.startsWith("/") && !uri.matches("[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
					uri = (type == AudioItem.TrackType.FILE) ? new java.io.File(new java.io.File(file).getParentFile(), uri).getPath() : new URL(new URL(file), uri).toString();
				}
				AudioItem.TrackType itemType = type;
				// An http or https entry read from a list that is not STREAM is played as REMOTE,
				// while a STREAM list keeps its type for all entries.
				if (uri.matches("(?i)https?://.*") && type != AudioItem.TrackType.STREAM) {
					itemType = AudioItem.TrackType.REMOTE;
				}
				String itemTitle = names.get(i) != null ? names.get(i) : uri.substring(uri.lastIndexOf('/') + 1);
				items.add(new AudioItem(itemTitle, description, uri, itemType));
			}
		}

		/** The playlist, or null if expanding failed or was cancelled. */
		public Playlist build() {
			if (state == State.FAILED || state == State.CANCELLED) {
				return null;
			}
			Playlist playlist = new Playlist();
			// Copies the descriptive fields by name; id and folder come from playlistId and path
			// just after.
			copyStrings(this, playlist);
			playlist.id = playlistId;
			playlist.folder = path;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.items.addAll(items);
			// A full-length identity order means that setting SHUFFLE later without calling
			// shuffle still plays in list order.
			playlist.order = new int[items.size()];
			for (int i = 0; i < items.size(); i++) {
				playlist.order[i] = i;
			}
			if (shuffleMode == PlaylistShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public void cancel() {
			state = State.CANCELLED;
		}
	}

	/**
	 * Reads and writes a playlist as JSON in the app's files dir, with the time it was saved.
	 */
	public static class PlaylistLoader {

		public enum LoadMode { IDLE, READING, WRITING, FAILED, CANCELLED }

		/** Set to CANCELLED from another thread to stop a read or write. */
		public volatile LoadMode mode = LoadMode.IDLE;
		/** When the opened file was saved, in ms since the epoch. */
		public long timestamp;

		private Playlist playlist;
		/**
		 * Holds the parsed file from open until readPlaylist, so open must succeed before
		 * readPlaylist is called.
		 */
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file and its save time. A missing file is FileNotFoundException. */
		public void open(Context context, String filename) throws IOException {
			mode = LoadMode.READING;
			try {
				InputStream in = context.openFileInput(filename);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[8192];
					// A cancel stops the copy at the next buffer and returns without parsing,
					// which leaves mode CANCELLED and json as it was.
					for (int n; (n = in.read(buffer)) > 0 && mode != LoadMode.CANCELLED; ) {
						bytes.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				if (mode == LoadMode.CANCELLED) {
					return;
				}
				json = new JSONObject(bytes.toString("UTF-8"));
				// 'saved' is the time save wrote, in ms; a file without it throws JSONException,
				// which becomes an IOException.
				timestamp = json.getLong("saved");
				mode = LoadMode.IDLE;
			} catch (JSONException e) {
				// Only parse errors set FAILED; an I/O error while reading the file passes through
				// with mode left at READING.
				mode = LoadMode.FAILED;
				throw new IOException("Unreadable playlist " + filename, e);
			}
		}

		/** The playlist of the file that open read. */
		public Playlist readPlaylist(Context context) throws IOException {
			try {
				// Values are read back under the names save wrote: each public String field of
				// Playlist by its own name, then the modes, tracks, order and currentIndex.
				JSONObject object = json.getJSONObject("playlist");
				Playlist result = new Playlist();
				for (Field field : Playlist.class.getFields()) {
					// A String field missing from the file keeps the value a new Playlist starts
					// with.
					if (field.getType() == String.class && object.has(field.getName())) {
						field.set(result, object.getString(field.getName()));
					}
				}
				result.repeatMode = PlaylistRepeatMode.valueOf(object.getString("repeatMode"));
				result.shuffleMode = PlaylistShuffleMode.valueOf(object.getString("shuffleMode"));
				JSONArray tracks = object.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					// 'source' holds a TrackType constant's name; any other value makes valueOf
					// throw IllegalArgumentException, which is caught below.
					AudioItem item = new AudioItem(track.getString("title"), track.getString("description"), track.getString("uri"), AudioItem.TrackType.valueOf(track.getString("source")));
					item.artist = track.getString("artist");
					item.album = track.getString("album");
					item.year = track.getString("year");
					result.items.add(item);
				}
				JSONArray order = object.getJSONArray("order");
				result.order = new int[order.length()];
				for (int i = 0; i < result.order.length; i++) {
					result.order[i] = order.getInt(i);
				}
				// setCurrentIndex turns a saved index outside the tracks just read into -1.
				result.setCurrentIndex(object.getInt("currentIndex"));
				return result;
			} catch (JSONException | IllegalAccessException | IllegalArgumentException e) {
				mode = LoadMode.FAILED;
				throw new IOException("Unreadable playlist", e);
			}
		}

		/** Writes the playlist given to the constructor, stamped with the time now. */
		public void save(Context context, String filename) throws IOException {
			mode = LoadMode.WRITING;
			try {
				JSONObject object = new JSONObject();
				for (Field field : Playlist.class.getFields()) {
					// Null String fields are left out and come back from readPlaylist with their
					// starting values.
					if (field.getType() == String.class && field.get(playlist) != null) {
						object.put(field.getName(), field.get(playlist));
					}
				}
				object.put("repeatMode", playlist.repeatMode.name());
				object.put("shuffleMode", playlist.shuffleMode.name());
				object.put("currentIndex", playlist.currentIndex);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("title", item.title).put("description", item.description).put("uri", item.uri)
							.put("artist", item.artist).put("album", item.album).put("year", item.year).put("source", item.source.name()));
				}
				object.put("tracks", tracks);
				JSONArray order = new JSONArray();
				for (int track : playlist.order) {
					order.put(track);
				}
				object.put("order", order);
				timestamp = System.currentTimeMillis();
				// The file is one JSON object holding 'saved', the time in ms, and 'playlist', all
				// the fields above.
				byte[] data = new JSONObject().put("saved", timestamp).put("playlist", object).toString().getBytes("UTF-8");
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(data);
				} finally {
					out.close();
				}
				mode = LoadMode.IDLE;
			} catch (JSONException | IllegalAccessException e) {
				mode = LoadMode.FAILED;
				throw new IOException("Cannot write playlist " + filename, e);
			}
		}

		public boolean isReading() {
			return mode == LoadMode.READING;
		}

		public boolean isWriting() {
			return mode == LoadMode.WRITING;
		}

		public boolean isCancelled() {
			return mode == LoadMode.CANCELLED;
		}

		public boolean isFailed() {
			return mode == LoadMode.FAILED;
		}
	}

}
