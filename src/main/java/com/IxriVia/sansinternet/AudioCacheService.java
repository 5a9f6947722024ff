/*
 * Keeps one audio cache map in memory as the current cache, starts downloads into it and hands
 * maps to separate saver, loader and updater services. Those services report back through local
 * broadcasts, and this service turns them into its own AudioCache broadcasts. A map is handed to a
 * helper by registering it in the static registry under a file name and passing only that name in
 * the intent. Status changes stamp lastChangeTime. When the last active download ends, the map is
 * saved, but only if that time is later than lastSaveTime. switchTo saves the previous cache and
 * then loads or adopts the next one, and the saver's result can start a queued load.
 */
package com.IxriVia.sansinternet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach this service by binding, through LocalBinder, and by starting it with AudioCache
 * action intents; both routes work on the same cacheMap and counters.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Static, so it is shared by every instance in the process; created on the first putCacheMap
     * with a non-empty name and keyed by cache file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Names the file that cacheMap belongs to. Downloads are tagged with it so downloader events
     * can be matched back to this cache; it stays empty until setCurrentCache runs.
     */
    private String currentFilename = "";

    LocalBroadcastManager broadcastManager;
    /**
     * When non-empty at the end of a save, that file is loaded and this is cleared; loadCache also
     * clears it when it starts that same file.
     */
    private String queuedFilename = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the save in progress; startSaver refuses a second save of the same name, and saver
     * results for any other name are ignored.
     */
    private String savingFilename;
    /**
     * Name of the load in progress; loadCache skips a repeat request for it, and loader cancel or
     * error results for other names are ignored.
     */
    private String loadingFilename;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * lastChangeTime is stamped on every status change and successful load or merge; hasChanged
     * compares it with lastSaveTime, which only a confirmed save moves, to saveStartTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Counts downloads this service started and has not yet seen finish; it is clamped at zero,
     * and reaching zero triggers saveCurrent and stopForeground.
     */
    private int activeDownloads;
    /**
     * Uris with a download in flight; kept null rather than empty, so every reader must tolerate
     * null, as isPending does.
     */
    private Set<String> pendingDownloads;

    /**
     * Optional outside listener; statusForwarder calls it after broadcasting, and only when it is
     * non-null.
     */
    private AudioCacheController.StatusListener statusListener;

    /**
     * Installed as the status listener of whichever map becomes current, so every item status
     * change marks the cache as changed and is broadcast as STATUS_CHANGE with the state's name
     * and the uri.
     */
    private StatusListener statusForwarder = new StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.IxriVia.sansinternet.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.IxriVia.sansinternet.extra.STATUS", status.name());
            intent.putExtra("com.IxriVia.sansinternet.extra.FILE", uri);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Given to each map this service creates or adopts; turns the map's delete results into a
     * DELETED broadcast or an ERROR broadcast carrying the localized message with the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String uri, String filepath, boolean success) {
            if (success) {
                broadcastDeleted(uri, filepath);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filepath));
            }
        }
    };

    /**
     * Replaced in onCreate when null or AudioCacheMap.EMPTY_MAP, and swapped out by
     * setCurrentCache and merges; onDestroy sets it to null, which the public accessors check for.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);


    /**
     * Registers cacheMap under filename, or removes that entry when cacheMap is null; a null or
     * empty name is ignored. For example, putCacheMap("a", m) then putCacheMap("a", null) leaves
     * no entry for "a".
     */
    public static void putCacheMap(final String filename, final AudioCacheMap cacheMap){
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under that name.
     */
    public static AudioCacheMap getCacheMap(final String filename){
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Saves under currentFilename only when something changed since the last confirmed save;
     * startSaver also drops the request when that name is empty or already being saved.
     */
    private void saveCurrent() {
        if (hasChanged()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Sets a notfound_<filename> flag in the private "AudioCacheService" preferences, which
     * mergeCache reads to skip that file later; nothing in this class clears the flag.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                                                                   MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map must be registered before the saver starts, because the intent carries only the file
     * name. saveStartTime is taken now so that a later SAVED result advances lastSaveTime only to
     * the start of this save. ContextCompat starts it as a foreground service on Android O and
     * later, and with startService before that.
     */
    private void startSaver(final String filename, final AudioCacheMap map) {
        if (filename != null && filename.length() > 0
                && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, map);
            intent.putExtra("com.IxriVia.sansinternet.extra.FILENAME", filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Handles the saver's three outcomes for the save named by savingFilename. Each outcome clears
     * savingFilename, so the same name can be saved again, and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.IxriVia.sansinternet.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.IxriVia.sansinternet.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a confirmed save advances lastSaveTime, to when that save started, so
                    // changes made while it ran still count. After a cancel or an error, hasChanged
                    // stays true and the next saveCurrent retries.
                    lastSaveTime = saveStartTime;
                    // Relays the confirmed save to app listeners under the AudioCache action,
                    // keeping the file name.
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.IxriVia.sansinternet.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.IxriVia.sansinternet.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    // Cleared before loadCache so that a save requested by the queued load's
                    // follow-up is not refused as a duplicate.
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }

            } else if ("com.IxriVia.sansinternet.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.IxriVia.sansinternet.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.IxriVia.sansinternet.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.IxriVia.sansinternet.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // This error broadcast carries an empty FILE extra rather than the cache file
                    // name.
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Turns FileDownloader broadcasts into cache state. An event counts when it is tagged with
     * currentFilename or when its uri is already in the current map. DOWNLOADED and the later
     * branches form one if/else chain, separate from the DOWNLOADING check above.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.IxriVia.sansinternet.extra.AUDIO_CACHE_FILENAME");
            // Both sides can be empty: a download started while currentFilename was "" is tagged
            // "", and matches again while the name is still "".
            boolean currentFile = filename != null && filename.equals(currentFilename);
            if ("com.IxriVia.sansinternet.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.IxriVia.sansinternet.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Accepting known uris as well lets an item in the current map follow a
                    // download tagged with another cache name.
                    if (currentFile || cacheMap.containsItem(uri)) {
                        String filepath = intent.getStringExtra("com.IxriVia.sansinternet.extra.TO_PATH");
                        cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                        // A set keeps one copy, so this after download's own addPending still
                        // leaves a single entry for the uri.
                        addPending(uri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.IxriVia.sansinternet.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.IxriVia.sansinternet.extra.FROM_URI", uri);
                        downloadingIntent.putExtra("com.IxriVia.sansinternet.extra.TO_PATH", filepath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.IxriVia.sansinternet.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.IxriVia.sansinternet.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (currentFile || cacheMap.containsItem(uri)) {
                        String filepath = intent.getStringExtra("com.IxriVia.sansinternet.extra.TO_PATH");
                        cacheMap.setCached(uri, true);
                        cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.IxriVia.sansinternet.extra.AUTOPLAY", false);
                        // Fires the caller's PendingIntent only now that the file exists; a
                        // cancelled PendingIntent is skipped without error.
                        if (autoplay) {
                            PendingIntent pi = intent.getParcelableExtra("com.IxriVia.sansinternet.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // ok
                                }
                            }
                        }
                        // Computed before the uri is removed from pendingDownloads below;
                        // afterwards isPending would always be false for it.
                        boolean changeActiveDownloads = (currentFile || isPending(uri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, filepath);
                        // The counter drives the foreground state. For example, two downloads give
                        // 2; the first DOWNLOADED leaves 1, and the second reaches 0, saves the
                        // changed map and removes the notification with stopForeground(true).
                        if (changeActiveDownloads) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the item was also updated above through containsItem, because
                    // the tag names another cache whose stored file must record the result as
                    // well.
                    if (!currentFile) {
                        String filepath = intent.getStringExtra("com.IxriVia.sansinternet.extra.TO_PATH");
                        // the file belongs to another cache: let the updater record it there
                        if (filename != null && !filename.isEmpty() && uri != null
                                && !uri.isEmpty() && filepath != null && !filepath.isEmpty()) {
                            Intent startIntent = new Intent(
                                    "com.IxriVia.sansinternet.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras, including AUTOPLAY and AUTOPLAY_INTENT,
                                // are copied before the updater-specific extras are set.
                                startIntent.putExtras(intent.getExtras());
                            }
                            startIntent.putExtra("com.IxriVia.sansinternet.extra.AUDIO_CACHE_FILENAME", filename);
                            startIntent.putExtra("com.IxriVia.sansinternet.extra.KEY", uri);
                            startIntent.putExtra("com.IxriVia.sansinternet.extra.PATH", filepath);
                            ContextCompat.startForegroundService(AudioCacheService.this, startIntent);
                        }
                    }
                }
            } else if ("com.IxriVia.sansinternet.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.IxriVia.sansinternet.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (currentFile || cacheMap.containsItem(uri)) {
                        long progressBytes = intent.getLongExtra("com.IxriVia.sansinternet.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.IxriVia.sansinternet.extra.TOTAL_BYTES", 0);
                        String filepath = intent.getStringExtra("com.IxriVia.sansinternet.extra.TO_PATH");
                        // Keeps only the last path segment for the notification text:
                        // "/data/cache/a.mp3" becomes "a.mp3". A backslash is tried only when
                        // there is no slash, and a path with neither is shown whole.
                        String shortpath = "";
                        if (filepath != null) {
                            shortpath = filepath;
                            int k = shortpath.lastIndexOf('/');
                            if (k < 0) {
                                k = shortpath.lastIndexOf('\\');
                            }
                            if (k >= 0) {
                                shortpath = shortpath.substring(k + 1);
                            }
                        }
                        // Reuses the single builder and the same notification id that download
                        // passed to startForeground, so progress replaces the foreground
                        // notification rather than adding another.
                        Notification progressNotification = getNotificationBuilder()
                                .setContentText(shortpath)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification,
                                progressNotification);
                    }
                }
            } else if ("com.IxriVia.sansinternet.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.IxriVia.sansinternet.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (currentFile || cacheMap.containsItem(uri)) {
                        // The uri's status changes even when this service did not start the
                        // download; only its own downloads move the counter.
                        cacheMap.setStatus(uri, CacheItem.CacheState.CANCELLED);
                        boolean changeActiveDownloads = (currentFile || isPending(uri));
                        if (changeActiveDownloads) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.IxriVia.sansinternet.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.IxriVia.sansinternet.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (currentFile || cacheMap.containsItem(uri)) {
                        cacheMap.setStatus(uri, CacheItem.CacheState.ERROR);
                        // A downloader message is sent in the ERROR_MESSAGE extra, with the uri as
                        // FILE. Without one, broadcastError sends an empty FILE.
                        String errorMessage = intent.getStringExtra("com.IxriVia.sansinternet.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.IxriVia.sansinternet.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.IxriVia.sansinternet.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.IxriVia.sansinternet.extra.FILE", uri);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        boolean changeActiveDownloads = (currentFile || isPending(uri));
                        if (changeActiveDownloads) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes, chosen by MERGE_AND_DELETE. Merge mode comes from
     * mergeCache and folds a stored cache into the current one. Normal mode comes from loadCache
     * and makes the loaded map current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.IxriVia.sansinternet.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.IxriVia.sansinternet.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge mode: the loaded map absorbs the current entries and becomes current
                    // under currentFilename. Its source file is then deleted in the background and
                    // flagged as not found. It is also dropped from the registry, so the same file
                    // is not merged twice.
                    if (intent.getBooleanExtra("com.IxriVia.sansinternet.extra.MERGE_AND_DELETE", false)) {
                        boolean success = false;
                        if (filename != null && filename.length() > 0
                                && (!filename.equals(currentFilename))) {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = statusForwarder;
                                // The identity check keeps a map from being merged into itself
                                // when the registry already held the current map under this name.
                                if (map != cacheMap && cacheMap != null) {
                                    map.mergeFrom(cacheMap);
                                }
                                cacheMap = map;
                                // When currentFilename is empty, putCacheMap ignores this, and the
                                // merged map is current but not registered.
                                putCacheMap(currentFilename, cacheMap);
                                // The stored file is looked up in the app's private files
                                // directory; the delete result is ignored because the merge is
                                // already done in memory.
                                File file = getFileStreamPath(filename);
                                String filepath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task
                                            = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean deleted) {
                                        }
                                    });
                                    task.execute(filepath);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                success = true;
                            }
                        }
                        if (success) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load that finishes after the current cache changed to another name is
                        // ignored here.
                        if (filename.equals(currentFilename)) {
                            // With merge set, the current map's entries go into the registered
                            // map, which then becomes current. If no map is registered under this
                            // name, setCurrentCache keeps the current map and starts another load.
                            setCurrentCache(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.IxriVia.sansinternet.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.IxriVia.sansinternet.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.IxriVia.sansinternet.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.IxriVia.sansinternet.extra.FILENAME");
                if (intent.getBooleanExtra("com.IxriVia.sansinternet.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.IxriVia.sansinternet.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.IxriVia.sansinternet.extra.FILENAME");
                // Merge errors are dropped and the file is not flagged, so a later mergeCache call
                // asks for it again.
                if (!intent.getBooleanExtra("com.IxriVia.sansinternet.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of the SET_DOWNLOADED requests forwarded to the updater. A SAVED result is
     * always relayed as DOWNLOADED; only keys still pending here change the active-download
     * counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.IxriVia.sansinternet.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.IxriVia.sansinternet.extra.KEY");
                if (key != null && key.length() > 0) {
                    String filepath = intent.getStringExtra("com.IxriVia.sansinternet.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.IxriVia.sansinternet.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pi = intent.getParcelableExtra("com.IxriVia.sansinternet.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // ok
                            }
                        }
                    }
                    // A key in pendingDownloads was counted in activeDownloads, so finishing it
                    // here must give back that count and can end the foreground state.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, filepath);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, filepath);
                    }
                }
            } else if ("com.IxriVia.sansinternet.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.IxriVia.sansinternet.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.IxriVia.sansinternet.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.IxriVia.sansinternet.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Makes filename the current cache. If the registry has no map for it, the current map is kept
     * (merge) or replaced with an empty one. That map is then registered under filename and a load
     * is requested. If the registry has a map, it is adopted, optionally after absorbing the
     * current entries. currentFilename is set in both cases.
     */
    private void setCurrentCache(String filename, boolean merge) {
        AudioCacheMap afterMap = getCacheMap(filename);
        // With the merge flag, the current map is kept and registered under filename, so its
        // entries are merged into the loaded map when it arrives.
        if (afterMap == null) {
            if (!merge || cacheMap == null)
                cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusForwarder;
            putCacheMap(filename, cacheMap);
            // loadCache skips this when the same file is already loading, so repeated calls start
            // one load.
            loadCache(filename);
        } else {
            afterMap.deleteListener = deleteListener;
            afterMap.statusListener = statusForwarder;
            if (merge) {
                if (cacheMap != null && afterMap != cacheMap) {
                    afterMap.mergeFrom(cacheMap);
                }
            }
            cacheMap = afterMap;
        }
        currentFilename = filename;
    }

    /**
     * Strict comparison: with both times at 1000 nothing is pending, and a change at 1200 makes it
     * true until a save that started at or after 1200 is confirmed. Both fields start at 0, so a
     * fresh service reports no change.
     */
    private boolean hasChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built once on the "audio_cache" channel and then reused for both the foreground notification
     * and progress updates; onCreate creates that channel on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("").setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Unlike saveCurrent, this saves whether or not anything changed; startSaver still drops an
     * empty name or a save already running for it.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    private void addPending(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Tolerates a null set and a null uri, returning false for both.
     */
    final boolean isPending(String uri) {
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new LocalBinder holding this service is returned on each bind.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    /**
     * broadcastManager must be set first, because the receivers and every broadcast helper use it.
     * The channel must exist before download calls startForeground on Android O and later. Each of
     * the four receivers is registered only if not already present.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectionChecker.init(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replacing the static AudioCacheMap.EMPTY_MAP here keeps the listener assignment below
        // off that shared object.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusForwarder;
        // create filters
        IntentFilter downloadFilter = new IntentFilter("com.IxriVia.sansinternet.FileDownloader.broadcast.DOWNLOADED");
        downloadFilter.addAction("com.IxriVia.sansinternet.FileDownloader.broadcast.DOWNLOADING");
        downloadFilter.addAction("com.IxriVia.sansinternet.FileDownloader.broadcast.PROGRESS");
        downloadFilter.addAction("com.IxriVia.sansinternet.FileDownloader.broadcast.CANCELLED");
        downloadFilter.addAction("com.IxriVia.sansinternet.FileDownloader.broadcast.ERROR");
        downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

        // create and register the broadcast receiver
        // with an action for the service to listen
        if (downloaderReceiver == null) {
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
            }
        }

        // create filters
        IntentFilter cacheSaverFilter = new IntentFilter("com.IxriVia.sansinternet.AudioCacheSaver.broadcast.SAVED");
        cacheSaverFilter.addAction("com.IxriVia.sansinternet.AudioCacheSaver.broadcast.CANCELLED");
        cacheSaverFilter.addAction("com.IxriVia.sansinternet.AudioCacheSaver.broadcast.ERROR");
        cacheSaverFilter.addCategory(Intent.CATEGORY_DEFAULT);

        // create and register the broadcast receiver
        // with an action for the service to listen
        if (saverReceiver == null) {
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, cacheSaverFilter);
                // Starts with no save in progress, so the first startSaver call for any name is
                // accepted.
                savingFilename = "";
            }
        }

        // create filters
        IntentFilter cacheLoaderFilter = new IntentFilter("com.IxriVia.sansinternet.AudioCacheLoader.broadcast.LOADED");
        cacheLoaderFilter.addAction("com.IxriVia.sansinternet.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        cacheLoaderFilter.addAction("com.IxriVia.sansinternet.AudioCacheLoader.broadcast.CANCELLED");
        cacheLoaderFilter.addAction("com.IxriVia.sansinternet.AudioCacheLoader.broadcast.ERROR");
        cacheLoaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

        // create and register the broadcast receiver
        // with an action for the service to listen
        if (loaderReceiver == null) {
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, cacheLoaderFilter);
                loadingFilename = "";
            }
        }

        // create filters
        IntentFilter cacheUpdaterFilter = new IntentFilter("com.IxriVia.sansinternet.AudioCacheUpdater.broadcast.SAVED");
        cacheUpdaterFilter.addAction("com.IxriVia.sansinternet.AudioCacheUpdater.broadcast.CANCELLED");
        cacheUpdaterFilter.addAction("com.IxriVia.sansinternet.AudioCacheUpdater.broadcast.ERROR");
        cacheUpdaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

        // create and register the broadcast receiver
        // with an action for the service to listen
        if (updaterReceiver == null) {
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, cacheUpdaterFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first so no broadcast reaches a service being torn down.
     * saveCurrent must run before cacheMap is cleared, since it uses cacheMap and currentFilename.
     * The map may stay in the static registry, so its listeners are detached from this service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrent();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action; START and SET_ITEM do nothing beyond starting the
        // service. START_NOT_STICKY means the system does not restart the service after killing
        // it, so it is never started again with a null intent.
        String action = intent.getAction();
        if (action.equals("com.IxriVia.sansinternet.AudioCache.action.START")) {

        } else if (action.equals("com.IxriVia.sansinternet.AudioCache.action.SAVE_CACHE")) {
            // A missing name falls back to currentFilename. With ONLY_IF_CHANGED set and no change
            // since the last confirmed save, nothing is saved; without the extra, the save always
            // goes ahead.
            String filename = intent.getStringExtra("com.IxriVia.sansinternet.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            boolean saveIfChanged = intent.getBooleanExtra("com.IxriVia.sansinternet.extra.ONLY_IF_CHANGED", false);
            if (!saveIfChanged || hasChanged()) {
                saveCache(filename);
            }
        } else if (action.equals("com.IxriVia.sansinternet.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.IxriVia.sansinternet.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // The loaded map becomes current only if this name still equals currentFilename when
            // LOADED arrives.
            loadCache(filename);
        } else if (action.equals("com.IxriVia.sansinternet.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.IxriVia.sansinternet.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.IxriVia.sansinternet.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.IxriVia.sansinternet.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.IxriVia.sansinternet.extra.AUTOPLAY", false);
            PendingIntent pi = intent.getParcelableExtra("com.IxriVia.sansinternet.extra.AUTOPLAY_INTENT");
            // The result of download is not reported back for intent-started downloads; the
            // outcome reaches listeners only through broadcasts.
            download(uri, overwrite, autoplay, pi);
        } else if (action.equals("com.IxriVia.sansinternet.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.IxriVia.sansinternet.extra.FROM_URI");
            deleteCached(uri);
        }
        return START_NOT_STICKY;
    }

    // Called when the user removes the task from the recent apps list
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Null, empty, and already-loading names are ignored. loadingFilename is set before
     * startService, so a second call made before the loader answers is skipped.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() == 0) {
            return;
        }
        if (filename.equals(loadingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.IxriVia.sansinternet.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        if (filename.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }

    /**
     * The FILE extra is always empty here, unlike broadcastErrorMessage, which names the item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.IxriVia.sansinternet.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.IxriVia.sansinternet.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.IxriVia.sansinternet.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.IxriVia.sansinternet.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.IxriVia.sansinternet.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.IxriVia.sansinternet.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers pass an item uri as filename; it goes out as the FILE extra, the same extra the
     * downloader error path uses.
     */
    final void broadcastErrorMessage(final String filename, final String message) {
        Intent intent = new Intent();
        intent.setAction("com.IxriVia.sansinternet.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.IxriVia.sansinternet.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.IxriVia.sansinternet.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String uri, final String filepath) {
        Intent intent = new Intent();
        intent.setAction("com.IxriVia.sansinternet.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.IxriVia.sansinternet.extra.FROM_URI", uri);
        intent.putExtra("com.IxriVia.sansinternet.extra.TO_PATH", filepath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String uri, final String filepath) {
        Intent intent = new Intent();
        intent.setAction("com.IxriVia.sansinternet.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.IxriVia.sansinternet.extra.FROM_URI", uri);
        intent.putExtra("com.IxriVia.sansinternet.extra.TO_PATH", filepath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * After onDestroy cleared cacheMap, readers get CacheItem.empty(), false or "" instead of a
     * map lookup.
     */
    public final CacheItem getItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean containsItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.containsItem(uri);
        }
        return false;
    }

    public final boolean hasCachedFile(String uri) {
        if (cacheMap != null) {
            return cacheMap.hasCachedFile(uri);
        }
        return false;
    }

    public final String getCachedPath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getCachedPath(uri);
        }
        return "";
    }

    /**
     * These setters silently do nothing once cacheMap is null.
     */
    public final void setProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    public final void setItemStatus(String uri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    public final void setCached(String uri, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(uri, cached);
        }
    }

    /**
     * filename must be non-null, since length() is called on it directly. The current file and
     * files flagged by markNotFound are skipped; otherwise the loader is started in merge mode,
     * and AudioCacheLoaderReceiver applies its result.
     */
    public final void mergeCache(String filename) {
        if (filename.length() > 0) {
            // skip cache files already known to be missing
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.IxriVia.sansinternet.extra.FILENAME", filename);
                intent.putExtra("com.IxriVia.sansinternet.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Plain download with no overwrite and no autoplay callback.
     */
    public final boolean queueDownload(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Returns true when the uri is already pending, already cached with its file present
     * (ALREADY_IN_CACHE is then broadcast), or a new download was started. Returns false with no
     * map, an empty uri, or no connection. The pending check comes before the map check, so a
     * pending uri returns true even after onDestroy.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent pi) {
        if (isPending(uri)) {
            return true;
        }
        if (cacheMap != null) {
            if (uri != null && uri.length() > 0) {
                if (!overwrite) {
                    if (cacheMap.hasCachedFile(uri)) {
                        String toPath = cacheMap.getCachedPath(uri);
                        File file = new File(toPath);
                        // A cached flag whose file no longer exists falls through to a fresh
                        // download instead of reporting it cached.
                        if (file.exists()) {
                            cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                            // notify listeners that the file is already cached
                            Intent intent = new Intent();
                            intent.setAction("com.IxriVia.sansinternet.AudioCache.broadcast.ALREADY_IN_CACHE");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.IxriVia.sansinternet.extra.FROM_URI", uri);
                            intent.putExtra("com.IxriVia.sansinternet.extra.TO_PATH", toPath);
                            broadcastManager.sendBroadcast(intent);
                            return true;
                        }
                    }
                }
                // Offline, the item's status is left as it was and nothing is queued.
                if (ConnectionChecker.isOnline()) {
                    cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);
                } else {
                    return false;
                }
                // mkdirs also succeeds quietly when the directory already exists; its result is
                // not checked.
                File dir = new File(cacheMap.getCacheDir());
                dir.mkdirs();
                String filepath = cacheMap.getTempPath(uri);
                // TO_PATH below is read back through getCachedPath after the temp path is stored,
                // so the downloader gets whatever the map reports for this uri.
                cacheMap.setPath(uri, filepath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.IxriVia.sansinternet.extra.FROM_URI", uri);
                intent.putExtra("com.IxriVia.sansinternet.extra.TO_PATH", cacheMap.getCachedPath(uri));
                intent.putExtra("com.IxriVia.sansinternet.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.IxriVia.sansinternet.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.IxriVia.sansinternet.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.IxriVia.sansinternet.extra.TIMESTAMP", System.currentTimeMillis());
                if (pi != null) {
                    intent.putExtra("com.IxriVia.sansinternet.extra.AUTOPLAY_INTENT", pi);
                }
                // The overwrite argument only decides whether the cache check above runs; the
                // downloader always receives false.
                intent.putExtra("com.IxriVia.sansinternet.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // Responses typed text/html are listed as unacceptable, so the downloader can
                // reject an HTML page returned in place of audio.
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.IxriVia.sansinternet.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                Notification progressNotification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Counted before going foreground and before the downloader starts, so an
                // immediate result from the downloader finds the count already raised.
                ++activeDownloads;
                startForeground(R.id.audio_download_notification, progressNotification);
                startService(intent);
                addPending(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * filename must be non-null. If currentFilename is empty, the existing map becomes the new
     * cache with its entries kept. Otherwise the previous map is registered, saved under its own
     * name, and replaced through setCurrentCache without merging. For example, "a" to "b" saves
     * "a", then adopts a registered "b" or loads it into an empty map.
     */
    public final void switchTo(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename != null && currentFilename.length() > 0) {
                    putCacheMap(currentFilename, cacheMap);
                    // save the previous cache
                    saveCache(currentFilename);
                } else {
                    setCurrentCache(filename, true);
                    return;
                }
            }
            setCurrentCache(filename, false);
        }
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; the result arrives later as a FileDownloader
     * CANCELLED broadcast, and that handler updates status and counters.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(uri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.IxriVia.sansinternet.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.IxriVia.sansinternet.extra.FROM_URI", uri);
                intent.putExtra("com.IxriVia.sansinternet.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.IxriVia.sansinternet.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Removes the cached file for uri. Returns true when a background delete starts or the entry
     * is cleared. Returns false when there is no map, uri is empty, or nothing is cached.
     */
    public final boolean deleteCached(final String uri) {
        if (cacheMap != null) {
            if (uri != null && uri.length() > 0
                    && cacheMap.hasCachedFile(uri)) {
                final String filepath = cacheMap.getCachedPath(uri);
                if (filepath != null && filepath.length() > 0) {
                    File file = new File(filepath);
                    if (file.exists()) {
                        // The callback goes through the null-checked setCached and setItemStatus,
                        // so a result arriving after onDestroy cleared cacheMap leaves the map
                        // alone but still broadcasts.
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    setCached(uri, false);
                                    setItemStatus(uri, CacheItem.CacheState.READY);
                                    broadcastDeleted(uri, filepath);
                                } else {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filepath));
                                }
                            }
                        });
                        task.execute(filepath);
                        return true;
                    } else {
                        // The file is already gone, so the entry is reset at once and no DELETED
                        // broadcast is sent.
                        cacheMap.setCached(uri, false);
                        cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

}
