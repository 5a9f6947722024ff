/*
 * Runs playlist load, expand and save requests one at a time on the service's background worker,
 * choosing the work by intent action and reporting each outcome through local broadcasts. Progress
 * is stored in a volatile field and also in a private preferences file, so the static query
 * methods can read it from any context. A loaded or expanded playlist is kept in a static field,
 * and later expand and save requests start from it, so a load or expand must succeed first. A
 * cancel request is handled as it arrives, ahead of the queue, by flagging the running loader or
 * expander.
 */
package com.IxriVia.sansinternet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio551134_PlaylistManager extends IntentService {
	/**
	 * Kept in fields rather than locals so that onStartCommand and onDestroy, which run on the
	 * main thread, can cancel whatever the worker is currently using; volatile makes each new
	 * assignment visible across those threads.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set by a cancel request, this stays true for the life of this service instance, so any
	 * later load or expand handled by the same instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the value last written to preferences; broadcastError and the not-loaded broadcast
	 * read it, so set it before sending them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so it outlives each service instance and is shared with callers through the static
	 * getter and setter.
	 */
	private static Playlist currentPlaylist;
	
	public Audio551134_PlaylistManager() {
		super("Audio551134_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio551134_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
		
		return intent;
	}
	
	/**
	 * Returns null on cancel, loader failure, staleness, a missing file or an I/O error. Every
	 * case except cancel and failure also records a status. A result is reported to AudioService
	 * before the caller sends its broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before opening so that a slow open does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.isCancelled() || loader.isFailed())
					return null;
				
				long age = now - loader.timestamp;
				// With a maximum age of 86400000 and a timestamp 90000000 ms old, age exceeds the
				// limit and the playlist counts as STALE; a timestamp in the future (negative age)
				// is stale too; a maximum of 0 or less skips the check.
				if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				result = loader.readPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);
					
				AudioService.onPlaylistLoaded(result);

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored; valueOf throws if the stored text does not
	 * match a PlaylistStatus constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences( PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(KEY_STATUS)) {
				String status = preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				result =  PlaylistStatus.valueOf(status);
			}
		}
		
		return result;
	}
	
	public static String getPrefix() {
		return PACKAGE_NAME + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING; otherwise the
	 * status moves SAVING, then SAVED or ERROR_SAVING, and the saved broadcast carries the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
		
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
				
					setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					
				} catch (IOException e) {
					e.printStackTrace();
				
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
				
		
		}			
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		
		SharedPreferences preferences = getSharedPreferences( PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra is the field's current value, so every caller sets the error status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);		
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	// Expanding also reads the playlist, so it counts as loading
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus current = getStatus(context);
		return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus current = getStatus(context);
		return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
	}

	
	// Public final static constants
	public final static String PACKAGE_NAME = "com.IxriVia.sansinternet.Audio551134.PlaylistManager";
	
	public final static long	DEFAULT_MAX_AGE_MILLISECS = 0;	// milliseconds	
	
	
	/**
	 * The preferences file is named after the package constant; the status is stored under a
	 * single key.
	 */
	final private static String PREFS_NAME 				= PACKAGE_NAME,
								KEY_STATUS 				= "STATUS";


	final public static String	ACTION_LOAD_PLAYLIST 	= PACKAGE_NAME + ".action.LOAD",
								ACTION_EXPAND_PLAYLIST 	= PACKAGE_NAME + ".action.EXPAND",
								ACTION_SAVE_PLAYLIST 	= PACKAGE_NAME + ".action.SAVE",
				
								ACTION_CANCEL 			= PACKAGE_NAME + ".action.CANCEL";
					
	final public static String	BROADCAST_ERROR 					= PACKAGE_NAME + ".broadcast.ERROR",
								BROADCAST_PLAYLIST_LOADED 			= PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED",
								BROADCAST_PLAYLIST_NOT_LOADED 		= PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED",
								BROADCAST_PLAYLIST_EXPANDED 		= PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED",
								BROADCAST_PLAYLIST_SAVED 			= PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";
	
	final public static String	EXTRA_FILENAME 						= "com.IxriVia.sansinternet.PlaylistManager.extra.FILENAME",
								EXTRA_STATUS 						= "com.IxriVia.sansinternet.PlaylistManager.extra.STATUS",
								EXTRA_PLAYLIST_ID 					= "com.IxriVia.sansinternet.PlaylistManager.extra.PLAYLIST_ID",
								EXTRA_FILES_RES_ID 					= "com.IxriVia.sansinternet.PlaylistManager.extra.FILES_RES_ID",
								EXTRA_TITLES_RES_ID 				= "com.IxriVia.sansinternet.PlaylistManager.extra.TITLES_RES_ID",
								EXTRA_DESCRIPTIONS_RES_ID 			= "com.IxriVia.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								EXTRA_TRACK_TYPES_RES_ID 			= "com.IxriVia.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID",
								EXTRA_MAX_AGE_MILLISECS 			= "com.IxriVia.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS",
								EXTRA_SAVE_AFTER_EXPANDING 			= "com.IxriVia.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
							
    @Override
	public void onCreate() {
	   super.onCreate();
	   broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    
    @Override
	public void onDestroy() {
		// A loader that is writing during a save is left alone so the file is not abandoned
		// midway; otherwise an active loader or expander is cancelled before the service goes
		// away.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isReading() || loader.isWriting()))
			loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
    
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Intent broadcast = null;

			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day is used only when the extra is absent; intents from createLoadIntent
				// always carry 0, which turns off the staleness check.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename != null) && ("".equals(filename) == false)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked before the result, so a cancel that arrives during loading wins even
					// if a playlist was read.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist current = getCurrentPlaylist();
				String currentPlaylistId = ((current != null) ? current.id : null);
				Playlist playlist = null;
										
				if (current != null) {
					// Missing extras default to resource id 0, so callers must supply all four
					// string-array ids.
					final int filesId 			= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId 			= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId 	= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId 		= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename		= intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a null filename with the flag set still yields
					// true, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (("".equals(filename) == false) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (current != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expanded playlist keeps the current one's id, title, folder,
							// info, notes, details and extras, and takes its tracks from the four
							// resource arrays.
							expander = new Playlist.PlaylistExpander(current.id, current.title);
							if (expander != null) {
								String[] files 			= resources.getStringArray(filesId);
								String[] titles 		= resources.getStringArray(titlesId);
								String[] descriptions 	= resources.getStringArray(descriptionsId);
								String[] trackTypes 	= resources.getStringArray(trackTypesId);
								expander.path = current.folder;
								expander.info = current.info;
								expander.notes = current.notes;
								expander.details = current.details;
								expander.extras = current.extras;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							} 
						}
					} 
					
										
					// A cancel that lands while expand runs is detected here, after the work, and
					// takes precedence over a built playlist.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {
							broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						// Runs only after the expanded playlist has been broadcast, so a save
						// failure is reported separately and does not undo the expansion.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current now, which may be null if nothing has been
				// loaded or expanded, giving ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing here. The cancel indicator has already been set.
			}
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while an earlier request is still running on the worker; the cancel intent itself
		// is still queued and does nothing in onHandleIntent.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
