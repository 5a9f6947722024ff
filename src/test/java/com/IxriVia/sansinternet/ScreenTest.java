/*
 * Gives each screen test a device: in @Before it creates AudioService through SystemServices and
 * registers the media facts. Its helpers build a playlist the way a screen would and feed it to a
 * manager through a saved file followed by SystemServices.run. Other helpers open a screen by
 * tapping its row in the launcher, lay out the RecyclerView so rows exist, and pick a context menu
 * item by its shown title. registerTags makes the shadow retriever answer with given tags for one
 * bundled asset.
 */
package com.IxriVia.sansinternet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * What the screens' tests share: the device's audio service and media facts, the screen opened
 * from the launcher, its rows and context menu, and a playlist of its own.
 */
abstract class ScreenTest {

	final Context context = RuntimeEnvironment.getApplication();
	final SystemServices system = new SystemServices();
	/**
	 * Replaced before every test, while system lives as long as the test instance.
	 */
	AudioService audioService;

	@Before
	public void startTheDevice() {
		audioService = system.create(AudioService.class);
		AudioServiceTest.registerMedia();
	}

	/** A playlist with the screen's id and asset folder, of the tracks given as in the arrays. */
	Playlist playlist(Class<?> screen, String[] files, String[] titles, String[] descriptions, String[] types) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		// For a class named Audio551286, substring(5) drops the five letters of "Audio". The path
		// becomes "Audio551286/playlist_993293_503402_551286", which is the same path PlaylistTest
		// sets by hand.
		expander.path = screen.getSimpleName() + "/playlist_993293_503402_" + screen.getSimpleName().substring(5);
		expander.playlistId = screen.getName();
		return expander.expand(files, titles, descriptions, types).build();
	}

	/** Saves the playlist as the screen's manager does, then has the manager load it. */
	void loadThroughManager(Class<?> screen, Intent load, Playlist playlist) throws Exception {
		// The file is saved before the start, so the manager finds it when run() delivers the
		// intent.
		new Playlist.PlaylistLoader(playlist).save(context, screen.getSimpleName() + "_playlist.json");
		context.startService(load);
		system.run();
	}

	/** Opens the screen as the launcher does: its row in the launcher's list, tapped. */
	static <T extends Activity> ActivityController<T> openFromLauncher(Class<T> screen) {
		MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
		ListView list = LauncherTest.list(launcher);
		// Rows are tapped in turn, and after each tap the started intent is taken off the queue,
		// so the next check sees only the next row's intent.
		for (int i = 0; i < list.getCount(); i++) {
			list.performItemClick(null, i, i);
			Intent opened = Shadows.shadowOf(launcher).getNextStartedActivity();
			if (opened.getComponent().getClassName().equals(screen.getName())) {
				// setup() takes the screen through create, start and resume with the launcher's
				// own intent, so its extras are those the launcher sends.
				return Robolectric.buildActivity(screen, opened).setup();
			}
		}
		throw new AssertionError(screen + " is not in the launcher");
	}

	static View row(Activity screen, int index) {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		// A RecyclerView has no child views until it is measured and laid out. Only rows that fit
		// in 720x1280 exist, so index counts laid-out rows.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 720, 1280);
		return recycler.getChildAt(index);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Long-presses a row and picks the context menu item with that title. */
	static void contextMenu(Activity screen, int index, int titleId) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// createContextMenu fills the menu the way a long press would. Items are then matched by
		// their localized title, not by id.
		row(screen, index).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equals(screen.getString(titleId))) {
				screen.onContextItemSelected(item);
				return;
			}
		}
		throw new AssertionError("no context menu item " + screen.getString(titleId));
	}

	/** The device's part: the tags that its retriever reads from a bundled track. */
	static void registerTags(Context context, String asset, String artist, String album, String year) throws Exception {
		// The key made from a descriptor is its offset alone, so a later openFd of the same asset
		// gives an equal DataSource even though the descriptor object differs. The metadata
		// registered here is therefore what the app's retriever finds.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		AssetFileDescriptor afd = context.getAssets().openFd(asset);
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
	}

}
