/*
 * Tests how Playlist is built, saved and stepped through. Playlists are built from a screen's
 * resource arrays, from raw arrays whose entries are playlist files, and from m3u files served
 * over loopback by AudioHost. A built playlist is saved as JSON and read back through
 * PlaylistLoader. Tests also cover how next and previous move the current index under each repeat
 * mode, and the order that shuffle gives.
 */
package com.IxriVia.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import remote.AudioHost;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * path and playlistId must be set before fromResources, because the built playlist takes its
	 * folder from path, as buildsFromAScreensArrays checks. ScreenTest.playlist derives the same
	 * path from the class name.
	 */
	static Playlist screenPlaylist(Context context) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		expander.path = "Audio551286/playlist_993293_503402_551286";
		expander.playlistId = "com.IxriVia.sansinternet.Audio551286";
		return expander.fromResources(context, R.array.Audio551286_track_files, R.array.Audio551286_track_titles,
				R.array.Audio551286_track_descriptions, R.array.Audio551286_track_types).build();
	}

	@Test
	public void buildsFromAScreensArrays() {
		Playlist playlist = screenPlaylist(context);
		assertEquals(2, playlist.size());
		assertEquals("North Wind", playlist.getItem(0).title);
		assertEquals("north_wind.ogg", playlist.getUrl(0));
		assertTrue(playlist.getItem(1).isAsset());
		assertEquals("Audio551286/playlist_993293_503402_551286", playlist.folder);
		// A fresh playlist has no current track, so the first next gives index 0.
		assertEquals(-1, playlist.getCurrentIndex());
		// The same check is true for Audio551134's arrays in expandsABundledPlaylistFile, so it
		// tells the two screens' arrays apart.
		assertFalse(Playlist.isExpandable(context, R.array.Audio551286_track_types, R.array.Audio551286_track_files));
	}

	@Test
	public void takesRelativeEntriesBesideTheirPlaylistFile() throws Exception {
		File folder = Files.createTempDirectory("lists").toFile();
		// The #EXTM3U header line gives no item. song.ogg is relative, so it resolves against the
		// playlist's own URL and becomes host.url("song.ogg").
		Files.write(new File(folder, "remote.m3u").toPath(), "#EXTM3U\nsong.ogg\n".getBytes("UTF-8"));
		// near.ogg resolves against local.m3u's folder, while the absolute /music/far.ogg is kept
		// as written. The two list entries therefore expand into three items, one from remote.m3u
		// and two from local.m3u, in list order.
		Files.write(new File(folder, "local.m3u").toPath(), "near.ogg\n/music/far.ogg\n".getBytes("UTF-8"));
		Files.write(new File(folder, "song.ogg").toPath(), "OggS".getBytes("UTF-8"));
		AudioHost host = new AudioHost(folder);
		Playlist playlist = new Playlist.PlaylistExpander("id", "Lists").expand(new String[] {host.url("remote.m3u"), new File(folder, "local.m3u").getPath()},
				new String[] {"Remote", "Local"}, new String[] {"", ""}, new String[] {"remote", "file"}).build();
		assertEquals(host.url("song.ogg"), playlist.getItem(0).uri);
		// Reading through the resolved URL returns the four bytes of "OggS", so the URL really
		// reaches a file the host serves. near.ogg is never created, because only its path is
		// checked.
		assertEquals(4, new URL(playlist.getItem(0).uri).openStream().read(new byte[8]));
		assertEquals(new File(folder, "near.ogg").getPath(), playlist.getItem(1).uri);
		assertEquals("/music/far.ogg", playlist.getItem(2).uri);
		host.stop();
	}

	@Test
	public void expandsABundledPlaylistFile() {
		assertTrue(Playlist.isExpandable(context, R.array.Audio551134_track_types, R.array.Audio551134_track_files));
		new Playlist.PlaylistExpander(context);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Road");
		expander.path = "Audio551134/playlist_993293_503402_551134";
		Playlist playlist = expander.expand(context.getResources().getStringArray(R.array.Audio551134_track_files),
				context.getResources().getStringArray(R.array.Audio551134_track_titles),
				context.getResources().getStringArray(R.array.Audio551134_track_descriptions),
				context.getResources().getStringArray(R.array.Audio551134_track_types)).build();
		assertEquals(3, playlist.size());
		assertEquals("Open Road", playlist.getItem(0).title);
		assertEquals("city_lights.ogg", playlist.getUrl(1));
		assertEquals("Night Drive", playlist.getItem(2).title);
		// The title comes from the expander's constructor, not from the arrays.
		assertEquals("Road", playlist.title);
		// A playlist file that can't be read fails the expansion.
		Playlist.PlaylistExpander broken = new Playlist.PlaylistExpander("id", "Road");
		broken.path = "nowhere";
		// build() signals the failure by returning null rather than by throwing.
		assertNull(broken.expand(new String[] {"x.m3u"}, new String[] {"x"}, new String[] {""}, new String[] {"asset"}).build());
	}

	@Test
	public void savesAndLoadsBackWithItsSaveTime() throws Exception {
		Playlist playlist = screenPlaylist(context);
		playlist.repeatMode = Playlist.PlaylistRepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(1);
		// The save time is bounded by clocks read before save and after open, so the check holds
		// however fast the machine is.
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(playlist).save(context, "test.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// open must come before readPlaylist; it is also where a missing file fails, as checked
		// below.
		loader.open(context, "test.json");
		assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
		Playlist loaded = loader.readPlaylist(context);
		// Equality is checked piecewise: identity, order, size, and each item's matches, followed
		// by current index, folder and repeat mode.
		assertTrue(loaded.isSameAs(playlist) && loaded.hasSameOrder(playlist) && loaded.size() == playlist.size());
		for (int i = 0; i < playlist.size(); i++) {
			assertTrue(loaded.getItem(i).matches(playlist.getItem(i)));
		}
		assertEquals(1, loaded.getCurrentIndex());
		assertEquals(playlist.folder, loaded.folder);
		assertEquals(Playlist.PlaylistRepeatMode.ALL_TRACKS, loaded.repeatMode);
		try {
			new Playlist.PlaylistLoader().open(context, "missing.json");
			throw new AssertionError("a missing file must be FileNotFoundException");
		} catch (FileNotFoundException expected) {
		}
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist playlist = screenPlaylist(context);
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
		// OFF: nothing after the last track.
		assertFalse(playlist.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(1, playlist.getCurrentIndex());
		// ONE_TRACK repeats at the end of a track, but a user's next moves on.
		playlist.repeatMode = Playlist.PlaylistRepeatMode.ONE_TRACK;
		assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(1, playlist.getCurrentIndex());
		// ALL_TRACKS wraps both ways.
		playlist.repeatMode = Playlist.PlaylistRepeatMode.ALL_TRACKS;
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(1, playlist.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		String[] files = new String[20];
		String[] texts = new String[20];
		String[] types = new String[20];
		for (int i = 0; i < 20; i++) {
			files[i] = i + ".ogg";
			texts[i] = "t" + i;
			types[i] = "asset";
		}
		Playlist playlist = expander.expand(files, texts, texts, types).build();
		// The current index is set before shuffle, so the shuffled order starts from track 7.
		playlist.setCurrentIndex(7);
		playlist.shuffleMode = Playlist.PlaylistShuffleMode.SHUFFLE;
		playlist.shuffle();
		// LinkedHashSet keeps the visiting order, and its add returns false on a repeat, so the
		// assert inside the loop catches any track played twice. The loop ends when next returns
		// false after all 20 tracks.
		Set<Integer> seen = new LinkedHashSet<Integer>();
		seen.add(playlist.getCurrentIndex());
		while (playlist.next(Playlist.AdvanceReason.MANUAL)) {
			assertTrue(seen.add(playlist.getCurrentIndex()));
		}
		assertEquals(20, seen.size());
		assertEquals(Integer.valueOf(7), seen.iterator().next());
		// The others do not follow in the list's own order.
		Integer[] visited = seen.toArray(new Integer[0]);
		boolean ascending = true;
		// The loop starts at 2, so it compares only the 19 tracks after 7. A random order puts
		// them in ascending order with a chance of 1 in 19!, so a false failure is negligible.
		for (int i = 2; i < visited.length; i++) {
			ascending &= visited[i] > visited[i - 1];
		}
		assertFalse(ascending);
	}
}
