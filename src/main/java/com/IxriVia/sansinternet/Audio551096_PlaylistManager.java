/*
 * An IntentService that takes load, expand and save requests for a playlist and handles them in
 * turn on its worker thread. It reports each outcome as a local broadcast and saves a
 * PlaylistStatus name in private SharedPreferences, which the static helpers read back for other
 * components. A load reads a saved file through PlaylistLoader and rejects it as stale when it is
 * older than a maximum age. An expand builds a fuller playlist from the static current playlist
 * plus four string-array resources through PlaylistExpander, then may save it. A cancel request is
 * caught in onStartCommand on the main thread, where it flags the volatile fields and stops the
 * service.
 */
package com.IxriVia.sansinternet;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.IxriVia.sansinternet.Playlist.PlaylistExpander;
import com.IxriVia.sansinternet.Playlist.PlaylistLoader;
import com.IxriVia.sansinternet.Playlist.PlaylistLoader.LoadMode;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio551096_PlaylistManager extends IntentService {

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Needs EXTRA_FILENAME and may take EXTRA_MAX_AGE_MILLISECS. createLoadIntent builds one of
     * these with the age check turned off.
     */
    public static final String ACTION_LOAD
            = "com.IxriVia.sansinternet.Audio551096.PlaylistManager.action.LOAD";

    /**
     * Works on getCurrentPlaylist(), so a load or setCurrentPlaylist must run first. It reads the
     * four *_RES_ID extras, EXTRA_FILENAME and EXTRA_SAVE_AFTER_EXPANDING.
     */
    public static final String ACTION_EXPAND
            = "com.IxriVia.sansinternet.Audio551096.PlaylistManager.action.EXPAND";

    /**
     * Writes whatever getCurrentPlaylist() holds to the file named by EXTRA_FILENAME.
     */
    public static final String ACTION_SAVE
            = "com.IxriVia.sansinternet.Audio551096.PlaylistManager.action.SAVE";

    /**
     * Acted on in onStartCommand. By the time it reaches onHandleIntent it does nothing.
     */
    public static final String ACTION_CANCEL
            = "com.IxriVia.sansinternet.Audio551096.PlaylistManager.action.CANCEL";

    /**
     * Carries EXTRA_FILENAME and EXTRA_PLAYLIST_ID. It is sent only after the static current
     * playlist has been replaced.
     */
    public static final String BROADCAST_PLAYLIST_LOADED
            = "com.IxriVia.sansinternet.Audio551096.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Carries EXTRA_STATUS, such as STALE or NOT_FOUND, so receivers can tell why no playlist came
     * back.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED
            = "com.IxriVia.sansinternet.Audio551096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED
            = "com.IxriVia.sansinternet.Audio551096.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED
            = "com.IxriVia.sansinternet.Audio551096.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Carries EXTRA_STATUS set by the failing step, plus the filename or playlist id when the
     * caller knew them.
     */
    public static final String BROADCAST_ERROR
            = "com.IxriVia.sansinternet.Audio551096.PlaylistManager.broadcast.ERROR";

    /**
     * This is the SharedPreferences key for the persisted status name, not an intent extra.
     */
    public static final String STATUS
            = "STATUS";

    public static final String EXTRA_STATUS
            = "com.IxriVia.sansinternet.PlaylistManager.extra.STATUS";

    public static final String EXTRA_FILENAME
            = "com.IxriVia.sansinternet.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_PLAYLIST_ID
            = "com.IxriVia.sansinternet.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_FILES_RES_ID
            = "com.IxriVia.sansinternet.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID
            = "com.IxriVia.sansinternet.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.IxriVia.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.IxriVia.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.IxriVia.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * A value of zero or less turns off the staleness check. If the extra is absent, the load
     * handler uses one day (86400000 ms).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS
            = "com.IxriVia.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String PREFIX = "com.IxriVia.sansinternet.Audio551096.PlaylistManager.";

    /**
     * This preferences file holds only the STATUS entry. setStatus writes it and getStatus reads
     * it from any context.
     */
    private static final String PREFS_NAME = "com.IxriVia.sansinternet.Audio551096.PlaylistManager";

    /**
     * Static, so it outlives each service instance. It links a load to a later expand or save and
     * is read by other classes through getCurrentPlaylist.
     */
    private static Playlist sCurrentPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set from onStartCommand on the main thread and read on the worker thread, hence volatile.
     * Once set, it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;

    /**
     * Holds the expander in use so that onStartCommand and onDestroy can cancel it from another
     * thread.
     */
    private volatile PlaylistExpander playlistExpander;

    /**
     * Holds the loader in use, whether loading or saving, so that a cancel can set its mode to
     * CANCELLED.
     */
    private volatile PlaylistLoader playlistLoader;

    /**
     * Mirrors the last value passed to setStatus. broadcastError and the not-loaded broadcast
     * report this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio551096_PlaylistManager() {
        super("Audio551096_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return sCurrentPlaylist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works without a running
     * service. It returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(android.content.ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                status = PlaylistStatus.valueOf(prefs.
                        getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Builds an explicit intent that targets this service class, so only this service receives it.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {

        Intent intent = new Intent(Audio551096_PlaylistManager.ACTION_LOAD,
                null, context, Audio551096_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, playlistFilename);

        /*
         * A max age of 0 disables the staleness check, so any saved copy
         * of the playlist is accepted.
         */
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    static boolean isExpanding(android.content.ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Also counts EXPANDING as loading, so callers treat an expand as part of getting the playlist
     * ready.
     */
    static boolean isLoading(android.content.ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(android.content.ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio551096_PlaylistManager.sCurrentPlaylist = currentPlaylist;
    }

    /**
     * Sends whatever status the caller set just before. Each caller therefore calls setStatus
     * first.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        android.content.Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (playlistFilename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The flow is open, then the age check, then a read. It returns null when the loader is
     * cancelled or failed (status stays as the caller set it), when the file is stale, missing or
     * unreadable, or when readPlaylist returns null.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The time is taken before open, so the time spent opening does not count toward
                // the file's age.
                long timeNow = System.currentTimeMillis();
                playlistLoader.open(this, playlistFilename);

                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long timeLoaded = playlistLoader.timestamp;
                    long age = timeNow - timeLoaded;

                    // Example: with a maximum of 86400000 and a file stamped 90000000 ms ago, age
                    // is greater than max and the file is STALE. A timestamp in the future gives a
                    // negative age and is also treated as STALE.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent stores it
                        // and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException, so a missing file reports
                // NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onHandleIntent and the helpers send every broadcast through this manager, so it must
        // exist before the first intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running so the file write can finish. A loader that is
        // reading or writing in any other state is told to stop.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isReading() || playlistLoader.isWriting()) {
                    playlistLoader.mode = LoadMode.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            // The status is persisted before anything else, so isLoading is true for the whole
            // request, including the empty-filename error path.
            setStatus(PlaylistStatus.LOADING);

            String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);

            // Defaults to one day.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);

            Playlist loadedPlaylist = null;

            // A null or empty filename never reaches the loader. The error broadcast then carries
            // no playlist id.
            if (playlistFilename == null || "".equals(playlistFilename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFilename, null);
            } else {
                loadedPlaylist = loadPlaylist(playlistFilename, maxAgeMillisecs);

                // Checked after the load returns, so a cancel that arrived mid-load discards even
                // a successfully read playlist.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    if (loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();

                        if (loadedPlaylist != null) {
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The current playlist is stored before broadcasting, so receivers can
                            // call getCurrentPlaylist as soon as they get the intent.
                            Audio551096_PlaylistManager.setCurrentPlaylist(loadedPlaylist);

                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Sent when the load ran without being cancelled but produced no playlist.
                        // status says which case occurred.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // The status is set before any check, so isExpanding and isLoading report true even if
            // the expand fails at once.
            setStatus(PlaylistStatus.EXPANDING);

            Playlist expandedPlaylist = null;
            Playlist playlistToExpand = Audio551096_PlaylistManager.getCurrentPlaylist();

            if (playlistToExpand != null) {
                final String playlistId = playlistToExpand.id;
                // A missing resource-id extra becomes 0 and is passed to getStringArray unchanged.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off the save. A null filename still passes here, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel already flagged for this instance skips expanding entirely and reports
                // CANCELLED_EXPANDING with the playlist id.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else {
                    if (playlistToExpand != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            playlistExpander = new PlaylistExpander(
                                    playlistToExpand.id, playlistToExpand.title);

                            if (playlistExpander != null) {
                                final String[] playlistFiles =
                                        resources.getStringArray(filesResId);
                                final String[] playlistTitles =
                                        resources.getStringArray(titlesResId);
                                final String[] playlistDescriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] playlistTrackTypes =
                                        resources.getStringArray(trackTypesResId);

                                // The expander is built from only the id and title, so the other
                                // metadata is copied over from the source playlist.
                                playlistExpander.path = playlistToExpand.folder;
                                playlistExpander.description = playlistToExpand.description;
                                playlistExpander.genre = playlistToExpand.genre;
                                playlistExpander.author = playlistToExpand.author;
                                playlistExpander.copyright = playlistToExpand.copyright;

                                expandedPlaylist = playlistExpander.expand(playlistFiles,
                                        playlistTitles, playlistDescriptions,
                                        playlistTrackTypes).build();
                            }
                        }
                    }
                }

                // A cancellation during expand takes precedence over any result it returned.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio551096_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if (saveAfterExpanding) {
                        // The save runs on this same worker thread and sends its own SAVED or
                        // ERROR broadcast after the EXPANDED one.
                        savePlaylist(expandedPlaylist, playlistFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // With no current playlist there is nothing to expand, so the error broadcast
                // carries neither a filename nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // The status is set here so isSavingOrExpanding is true at once. savePlaylist sets it
            // again once its inputs pass the checks.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(Audio551096_PlaylistManager.getCurrentPlaylist(),
                    intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand().
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (Audio551096_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
                // Later load and expand requests will report themselves as cancelled.
                cancelled = true;

                // Stop any running load, save or expansion.
                if (playlistLoader != null) {
                    // Setting the mode is how the loader is told to stop. Because the loader is
                    // reused for saving, this also stops a save in progress.
                    playlistLoader.mode = LoadMode.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stop this service which will cancel any other intents in the queue.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING. An
     * IOException during save does the same after the stack trace is printed.
     */
    private void savePlaylist(Playlist playlistToSave, String playlistFilename) {
        if (playlistToSave != null && playlistFilename != null
                && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new PlaylistLoader(playlistToSave);

            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, playlistFilename);

                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returns so a successful save does not fall through to the error status and
                // broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    /**
     * The field is updated first, and commit writes synchronously, so a getStatus call made
     * afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

}
