/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, one queued
 * intent at a time. It reports each outcome with a local broadcast and persists a PlaylistStatus
 * in shared preferences, so getStatus and the isXxx helpers can answer from any context. The
 * static currentPlaylist holds the last loaded or expanded playlist and is the input of EXPAND and
 * SAVE, so a successful LOAD or a call to setCurrentPlaylist must come first. CANCEL is acted on
 * in onStartCommand on the main thread, which sets a flag and cancels the loader or expander while
 * a queued intent is still running.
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

public class Audio550924_PlaylistManager extends IntentService {
	private static final String PREFERENCES_NAME = "com.IxriVia.sansinternet.Audio550924.PlaylistManager";
	private static final String ACTION_LOAD = "com.IxriVia.sansinternet.Audio550924.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.IxriVia.sansinternet.Audio550924.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.IxriVia.sansinternet.Audio550924.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.IxriVia.sansinternet.Audio550924.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.IxriVia.sansinternet.Audio550924.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.IxriVia.sansinternet.Audio550924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.IxriVia.sansinternet.Audio550924.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.IxriVia.sansinternet.Audio550924.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.IxriVia.sansinternet.Audio550924.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.IxriVia.sansinternet.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECONDS = "com.IxriVia.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.IxriVia.sansinternet.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.IxriVia.sansinternet.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.IxriVia.sansinternet.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.IxriVia.sansinternet.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.IxriVia.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.IxriVia.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.IxriVia.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * 86400000 ms is 24 hours; it applies only when a LOAD intent carries no max-age extra.
	 */
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECONDS = 86400000L;

	/**
	 * Being static, this field is shared by every instance of the service in the process and
	 * outlives onDestroy.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * The volatile fields are written on the worker thread and read on the main thread in
	 * onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status;
	/**
	 * Only onStartCommand sets this flag, and this class does not clear it, so it lasts for the
	 * lifetime of this service instance.
	 */
	private volatile boolean cancelled;

	public Audio550924_PlaylistManager() {
        super("Audio550924_PlaylistManager");
        // This initial status lives only in memory; preferences are not written until setStatus is
        // called.
        status = PlaylistStatus.UNKNOWN;
    }
	
	static Intent createLoadIntent(Context ctxt, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctxt, Audio550924_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
        // maxAge > 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
        return intent;
	}
	
	/**
	 * Opens the file first to read its timestamp, then reads the body only when it is not stale.
	 * Example: maxAge 86400000 with a timestamp 25 hours old gives an age of 90000000, so the
	 * status is STALE and the method returns null. A future timestamp (negative age) also counts
	 * as stale. A cancelled or failed open returns null and leaves the status as the caller set
	 * it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
        	try {
        		// Sampling the time before open keeps the time spent opening out of the age.
        		long now = System.currentTimeMillis();
				loader.open(this, filename);
	        	if ((!loader.isCancelled()) && (!loader.isFailed())) {
					long playlistAge = now - loader.timestamp;
					if ((maxAge > 0) && ((playlistAge < 0) || (playlistAge > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {		
		        		playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
	        	}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException catch, because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
		return playlist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper ctxt) {
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		PlaylistStatus resultStatus = defaultStatus;
		SharedPreferences settings = ctxt.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if ((settings != null) && settings.contains("STATUS")) {
			// A stored name that is not a PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			resultStatus = PlaylistStatus.valueOf(settings.getString("STATUS", defaultStatus.name()));
		}
		return resultStatus;
	}
	
	/**
	 * The prefix of this manager's actions and broadcasts: PREFERENCES_NAME plus a trailing dot.
	 */
	public static String getPrefix() {
		return "com.IxriVia.sansinternet.Audio550924.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename. That path and an IOException both end
	 * in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saveOK = false;
		
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			// While the status is SAVING, onDestroy leaves the loader running, so the write can
			// finish.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					saveOK = true;
					setStatus(PlaylistStatus.SAVED);
					
					// Broadcast success
		            Intent localIntent = new Intent();
		            localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            localIntent.putExtra(EXTRA_FILENAME, filename);
		            broadcaster.sendBroadcast(localIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (!saveOK) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Keeps the in-memory field and the preferences in step; commit writes synchronously, so a
	 * getStatus call made afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status name is always included; the filename and playlist id are added only when they
	 * are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
        	localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(localIntent);		
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper ctxt) {
		return (getStatus(ctxt) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctxt) {
		PlaylistStatus status = getStatus(ctxt);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctxt) {
		PlaylistStatus status = getStatus(ctxt);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
        super.onCreate();
        // The broadcaster is created here, before any intent is handled, and every broadcast path
        // depends on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// An active read or write is cancelled on destroy, except during SAVING.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isReading() || loader.isWriting())) {
			loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
		}		
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This default of 24 hours applies only when the extra is absent; createLoadIntent
				// always sets 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECONDS);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked before the result, so a cancelled load reports
				// CANCELLED_LOADING even if a playlist was read.
				if ((cancelled) || 
					((loader != null) && (loader.isCancelled())) || 
					((expander != null) && (expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
			            Intent localIntent = new Intent();
			            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            // currentPlaylist changes only when a load succeeds.
			            currentPlaylist = playlist;
			            localIntent.putExtra(EXTRA_FILENAME, filename);
			            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			            broadcaster.sendBroadcast(localIntent);
					}
				} else {
		            // This covers stale, missing, unreadable, and cancelled or failed opens; the
		            // status extra tells receivers which one occurred.
		            Intent localIntent = new Intent();
		            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            localIntent.putExtra(EXTRA_STATUS, this.status.name());
		            localIntent.putExtra(EXTRA_FILENAME, filename);
		            broadcaster.sendBroadcast(localIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist compiledPlaylist = currentPlaylist;
				// EXPAND works on currentPlaylist, so without an earlier load it fails with
				// ERROR_EXPANDING and the error broadcast carries no filename or id.
				if (compiledPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = compiledPlaylist.id;
				// These four ids must name string-array resources; the arrays are handed to the
				// expander together.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, but savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, compiledPlaylist.id);
					return;
				} else {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(compiledPlaylist.id, compiledPlaylist.title);
						if (expander != null) {
							String compiledPlaylistFiles[] = res.getStringArray(filesResId);
							String compiledPlaylistTitles[] = res.getStringArray(titlesResId);
							String compiledPlaylistDescriptions[] = res.getStringArray(descriptionsResId);
							String compiledPlaylistTrackTypes[] = res.getStringArray(trackTypesResId);
							expander.path = compiledPlaylist.folder;
							expander.author = compiledPlaylist.author;
							expander.genre = compiledPlaylist.genre;
							expander.description = compiledPlaylist.description;
							expander.coverArt = compiledPlaylist.coverArt;
							expandedPlaylist = expander.expand(compiledPlaylistFiles, compiledPlaylistTitles, compiledPlaylistDescriptions, compiledPlaylistTrackTypes).build();
						}
					}
				}
				// Cancellation is checked again after expanding, because a CANCEL can arrive while
				// expand is running.
				if ((expander != null) && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);						
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
			            Intent localIntent = new Intent();
			            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            // Replacing currentPlaylist means a later SAVE writes the expanded
			            // playlist.
			            currentPlaylist = expandedPlaylist;
			            localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			            broadcaster.sendBroadcast(localIntent);							
					}
					// The save runs after the expanded broadcast, moving the status on to SAVED or
					// ERROR_SAVING.
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) { 
				// Cancellation is handled in onStartCommand
			}
		}
	
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf with no start id stops the service, so onDestroy runs once the current
				// intent finishes.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
