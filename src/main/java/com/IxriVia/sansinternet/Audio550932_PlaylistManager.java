/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Each step records a PlaylistStatus
 * both in memory and in SharedPreferences, so other components can query progress through the
 * static getStatus helpers without binding to the service. The most recent loaded or expanded
 * playlist is kept in a static field shared with callers. Cancel requests are caught on the main
 * thread in onStartCommand and flag the active loader or expander.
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

public class Audio550932_PlaylistManager extends IntentService {
	
	/**
	 * Default maximum age of a saved playlist: 86,400,000 ms, which is 24 hours. It applies only
	 * when a load intent lacks the max-age extra.
	 */
	static final long MAX_FRESH_MILLISECS = 86400000L;
	
	// Action intents.
	
	static private final String ACTION_LOAD 	= "com.IxriVia.sansinternet.Audio550932.PlaylistManager.action.LOAD";
	static private final String ACTION_EXPAND 	= "com.IxriVia.sansinternet.Audio550932.PlaylistManager.action.EXPAND";
	static private final String ACTION_SAVE 	= "com.IxriVia.sansinternet.Audio550932.PlaylistManager.action.SAVE";
	static private final String ACTION_CANCEL 	= "com.IxriVia.sansinternet.Audio550932.PlaylistManager.action.CANCEL";
	
	// Parameters / extra data.
	
	static private final String EXTRA_FILENAME 					= "com.IxriVia.sansinternet.PlaylistManager.extra.FILENAME";
	static private final String EXTRA_PLAYLIST_ID 				= "com.IxriVia.sansinternet.PlaylistManager.extra.PLAYLIST_ID";
	static private final String EXTRA_FILES_RES_ID				= "com.IxriVia.sansinternet.PlaylistManager.extra.FILES_RES_ID";
	static private final String EXTRA_TITLES_RES_ID				= "com.IxriVia.sansinternet.PlaylistManager.extra.TITLES_RES_ID";
	static private final String EXTRA_DESCRIPTIONS_RES_ID		= "com.IxriVia.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static private final String EXTRA_TRACK_TYPES_RES_ID		= "com.IxriVia.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static private final String EXTRA_MAX_AGE_MILLISECS			= "com.IxriVia.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static private final String EXTRA_STATUS						= "com.IxriVia.sansinternet.PlaylistManager.extra.STATUS";
	/**
	 * Expansion saves only when this flag is true and the filename is not the empty string.
	 */
	static private final String EXTRA_SAVE_AFTER_EXPANDING 		= "com.IxriVia.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * All broadcast action names below are built from this prefix, so receivers can match them
	 * with the same string.
	 */
	public static String getPrefix() {
		return "com.IxriVia.sansinternet.Audio550932.PlaylistManager.";
	}
	
	// Broadcast intents.
	
	static private final String BROADCAST_PLAYLIST_LOADED 		= getPrefix() + "broadcast.PLAYLIST_LOADED";
	static private final String BROADCAST_PLAYLIST_NOT_LOADED 	= getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static private final String BROADCAST_PLAYLIST_EXPANDED 	= getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static private final String BROADCAST_PLAYLIST_SAVED 		= getPrefix() + "broadcast.PLAYLIST_SAVED";
	static private final String BROADCAST_ERROR 				= getPrefix() + "broadcast.ERROR";
	
	/**
	 * The status is stored under the key "STATUS" in this preferences file. It therefore outlives
	 * this service instance and can be read by the static getStatus.
	 */
	static private final String STATUS_PREFS_NAME = "com.IxriVia.sansinternet.Audio550932.PlaylistManager";
	
	// Objects.
	
