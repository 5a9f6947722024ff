/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static query methods can answer from any
 * component without a service instance. A loaded or expanded playlist is kept in a static field
 * that callers share through getCurrentPlaylist, and EXPAND and SAVE work on whatever that field
 * holds. CANCEL is acted on in onStartCommand on the main thread, where it sets flags that the
 * worker checks.
 */
package com.IxriVia.sansinternet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio551286_PlaylistManager extends IntentService {
    public static String getActionPrefix() {
        return "com.IxriVia.sansinternet.Audio551286.PlaylistManager.";
    }

    /**
     * Last status set by this instance; volatile because onDestroy and onStartCommand read it on
     * the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL in onStartCommand while a request may be running on the worker;
     * onHandleIntent checks it after loading and before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Loader of the request in progress, kept in a field so onStartCommand and onDestroy can
     * switch its mode to CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives a single service instance and stays readable after the
     * service stops; EXPAND and SAVE read it instead of taking a playlist in the intent.
     */
    private static Playlist currentPlaylist;
    /**
     * Set in onCreate, which the framework calls before any intent is delivered; every broadcast
     * goes through it.
     */
    private LocalBroadcastManager broadcastManager;


    public Audio551286_PlaylistManager() {
        super("Audio551286_PlaylistManager");
    }


    static Intent createLoadIntent(
            @NonNull Context context,
            @NonNull String filename) {
        // Builds a LOAD request whose maximum age is 0, which disables the staleness check in
        // loadPlaylist, whereas an intent without this extra gets the 86400000 ms (24 hour)
        // default in onHandleIntent.
        Intent intent
                = new Intent("com.IxriVia.sansinternet.Audio551286.PlaylistManager.action.LOAD", null, context, Audio551286_PlaylistManager.class);
        intent.putExtra("com.IxriVia.sansinternet.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.IxriVia.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }


    // loadPlaylist:
    // Throws no exceptions. 
    @Nullable
    private Playlist loadPlaylist(
            @NonNull String filename,
            long maxAgeMillisecs) {
        // Returns null after setting STALE, NOT_FOUND or ERROR_LOADING when the file is too old,
        // missing or unreadable; on a cancelled or failed open it returns null and leaves the
        // status unchanged. The current time is read before open, so time spent opening is not
        // counted in the age.
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long currentMillisecs = System.currentTimeMillis();

                loader.open(this, filename);

                if (loader.isCancelled() || loader.isFailed())
                    return playlist;  // playlist is null

                // Example: with maxAgeMillisecs 86400000 and a timestamp 90000000 ms before now,
                // age is 90000000, which exceeds the limit, so STALE is recorded and the playlist
                // is never read. A timestamp later than now gives a negative age, also treated as
                // stale.
                long age = currentMillisecs - loader.timestamp;

                // maxAgeMillisecs of <= 0 means no age limit.
                if ((maxAgeMillisecs > 0)
                        && ((age < 0) || (age > maxAgeMillisecs))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService hears of the playlist here, before onHandleIntent checks for
                // cancellation, so it can be told of a playlist whose load is then reported as
                // cancelled.
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException fnf) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                playlist = null;
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    static PlaylistStatus readStatus(@NonNull ContextWrapper context) {
        // Reads the status last committed by setStatus, defaulting to UNKNOWN when nothing is
        // stored; the stored string must be a PlaylistStatus constant name for valueOf to accept
        // it.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs
                = context.getSharedPreferences(
                "com.IxriVia.sansinternet.Audio551286.PlaylistManager",
                Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(
                    "STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }


    /**
     * Plain static field access with no locking; the worker thread writes it and other threads
     * read it.
     */
    static void setCurrentPlaylist(@Nullable Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Nullable
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    private void savePlaylist(
            @Nullable Playlist playlist,
            @Nullable String filename) {
        // The do-while(false) is a breakable block: each break, and an IOException from save,
        // leave errorSaving true, so the ERROR_SAVING status and error broadcast below form one
        // failure path.
        boolean errorSaving = true;
        do {
            if ((playlist == null) || (filename == null) || ("".equals(filename)))
                break;

            // SAVING keeps onDestroy from cancelling the loader, so a save in progress can run to
            // completion.
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;

            try {
                loader.save(this, filename);

                // Only when save returns without throwing is SAVED recorded and PLAYLIST_SAVED
                // broadcast with the filename.
                setStatus(PlaylistStatus.SAVED);
                errorSaving = false;

                Intent savedIntent = new Intent();
                savedIntent.setAction("com.IxriVia.sansinternet.Audio551286.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.IxriVia.sansinternet.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(savedIntent);

            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

        } while (false);

        if (errorSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The filename is passed even when null or empty, so receivers can tell which request
            // failed; no playlist id is attached.
            broadcastError(filename, null);
        }
    }


    /**
     * Updates the field and the preference together; commit writes synchronously, so readStatus
     * elsewhere sees the new value as soon as this returns.
     */
    private void setStatus(@NonNull PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs
                = getSharedPreferences(
                "com.IxriVia.sansinternet.Audio551286.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        "STATUS",
                        status.name()
                );
                editor.commit();
            }
        }
    }


    private void broadcastError(
            @Nullable String filename,
            @Nullable String id) {
        // Receivers learn the kind of failure from the STATUS extra, which holds whatever status
        // was set just before this call, so callers set the status first.
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.IxriVia.sansinternet.Audio551286.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.IxriVia.sansinternet.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            errorIntent.putExtra("com.IxriVia.sansinternet.PlaylistManager.extra.FILENAME", filename);
        if (id != null)
            errorIntent.putExtra("com.IxriVia.sansinternet.PlaylistManager.extra.PLAYLIST_ID", id);
        broadcastManager.sendBroadcast(errorIntent);
    }


    /**
     * These helpers read the persisted status rather than the field, so they work from any Context
     * without a reference to the running service.
     */
    static boolean isExpanding(@NonNull ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(@NonNull ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING)
                ||  (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(@NonNull ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING)
                ||  (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // If the service is being destroyed, cancel any load or expansion that's in progress.
        // An exception to this is if the playlist is being saved, in which case
        // the loader is allowed to complete the save normally.

        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isReading() || loader.isWriting())
                    loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
            }
        }

        // Unlike the loader, the expander is cancelled whatever the current status.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }

        super.onDestroy();
    }


    /**
     * Runs on the worker thread, one intent at a time in arrival order; a CANCEL intent still
     * arrives here after onStartCommand has handled it and does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.IxriVia.sansinternet.Audio551286.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is recorded before the filename is checked, so isLoadingOrExpanding is
                // true for the whole request, including one that fails on an empty filename.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.IxriVia.sansinternet.PlaylistManager.extra.FILENAME");
                long maxAgeMillisecs = intent.getLongExtra(
                        "com.IxriVia.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if ((filename != null) && !("".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked after the load returns, from three sources: the
                    // service flag, the loader, and an expander left from an earlier EXPAND; any
                    // of them skips both broadcasts and ends with CANCELLED_LOADING.
                    do {
                        if (cancelled)
                            break;
                        else if ((loader != null) && loader.isCancelled())
                            break;
                        else if ((expander != null) && expander.isCancelled())
                            break;

                        // The STATUS extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING
                        // from loadPlaylist, or still LOADING when the open failed without
                        // throwing.
                        if (playlist == null) {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.IxriVia.sansinternet.Audio551286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra("com.IxriVia.sansinternet.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("com.IxriVia.sansinternet.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                            return;
                        }

                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.IxriVia.sansinternet.Audio551286.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The static field is set before the broadcast so a receiver calling
                            // getCurrentPlaylist on PLAYLIST_LOADED sees the new playlist.
                            setCurrentPlaylist(playlist);  // <-- IMPORTANT

                            loadedIntent.putExtra("com.IxriVia.sansinternet.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.IxriVia.sansinternet.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }

                        return;

                    } while (false);

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if ("com.IxriVia.sansinternet.Audio551286.PlaylistManager.action.EXPAND".equals(action)) {
                // Expansion takes its input from the static field, so a prior LOAD or EXPAND must
                // have set it; without one the request ends as ERROR_EXPANDING with no id.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;
                Playlist playlist = currentPlaylist;
                // The id is captured up front so the failure broadcasts below can name the
                // playlist after an early break.
                String id = ((playlist != null) ? playlist.id : null);
                do {
                    if (playlist == null)
                        break;

                    // Retrieve the resource ids of the files, titles, descriptions and
                    // track types arrays in the package's resources.

                    int filesArrayId = intent.getIntExtra("com.IxriVia.sansinternet.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesArrayId = intent.getIntExtra("com.IxriVia.sansinternet.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsArrayId = intent.getIntExtra("com.IxriVia.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesArrayId = intent.getIntExtra("com.IxriVia.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("com.IxriVia.sansinternet.PlaylistManager.extra.FILENAME");
                    // "".equals(filename) is false for null, so a null filename with the flag set
                    // still asks for a save, which savePlaylist then records as ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)
                            && intent.getBooleanExtra("com.IxriVia.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // A CANCEL received before expansion starts is reported here with the playlist
                    // id, without creating an expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    if (playlist == null)
                        break;

                    Resources res = getResources();
                    if (res == null)
                        break;

                    // The expander is stored in the field before it runs so onStartCommand or
                    // onDestroy can cancel it from the main thread.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander == null)
                        break;

                    String[] files = res.getStringArray(filesArrayId);
                    String[] titles = res.getStringArray(titlesArrayId);
                    String[] descriptions = res.getStringArray(descriptionsArrayId);
                    String[] trackTypes = res.getStringArray(trackTypesArrayId);

                    // The expander copies folder, base path, album, artist and artwork from the
                    // source playlist; the four resource arrays supply the rest.
                    expander.path = playlist.folder;
                    expander.basePath = playlist.basePath;
                    expander.album = playlist.album;
                    expander.artist = playlist.artist;
                    expander.artworkPath = playlist.artworkPath;

                    expandedPlaylist = expander.expand(
                            files,
                            titles,
                            descriptions,
                            trackTypes
                    ).build();

                    // A cancelled expansion is reported as cancelled even if it produced a playlist.
                    if (expander.isCancelled())
                        break;

                    if (expandedPlaylist != null) {
                        // On success the order is status, AudioService notification, static field,
                        // broadcast, then the optional save, so a failed save leaves the status
                        // ERROR_SAVING even though expansion succeeded.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null)
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.IxriVia.sansinternet.Audio551286.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set before broadcasting, as with loading, so PLAYLIST_EXPANDED
                            // receivers read the expanded playlist.
                            setCurrentPlaylist(expandedPlaylist);  // <-- IMPORTANT

                            expandedIntent.putExtra("com.IxriVia.sansinternet.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);

                        return;
                    }

                } while (false);

                // Failures are classified in this order: no playlist, a cancelled expander, then
                // any other break such as a null result.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                } else if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }

            } else if ("com.IxriVia.sansinternet.Audio551286.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set before savePlaylist runs so onDestroy will not cancel the loader;
                // savePlaylist then records SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.IxriVia.sansinternet.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);

            } else if ("com.IxriVia.sansinternet.Audio551286.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }


    /**
     * Runs on the main thread as each intent arrives, so CANCEL takes effect at once while the
     * worker may still be inside a LOAD or EXPAND; the intent is still passed to super, which
     * queues it for onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && "com.IxriVia.sansinternet.Audio551286.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;

            if (loader != null)
                loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;

            if (expander != null)
                expander.cancel();

            // After flagging cancellation, the service asks to stop, which leads to onDestroy
            // cancelling the loader and expander again unless a save is running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
