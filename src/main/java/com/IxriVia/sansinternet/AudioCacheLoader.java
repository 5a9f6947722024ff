/*
 * Loads an AudioCacheMap from the file named in each request on an IntentService worker thread,
 * hands it to AudioCacheService and reports LOADED, CANCELLED, FILE_NOT_FOUND or ERROR as a local
 * broadcast carrying the request's extras. CANCEL is acted on in onStartCommand on the main
 * thread, which cancels the token shared with the running load; onDestroy does the same.
 */
package com.IxriVia.sansinternet;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Token for the load in progress, replaced for each request; the main thread cancels it while
     * the worker passes it to load.
     */
    private CancelToken cancelToken;


    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // Cancelling here stops a load still running when the service is torn down, for example
        // after stopSelf from a CANCEL.
        if (cancelToken != null) {
            cancelToken.cancel();
            cancelToken = null;
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancelling is handled in onStartCommand.
        if ("com.IxriVia.sansinternet.AudioCacheLoader.action.CANCEL".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.IxriVia.sansinternet.extra.FILENAME");
        Intent broadcastIntent;

        do {
            // A null or empty filename skips loading and falls through to the ERROR broadcast.
            if ((filename == null) || (filename.length() <= 0)) {
                break;

            } else {
                cancelToken = new DefaultCancelToken();
                AudioCacheMap audioCache = null;
                try {
                    audioCache = new AudioCacheMap(null);
                    audioCache.load(this, filename, cancelToken);

                    do {
                        // The token is checked after load returns, so a cancelled load is reported
                        // as CANCELLED and its map is discarded instead of stored.
                        if (cancelToken.isCancelled()) {
                            audioCache = null;
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.IxriVia.sansinternet.AudioCacheLoader.broadcast.CANCELLED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            if (intent != null)
                                broadcastIntent.putExtras(intent.getExtras());
                            broadcastIntent.putExtra("com.IxriVia.sansinternet.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                            return;
                        }
                    } while (false);

                    // The map is stored before LOADED is sent, so receivers can look it up by
                    // filename.
                    AudioCacheService.putCacheMap(filename, audioCache);
                    audioCache = null;
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.IxriVia.sansinternet.AudioCacheLoader.broadcast.LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null)
                        broadcastIntent.putExtras(intent.getExtras());
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                } catch (FileNotFoundException e) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.IxriVia.sansinternet.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null)
                        broadcastIntent.putExtras(intent.getExtras());
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    // Other IO failures break out to the ERROR broadcast; FileNotFoundException, a
                    // subclass, is caught first so it gets its own action.
                    break;
                }
            }
        } while(false);

        broadcastIntent = new Intent();
        broadcastIntent.setAction("com.IxriVia.sansinternet.AudioCacheLoader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Here putExtras copies the extras straight from the request intent rather than from its
        // Bundle.
        if (intent != null)
            broadcastIntent.putExtras(intent);
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    // Cancel load requested
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The CANCEL intent is still passed to super and reaches onHandleIntent, which returns at
        // once for it.
        do {
            if (intent == null)
                break;

            String action = intent.getAction();
            if ((action == null) || !action.equals("com.IxriVia.sansinternet.AudioCacheLoader.action.CANCEL"))
                break;

            if (cancelToken != null)
                cancelToken.cancel();

            stopSelf();

        } while (false);

        return super.onStartCommand(intent, flags, startId);
    }
}