	private volatile PlaylistStatus status;
	/**
	 * Static and unsynchronized. It is written by setCurrentPlaylist from callers and by the two
	 * broadcast helpers on the worker thread.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Volatile because cancel() sets it on the main thread while onHandleIntent reads it on the
	 * worker thread.
	 */
	private volatile boolean cancelled;
    /**
     * Replaced by each load or save and each expansion. It is read from the main thread by
     * cancel() and onDestroy(), hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    
    // Override methods.
	
    public Audio550932_PlaylistManager() {
        super("Audio550932_PlaylistManager");
        // Sets only the in-memory value; the stored status is unchanged until the first setStatus
        // call.
        status = PlaylistStatus.UNKNOWN;
    }
    
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	// Must be ready before any broadcast; onCreate runs before onHandleIntent receives its
    	// first intent.
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
    

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// A cancel has to act here, on the main thread. In onHandleIntent it would only run after
    	// the current queued work had finished.
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action))
    			cancel();
    	}
    	
        // The cancel intent is still queued and later reaches the empty ACTION_CANCEL branch.
        return super.onStartCommand(intent, flags, startId);
    }
    
    
    @Override
    public void onDestroy() {
    	// An active load is marked cancelled. A loader still reading or writing while the status
    	// is SAVING is left alone, so a save is not interrupted.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
    		loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
    	}
    	if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
    	
    	super.onDestroy();
    }
    
    
    // Static methods.
    
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio550932_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a saved file is
        // accepted whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    
    /**
     * Reads the persisted status, so the result reflects the last setStatus call even when no
     * service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    
    // Private methods.
    
    
    private void cancel() {
    	cancelled = true;
    	if (loader != null) loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
    	if (expander != null) expander.cancel();
    	
    	// Stops the service; onDestroy then cancels any loader or expander that is still running.
    	stopSelf();
    }
    
    
    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed, with the
     * status recording which case applied. If the loader is cancelled or failed, no status is set
     * and it stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		try {
    			// Captured before open so that the time spent reading the file does not count
    			// toward the age.
    			final long start = System.currentTimeMillis();
    			loader.open(this, filename);
    			
    			if (!loader.isCancelled() && !loader.isFailed()) {
    				if (maxAgeMillis > 0) {
    					final long age = start - loader.timestamp;
    					// Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms
    					// before start, the age exceeds the limit and the file is STALE. A
    					// timestamp later than start gives a negative age and is also treated as
    					// STALE.
    					if (age < 0 || age > maxAgeMillis) {
    						playlist = null;
    						setStatus(PlaylistStatus.STALE);
    						return playlist;
    					}
    				}
    				
    				playlist = loader.readPlaylist(this);
    				setStatus(PlaylistStatus.FRESH);
    				// AudioService is notified before onHandleIntent broadcasts the loaded
    				// playlist.
    				AudioService.onPlaylistLoaded(playlist);
    			}
    			
    		} catch (FileNotFoundException fnf) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException ioe) {
    			ioe.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	
    	return playlist;
    }
    

    /**
     * Success broadcasts PLAYLIST_SAVED and returns early. Invalid arguments or an IOException
     * leave ERROR_SAVING and fall through to the error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || filename == null || "".equals(filename))
    		setStatus(PlaylistStatus.ERROR_SAVING);
    	else {
    		setStatus(PlaylistStatus.SAVING);
    		
    		// Replaces the loader field, so onDestroy sees this writer; the SAVING status keeps it
    		// from being cancelled.
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader == null) 
    			return;
    		
    		try {
    			loader.save(this, filename);
    			
    			setStatus(PlaylistStatus.SAVED);
    			
    			final Intent intent = new Intent();
    			intent.setAction(BROADCAST_PLAYLIST_SAVED);
    			intent.addCategory(Intent.CATEGORY_DEFAULT);
    			intent.putExtra(EXTRA_FILENAME, filename);
    			broadcaster.sendBroadcast(intent);
    			
    			return;
    		} catch (IOException ioe) {
    			ioe.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_SAVING);
    		}
    	}
    	
		broadcastError(filename,  null);
    }
    
    
    /**
     * Sends the current status name, so setStatus must be called first to say which failure
     * occurred.
     */
    private void broadcastError(String filename, String playlistId) {
    	final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcaster.sendBroadcast(intent);
    }
    
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent == null) return;
    	
    	final String action = intent.getAction();
    	if (ACTION_LOAD.equals(action)) {
    		setStatus(PlaylistStatus.LOADING);
    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
    		// The 24-hour default applies only when the extra is absent; createLoadIntent always
    		// supplies 0.
    		final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_FRESH_MILLISECS);
    		
    		if (filename == null || "".equals(filename)) {
    			setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(filename, null);
    			return;
    		}
    		
    		Playlist playlist = loadPlaylist(filename, maxAgeMillis);
    		
			// Any cancellation overrides the result, even if a playlist was read. The check covers
			// the flag, the loader's state and any expander still held.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
						
    		if (playlist != null)
    			broadcastPlaylistLoaded(filename, playlist);
    		else {
    			// The status extra tells receivers why there is no playlist: STALE, NOT_FOUND,
    			// ERROR_LOADING, or LOADING when the loader failed.
    			final Intent outIntent = new Intent();
    			outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    			outIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			outIntent.putExtra(EXTRA_STATUS, status.name());
    			outIntent.putExtra(EXTRA_FILENAME, filename);
    			broadcaster.sendBroadcast(outIntent);
    		}
    	} else if (ACTION_EXPAND.equals(action)) {
    		setStatus(PlaylistStatus.EXPANDING);
    		// Local copy, so a concurrent setCurrentPlaylist cannot swap the playlist
    		// mid-expansion.
    		final Playlist livePlaylist = currentPlaylist;
    		if (livePlaylist != null) {
    			final String oldPlaylistId = livePlaylist.id;
    			// Resources.getStringArray throws NotFoundException for an id that does not exist,
    			// so callers must supply all four resource ids.
    			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// A null filename passes this check; savePlaylist then rejects it with
    			// ERROR_SAVING.
    			final boolean save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);
    			
    			Playlist playlist = null;
    			
    			if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, livePlaylist.id);
					return;
    			} else if (livePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(livePlaylist.id, livePlaylist.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] types = resources.getStringArray(trackTypesResId);
							expander.path = livePlaylist.folder;
							expander.description = livePlaylist.description;
							expander.copyright = livePlaylist.copyright;
							expander.author = livePlaylist.author;
							expander.homepage = livePlaylist.homepage;
							playlist = expander.expand(files, titles, descriptions, types).build();
						}
					}
    			}
    			
    			// A cancel that arrives during expansion is reported with the id of the playlist
    			// being expanded.
    			if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}
    			
    			if (playlist != null) {
    				setStatus(PlaylistStatus.EXPANDED);
    				AudioService.onPlaylistExpanded(playlist);
    				
    				broadcastPlaylistExpanded(playlist);
    				// Receivers get PLAYLIST_EXPANDED first, then either PLAYLIST_SAVED or an
    				// error.
    				if (save) savePlaylist(playlist, filename);
    			} else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, oldPlaylistId);
    				return;
    			}
    		} else {
    			// With no current playlist there is no id to report, so the error carries neither
    			// a filename nor an id.
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, null);
    			return;
    		}
    	} else if (ACTION_SAVE.equals(action)) {
    		setStatus(PlaylistStatus.SAVING);
    		// Saves whatever playlist is current; if it is null, savePlaylist reports
    		// ERROR_SAVING.
    		Playlist playlist = currentPlaylist;
    		String filename = intent.getStringExtra(EXTRA_FILENAME);
    		savePlaylist(playlist, filename);
    	} else if (ACTION_CANCEL.equals(action)) {
    		// Cancelling is handled in onStartCommand.
    	}
    }
    
    
    // Status persistence.
    
    
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
    	// Returns UNKNOWN if nothing is stored. valueOf throws IllegalArgumentException if the
    	// stored text is not a constant name.
    	if (prefs != null && prefs.contains("STATUS"))
    		status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	
    	return status;
    }
    
    
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	
    	SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("STATUS", status.name());
    			// commit writes synchronously, so once it returns, getStatus from another
    			// component sees the new value.
    			editor.commit();
    		}
    	}
    }
    
    
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Updated before sending, so receivers calling getCurrentPlaylist already see the new
			// playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
	
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// As in the loaded case, the expanded playlist becomes current before receivers are
			// notified.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
    
}
