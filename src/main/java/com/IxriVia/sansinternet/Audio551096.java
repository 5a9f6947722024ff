package com.IxriVia.sansinternet;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the bar buttons and, through refreshPlaylistAdapter,
 * the adapter's item-click and context-menu listener, so row taps and long presses come back to
 * onItemClick and onCreateItemContextMenu.
 */
public class Audio551096 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the legacy showDialog mechanism: onCreateDialog builds each dialog once and
     * onPrepareDialog refills it on every show.
     */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * The progress dialog shown while track metadata loads; showTrackInfo removes it and shows
     * DIALOG_TRACK_INFO in its place.
     */
    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Context-menu group ids. Every menu item uses the row index as its item id, so
     * onContextItemSelected picks the action by group and the track by getItemId.
     */
    private static final int GROUP_RINGTONE_MENU = 1;
    private static final int GROUP_NOTIFICATION_MENU = 2;
    private static final int GROUP_ALARM_MENU = 3;
    private static final int GROUP_SHARE_MENU = 4;
    private static final int GROUP_TRACK_INFO = 6;

    /**
     * Activity-level request types, distinct from the RingtoneManager TYPE_* constants. They
     * double as permission request codes, which is how onRequestPermissionsResult tells which
     * sound was being set.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending ringtone request.
     */
    private static final int SET_RINGTONE_REQUEST_CODE = 50;

    /**
     * 86,400,000 ms = 24 × 60 × 60 × 1000, one day. Passed as the max age on playlist LOAD
     * intents; onCreate passes 0 instead when a track-info dialog is showing or being fetched.
     */
    private static final long DEFAULT_PLAYLIST_AGE_MILLISECS = 86400000L;

    /**
     * The track-info fields below are filled by showTrackInfo, displayed by onPrepareDialog, and
     * written to and read back from the instance state, so the dialog contents survive activity
     * recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;

    private int toolbarColor;

    /**
     * Also feeds AppLabels.getLabel when share text falls back to the app label.
     */
    int themeColor = -1;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; several paths
     * compare it to the no_track string to decide whether to overwrite or blank the title.
     */
    private String statusText;

    /**
     * Compared against a live stream's uri by isNewHtml; when they are equal, onPrepareDialog
     * skips the stream info fetch and shows an empty result at once. Saved and restored under the
     * key "LastBad7Html".
     */
    volatile String lastBadHtml;

    private static boolean sharedFlag = true;

    /**
     * Static, so the same checker instance serves every instance of this activity in
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    private CacheSyncTask cacheSyncTask;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * -1 in both fields means no ringtone request is pending. They carry the request type and row
     * across the permission dialogs and the trip to the settings screen, and every exit path
     * resets them to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Whether the track list must be expanded by the playlist manager; restored from instance
     * state and checked by onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Like autoPlayTrack, it is consumed once: onServiceConnected or refreshPlaylistAdapter starts
     * track 0 and clears it.
     */
    private boolean autoPlayPending;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is played as
     * soon as both the playlist and the service are available, then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * One of the Display rotation constants, read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * The activity's own playlist. onServiceConnected may replace it with the service's instance
     * when isSameAs matches, so both then share one current index and mode.
     */
    private Playlist playlist;
    /**
     * Null until onServiceConnected and again after onDestroy; every use is guarded by a null
     * check.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheService audioCacheService;
    /**
     * Set and cleared by cacheServiceConnection; case 11 and the other cache actions of the
     * context menu fall back to start-service intents while audioCacheService is null.
     */
    private boolean cacheServiceBound;
    private AudioCacheController cacheClient;

    private PlaylistManagerReceiver playlistManagerReceiver;

    protected RecyclerView recyclerView;

    /**
     * Set only while the options menu exists and keeps its refresh item; updateRefreshItem and
     * hideRefreshItem swap its action view between the spinner layout and the plain icon.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a spinner was requested before the menu existed; onCreateOptionsMenu then applies
     * it. It is saved in instance state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; true only for expandable playlists.
     */
    private boolean refreshNeeded;

    protected LinearLayoutManager layoutManager;

    /**
     * View references are looked up lazily on first use; onStop clears seekBar and trackTitleView
     * so they are found again in the next layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Item whose metadata is being fetched. Saved as "GettingTrackInfo", so a restored activity
     * knows a fetch was in progress; cleared once results are shown or the fetch is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task. Cancelled when the progress dialog is cancelled and in onDestroy.
     */
    InfoTask trackInfoLoader;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so quick mode changes replace its text instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * Both colors start as white with alpha 0xdf and are replaced by applyToolbarTheme. Active
     * tints the controls; inactive tints the shuffle and repeat indicators in their off state.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * serviceBindRequested turns true when bindService is called; serviceBound turns true only
     * when the connection arrives. onStop unbinds based on the request flag.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Switches for the context-menu actions, checked both when the menu is built and again when an
     * item is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Visibility the blink timer applies on its next tick; it flips after each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created during construction on the main thread, so runnables posted from loader callbacks
     * run there and may touch views and dialogs.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Binding to AudioService. The service is read from the binder's service reference, and every
     * later use checks it for null.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // On connect, controls are refreshed first, the time label blinks if our playlist is
        // paused, and playlists are reconciled. If the service holds none, it gets ours; if it
        // holds the same one, we adopt its instance and give it to the adapter; otherwise the
        // service keeps its own. Any pending auto-play runs last, so playTrack hands over the
        // reconciled list.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            final LocalBinder localBinder = (LocalBinder) binder;
            audioService = (AudioService) localBinder.service.get();
            serviceBound = true;

            refreshControls();

            if ( audioService != null &&
                    isPlayingCurrentPlaylist() &&
                            audioService.getState() ==
                                    AudioService.PlaybackState.Paused ) {
                if (statusBlinker != null) {
                    statusBlinker.start();
                }
            }

            // Needs both a playlist and a service; before the playlist is built,
            // refreshPlaylistAdapter carries out the auto-play instead.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if ( servicePlaylist == null || servicePlaylist.size() == 0 ) {
                    audioService.setPlaylist(playlist);
                    // Every hand-off in this file sets startIndex to 0 and turns auto-start off,
                    // the same steps playTrack takes before sending its explicit play intent.
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if ( playlist.isSameAs(servicePlaylist) ) {
                    // Adopting the service's object means later index, shuffle and repeat changes
                    // made through either reference are seen by both.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A specific track from the launching intent wins over the generic pending flag.
                // Both are cleared after one attempt, so auto-play never repeats on reconnect.
                if ( autoPlayTrack >= 0 ) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if ( autoPlayPending ) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators show the persisted modes, which getShuffleMode and getRepeatMode read
            // from preferences.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is pointed at "audio_cache.dat" and this activity's own cache
     * file is merged into it. The switch comes before the merge, so the merge lands in the shared
     * file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).service.get();
            cacheServiceBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeCache("Audio551096_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheClient = null;
        }
    };

    /**
     * From API 23 WRITE_SETTINGS is a special permission that must be checked with
     * Settings.System.canWrite; on older releases it is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * True unless the device reports PHONE_TYPE_NONE. When no TelephonyManager is available, it
     * also answers true, treating the device as a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Replaces the refresh icon with the refresh_progress layout. If the menu does not exist yet,
     * only progressWhenReady is set, and onCreateOptionsMenu calls this again once the item is
     * found.
     */
    private void updateRefreshItem() {
        if ( refreshMenuItem != null ) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears the flag as well, so a menu created later does not show a spinner that is no longer
     * wanted.
     */
    private void hideRefreshItem() {
        if ( refreshMenuItem != null ) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * Looks up the seek bar on each call and returns early if the layout lacks one. When the
     * service is absent or holds another playlist, every control is reset to idle. Otherwise it
     * shows the track's duration, position and title, and starts the one-second progress tick
     * while playing. The seek listener is installed on each call, replacing the previous one.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // Even if the service is playing another playlist, this screen shows no track, a disabled
        // seek bar and the play button.
        if ( audioService == null || !isPlayingCurrentPlaylist() ) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The title is replaced only when nothing or the no_track placeholder is shown, so
            // newer text set by the now-playing broadcast is not overwritten.
            if ( trackTitleView == null ||
                    statusText == null ||
                        statusText.equals(getString(R.string.no_track)) ) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int currentTime;
            String currentTimeString;
            currentTime = audioService.getCurrentPosition();

            // -1 from getCurrentPosition means the position is unknown; the bar and label then
            // show zero. For example, 75000 ms shows as the formatter's text for 75 seconds.
            if (currentTime != -1) {
                seekBar.setProgress(currentTime);
                currentTimeString = TimeFormatter.format(currentTime);
            } else {
                seekBar.setProgress(0);
                currentTimeString = "0:00";
            }
            setCurrentTime(currentTimeString);

            String totalTimeString;
            int totalTime = audioService.getDuration();
            if (totalTime != -1) {
                totalTimeString = TimeFormatter.format(totalTime);
            } else {
                totalTimeString = "0:00";
            }
            setTotalTime(totalTimeString);

            // progressRunnable reposts itself each second while playback continues, so this starts
            // the tick rather than adding a repeating timer.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                // Only drags by the user seek, and only when the service holds our playlist.
                // Programmatic setProgress calls from the tick arrive with fromUser false and
                // never seek back.
                if ( fromUser && audioService != null ) {
                    if ( isPlayingCurrentPlaylist() ) {
                        audioService.seekTo(position);
                    }
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {} // Not used

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {} // Not used
        });

        // The seek bar is enabled even when the service has no track; the play and pause buttons
        // then follow isPlaying.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Exactly one of play and pause is visible when both exist. Pause shows only when playback is
     * running on our own playlist; for example, if the service is playing another playlist, play
     * stays visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean useOurPlaylist = playing && isPlayingCurrentPlaylist();

        if ( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if ( playButton != null ) {
            if (useOurPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            if (useOurPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any playback state, paused and stopped included, as long as the service's playlist
     * isSameAs ours; callers check the state separately.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
                 playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Each tick flips the current-time label between visible and invisible, which blinks it while
     * paused. stopBlinking stops the timer and leaves the label visible.
     */
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
        // blinkVisible holds the state to apply next. Ticks before the label has been looked up do
        // nothing, so the flag does not flip.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    } );

    /**
     * One tick of the progress display. It reposts itself one second later only while the service
     * reports isPlaying, so the tick stops by itself on pause, stop or once the seek bar is
     * dropped in onStop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if ( audioService == null ) {
                return;
            }

            if ( seekBar != null ) {
                int currentTime;
                String currentTimeString;
                currentTime = audioService.getCurrentPosition();

                if (currentTime != -1) {
                    seekBar.setProgress(currentTime);
                    currentTimeString = TimeFormatter.format(currentTime);
                } else {
                    seekBar.setProgress(currentTime);
                    currentTimeString = "0:00";
                }

                setCurrentTime(currentTimeString);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Records the pending request, then makes sure WRITE_EXTERNAL_STORAGE is granted. If it is
     * missing, a rationale dialog may come first, and the request uses the type as request code so
     * onRequestPermissionsResult resumes it. If it is granted, the RINGTONE_TYPE_* value is mapped
     * to the RingtoneManager constant and the service is started at once.
     */
    private void checkStoragePermissionThenSet(int type, int position) {
        pendingRequestType = type;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            // True when the user has denied the permission before without choosing never to be
            // asked; the explanation dialog is shown before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch ( which ) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the saved type, for example 2 for a
                                        // notification sound, which onRequestPermissionsResult
                                        // maps back to RingtoneManager.TYPE_NOTIFICATION.
                                        ActivityCompat.requestPermissions(
                                                Audio551096.this,
                                                    new String[] {
                                                        android.Manifest.
                                                                permission.
                                                                    WRITE_EXTERNAL_STORAGE
                                                    },
                                                pendingRequestType
                                        );
                                        break;
                                    // showConfirmDialog wires OK and Cancel to this one listener,
                                    // so any button other than positive means the user declined.
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        type
                );
            }
        } else {
            // pendingRequestType equals type here because it was set on entry; for example,
            // RINGTONE_TYPE_ALARM (3) becomes RingtoneManager.TYPE_ALARM.
            switch ( pendingRequestType ) {
                case RINGTONE_TYPE_RINGTONE:
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RINGTONE_TYPE_NOTIFICATION:
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RINGTONE_TYPE_ALARM:
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared after the service starts, so a later permission result cannot repeat the
            // request.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist file. Its reply comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, which must be registered
     * by then (onStart does this); a not-loaded reply leads to expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        Intent loadIntent = new Intent(
                "com.IxriVia.sansinternet.Audio551096.PlaylistManager.action.LOAD",
                null,
                this,
                Audio551096_PlaylistManager.class
        );
        loadIntent.putExtra("com.IxriVia.sansinternet.PlaylistManager.extra.FILENAME", "Audio551096_playlist.json");
        loadIntent.putExtra("com.IxriVia.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * May be called from a loader callback, so the dialog work is posted to the main thread.
     * Loader state is cleared first, which makes a cancel arriving afterwards a no-op. The title
     * gains the result's description after two line breaks; for a non-empty result, five lines of
     * stream status, listeners, peak, maximum and bitrate are also built.
     */
    void showTrackInfo(final AudioItem item, final PlaylistResult result) {
        trackInfoLoader = null;
        pendingTrackInfoItem = null;

        if ( mainHandler == null ) {
            return;
        }

        mainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // Removing, not just dismissing, forces onCreateDialog to build a fresh
                        // progress dialog the next time track info is requested.
                        removeDialog(DIALOG_GET_TRACK_INFO);

                        String shoutcast = "";
                        // Reference comparison with the object PlaylistResult.empty() returns;
                        // either case shows just the item title and no stream section.
                        if (result == null ||
                                result == PlaylistResult.empty()) {
                            trackInfoTitle = item.title;
                        } else {
                            // Platform line separator, so the blank line between title and
                            // description matches the system's line ending.
                            String nl = System.getProperty("line.separator");
                            if (result.getDescription().length() > 0) {
                                trackInfoTitle =
                                        item.title +
                                        nl +
                                        nl +
                                        result.getDescription();
                            } else {
                                trackInfoTitle = item.title;
                            }
                            // online == 0 selects the offline text; any other value counts as
                            // online.
                            shoutcast =
                                    getString(
                                            result.online == 0 ?
                                                    R.string.metadata_status_offline :
                                                    R.string.metadata_status_online
                                    ) +
                                    nl +
                                    getString(
                                            R.string.metadata_current_listeners,
                                            result.currentListeners,
                                            result.uniqueListeners
                                    ) +
                                    nl +
                                    getString(
                                            R.string.metadata_peak_listeners,
                                            result.peakListeners
                                    ) +
                                    nl +
                                    getString(
                                            R.string.metadata_max_listeners,
                                            result.maxListeners
                                    ) +
                                    nl +
                                    getString(
                                            R.string.metadata_bitrate,
                                            result.bitrate
                                    );
                        }
                        trackInfoShoutcast = shoutcast;

                        // Artist, album and year are emptied, so onPrepareDialog hides those three
                        // sections for every result shown here.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        // The dialog opens at the top; only a restored instance state supplies a
                        // non-zero scroll.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                        isNewHtml(item.uri);
                    }
                }
        );
    }

    /**
     * Positive and negative buttons share onClickListener, which tells them apart by the which
     * argument; onCancelListener covers back presses and outside taps, which press no button.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, onClickListener).
                setNegativeButton(android.R.string.cancel, onClickListener).
                setOnCancelListener(onCancelListener).
                create().show();
    }

    /**
     * type is a RingtoneManager constant, not a RINGTONE_TYPE_* value. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch ( type ) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Lower-cases the literal, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid row, not a live
     * stream, and for ringtones a telephony-capable device. Each failure shows a long toast and
     * stops. Otherwise SetRingtoneService receives the item, playlist folder and RingtoneManager
     * type; its results are broadcast as RINGTONE_SET or ERROR.
     */
    private void startSetRingtoneService(int position, int type) {
        String storageState = Environment.getExternalStorageState();
        // The failure toast names the sound through getRingtoneTypeName, so type must be a
        // RingtoneManager constant or it throws.
        if (! Environment.MEDIA_MOUNTED.equals(storageState) ) {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)
                    ),
                    Toast.LENGTH_LONG
            ).show();
        } else {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range row leaves item null and leads to the "could not get selected
                // item" toast instead of an exception.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams have no finite file to copy, so they are refused for all three
                    // sound types.
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                            getRingtoneTypeName(type)
                                ),
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }
                    // Only ringtones need telephony; notification and alarm sounds are still
                    // allowed on devices with PHONE_TYPE_NONE.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }

                    Intent intent = new Intent(
                            this,
                            SetRingtoneService.class);
                    intent.putExtra("com.IxriVia.sansinternet.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.IxriVia.sansinternet.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.IxriVia.sansinternet.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        }
    }

    /**
     * Records the pending request and asks for consent. OK opens the system write-settings page
     * for this package with request code 50; onActivityResult then continues to the storage check.
     * Cancel or back clears the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingRequestType = type;
        pendingTrackIndex = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch ( which ) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A "package:" data URI makes the settings screen open directly on
                                // this app's entry instead of a list of apps.
                                intent.setData(Uri.parse("package:com.IxriVia.sansinternet"));
                                startActivityForResult(intent, SET_RINGTONE_REQUEST_CODE);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Negative indexes, such as the -1 an adapter reports for a row without a position, are
     * ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if ( index < 0 ) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Every item carries the row index as its id. Track
     * info appears only when the item exists, and the ringtone entry only on telephony devices. An
     * invalid index produces an empty menu with no header.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if ( playlist != null && playlist.isValidIndex(index) ) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The same hasTelephony test guards startSetRingtoneService, so the menu never offers
            // what the service step would refuse.
            if ( ringtoneMenuEnabled && hasTelephony() ) {
                menu.add(
                        GROUP_RINGTONE_MENU,
                        index,
                        0,
                        R.string.audio_context_menu_ringtone
                );
            }
            if ( notificationMenuEnabled ) {
                menu.add(
                        GROUP_NOTIFICATION_MENU,
                        index,
                        0,
                        R.string.audio_context_menu_notification_sound
                );
            }
            if ( alarmMenuEnabled ) {
                menu.add(
                        GROUP_ALARM_MENU,
                        index,
                        0,
                        R.string.audio_context_menu_alarm_sound
                );
            }
            if ( shareMenuEnabled ) {
                menu.add(
                        GROUP_SHARE_MENU,
                        index,
                        0,
                        R.string.audio_context_menu_share
                );
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio551096_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Resource array of class names consulted by the base activity.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The shared static checker answers with the "material" argument given here.
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatchColor of Color.WHITE means no color was supplied, so the toolbar theme's text color is
     * used.
     * activeColor keeps its earlier value when the theme attribute is missing. The active color
     * goes to the buttons, title and times; the secondary color goes to the shuffle and repeat
     * indicators.
     */
    private void applyToolbarTheme(int swatchColor) {
        if ( swatchColor == Color.WHITE ) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if ( resId != 0 ) {
                swatchColor = ThemeUtils.getToolbarColor(ThemeUtils.resolveTheme(this, resId));
                activeColor = swatchColor;
            }
        } else {
            activeColor = swatchColor;
        }
        // The inactive color starts equal to the active one, so without a toolbar theme the
        // shuffle and repeat indicators look the same on and off.
        inactiveColor = activeColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if ( resId != 0 ) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, resId), activeColor);
        }

        // Each view is looked up and null-checked separately, so layouts lacking some controls
        // still get the rest tinted.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Handles the playback broadcasts registered in onStart. Everything is ignored while the
     * service holds a different playlist, so another list's playback never disturbs this screen.
     * State changes update buttons, position, title and blinking; position broadcasts move the
     * seek bar; now-playing text and error messages go to the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ( !isPlayingCurrentPlaylist() ) {
                return;
            }
            if ("com.IxriVia.sansinternet.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.IxriVia.sansinternet.extra.STATE");
                intent.getIntExtra("com.IxriVia.sansinternet.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or is not a PlaybackState
                // name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if ( audioService != null ) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (statusBlinker != null) {
                            statusBlinker.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // before being reset.
                        if ( seekBar == null ) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped player blanks the title unless it already shows the no_track
                        // placeholder.
                        if ( statusText != null &&
                                !statusText.equals(getString(R.string.no_track)) ) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change so the current track's row
                // reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.IxriVia.sansinternet.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION defaults to 0 when absent; the label uses the same millisecond
                // value as the bar.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra(
                            "com.IxriVia.sansinternet.extra.SEEK_POSITION",
                            0
                    );
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.IxriVia.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String playingTextExtra = intent.getStringExtra(
                        "com.IxriVia.sansinternet.extra.NOW_PLAYING_TEXT"
                );
                // Missing or empty text shows the placeholder. When the service is stopped and the
                // title is not the placeholder, an empty string is shown instead, matching what
                // the Stopped case does.
                if ( playingTextExtra == null || playingTextExtra.length() == 0 ) {
                    playingTextExtra = getString(R.string.no_track);
                } else {
                    if ( audioService != null &&
                            audioService.getState() ==
                                AudioService.PlaybackState.Stopped ) {
                        if ( statusText != null &&
                                !statusText.equals(getString(R.string.no_track)) ) {
                            playingTextExtra = "";
                        }
                    }
                }
                setTrackTitle(playingTextExtra);
            } else if (!"com.IxriVia.sansinternet.broadcast.TRACK_CHANGED".equals(action)
                    && "com.IxriVia.sansinternet.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title unchanged.
                String errorMsg = intent.getStringExtra("com.IxriVia.sansinternet.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ( !"com.IxriVia.sansinternet.SetRingtoneService.RINGTONE_SET".equals(action) ) {
                "com.IxriVia.sansinternet.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles playlist manager replies. LOADED and EXPANDED adopt the manager's current playlist,
     * carry over the persisted modes, merge with the service's copy, refresh the list and icons,
     * and hand it to the service when it was playing ours or nothing. NOT_LOADED starts an
     * expansion. Among the errors, only ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.IxriVia.sansinternet.Audio551096.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                Playlist playlistCopy;

                // Computed before the field is replaced, because it compares the service's list
                // with the old playlist; a service with no list counts as playing ours.
                boolean wasPlaying = audioService != null &&
                        ( audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist) );

                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();

                // The manager exposes its result through a static holder; null leaves the screen
                // untouched.
                playlistCopy = Audio551096_PlaylistManager.getCurrentPlaylist();

                if ( playlistCopy != null ) {
                    playlist = playlistCopy;

                    // The persisted modes override whatever the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs after the field is assigned, because syncPlaylists compares the
                    // service's list with the field as well as with its argument.
                    syncPlaylists(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Written back so the saved file holds the carried-over modes and the current
                    // index syncPlaylists may have set.
                    savePlaylist();

                    // wasPlaying can only be true when audioService was non-null, so the
                    // dereference here is guarded.
                    if ( wasPlaying ) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshControls();

                    // Restarts the blinking time label when the newly loaded list is paused in the
                    // service.
                    if ( audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getState() ==
                                    AudioService.PlaybackState.Paused ) {
                        if (statusBlinker != null) {
                            statusBlinker.start();
                        }
                    }
                }
            } else if ( "com.IxriVia.sansinternet.Audio551096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                // No saved playlist was usable, so the list is rebuilt from the bundled resource
                // arrays.
                expandPlaylist();
            } else if ( "com.IxriVia.sansinternet.Audio551096.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                Playlist playlistCopy;

                // Same flow as PLAYLIST_LOADED except that nothing is saved here, because the
                // EXPAND request already asked the manager to save after expanding.
                boolean wasPlaying = audioService != null &&
                        ( audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist) );

                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();

                playlistCopy = Audio551096_PlaylistManager.getCurrentPlaylist();

                if ( playlistCopy != null ) {
                    playlist = playlistCopy;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylists(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if ( wasPlaying ) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner started by expandPlaylist is hidden whether or not a playlist came
                // back.
                hideRefreshItem();
            } else if ( !"com.IxriVia.sansinternet.Audio551096.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.IxriVia.sansinternet.Audio551096.PlaylistManager.broadcast.ERROR".equals(action) ) {
                String statusString = intent.getStringExtra("com.IxriVia.sansinternet.PlaylistManager.extra.STATUS");
                if ( statusString != null ) {
                    // valueOf throws if the status extra is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch ( status ) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Places a shell playlist (path, modes, id) in the manager's static holder, then sends EXPAND
     * with the resource ids of the track arrays and a request to save afterwards. The reply
     * arrives as PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.IxriVia.sansinternet.Audio551096.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio551096_PlaylistManager.class
        );

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio551096/playlist_993293_503402_551096";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        // The class name is the id used for both playlists built in this file, the expanded one
        // and the one read straight from resources.
        playlistExpander.playlistId = getClass().getName();

        // Must happen before startService, because the intent carries only resource ids and the
        // filename, not the playlist.
        Audio551096_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        expandIntent.putExtra(
                "com.IxriVia.sansinternet.PlaylistManager.extra.FILES_RES_ID", R.array.Audio551096_track_files
        );
        expandIntent.putExtra(
                "com.IxriVia.sansinternet.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio551096_track_titles
        );
        expandIntent.putExtra(
                "com.IxriVia.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio551096_track_descriptions
        );
        expandIntent.putExtra(
                "com.IxriVia.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio551096_track_types
        );
        expandIntent.putExtra(
                "com.IxriVia.sansinternet.PlaylistManager.extra.FILENAME", "Audio551096_playlist.json"
        );
        expandIntent.putExtra(
                "com.IxriVia.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true
        );
        startService(expandIntent);

        updateRefreshItem();
    }

    /**
     * statusText is updated even when the view is missing, so later placeholder checks see the
     * intended title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if ( trackTitleView == null ) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if ( trackTitleView != null ) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(String currentTime) {
        if ( currentTimeView == null ) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if ( currentTimeView != null ) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if ( totalTimeView == null ) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if ( totalTimeView != null ) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Marks the row as current in our playlist, then, if the adapter has that item and the service
     * is bound, hands the playlist to the service and sends a play intent for the index. Unbound
     * activities bind with the same intent and refresh on connect; bound ones refresh at once.
     * Without a service only the current index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter's playlist, which refreshPlaylistAdapter keeps equal to
        // the field.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if ( item != null && audioService != null ) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
            );
            intent.putExtra( "com.IxriVia.sansinternet.extra.TRACK_INDEX", index );
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // serviceBound, not serviceBindRequested, is checked, so an outstanding bind request
            // may be issued a second time.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(
                        intent,
                        serviceConnection,
                        Context.BIND_AUTO_CREATE
                );
            } else {
                refreshControls();
            }
        }
    }

    /**
     * The result code is not used; permission is read from canWriteSettings after the screen
     * closes. Granted with a request still pending continues to the storage check; otherwise the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ( requestCode == SET_RINGTONE_REQUEST_CODE ) {
            if ( canWriteSettings() ) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    checkStoragePermissionThenSet(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the playlist's current index to the service with player type 0. Pause and stop
     * are forwarded as is. Previous and next go to the service when it holds our playlist;
     * otherwise they only move our own index. Shuffle toggles between two modes and repeat cycles
     * through three.
     */
    @Override
    public void onClick(View v) {
        if ( v == null ) {
            return;
        }
        int id = v.getId();
        if ( id == R.id.play ) {
            if ( audioService != null ) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                // Without a playlist, track 0 is requested.
                int n = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra( "com.IxriVia.sansinternet.extra.TRACK_INDEX", n );
                intent.putExtra(
                        "com.IxriVia.sansinternet.extra.PLAYER_TYPE",
                        0
                );
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if ( id == R.id.pause ) {
            if ( audioService != null ) {
                Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                startService(intent);
            }
        } else if ( id == R.id.stop ) {
            if ( audioService != null ) {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                startService(intent);
            }
        } else if ( id == R.id.prev ) {
            if ( isPlayingCurrentPlaylist() ) {
                Intent intent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                startService(intent);
                // Do not update display here. Wait for the broadcast.
            } else if ( playlist != null ) {
                // With no playback of our list, previous and next only move the highlighted row;
                // nothing is played until the user presses play.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else if ( id == R.id.next ) {
            if ( isPlayingCurrentPlaylist() ) {
                Intent intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
                // Do not update display here. Wait for the broadcast.
            } else if ( playlist != null ) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else if ( id == R.id.indicator_shuffle ) {
            // Any mode other than SEQUENTIAL counts as on, so the toggle switches it back to
            // SEQUENTIAL.
            if ( getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL ) {
                setPlaylistMode(
                        Playlist.PlaylistShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on)
                );
            } else {
                setPlaylistMode(
                        Playlist.PlaylistShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off)
                );
            }
        } else if ( id == R.id.indicator_repeat ) {
            // Cycle: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF,
            // each with a confirming toast.
            Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
            switch ( repeatMode ) {
                case OFF:
                    setRepeatMode(
                            Playlist.PlaylistRepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song)
                    );
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.PlaylistRepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs)
                    );
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.PlaylistRepeatMode.OFF,
                            getString(R.string.repeat_is_off)
                    );
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Wraps a track description in the listening_to string. A title is followed by the non-empty
     * album, artist and year in parentheses, separated by commas; for example, title "Song", album
     * "A", no artist, year "1999" gives "Song (A, 1999)". Shareable items add a space and the uri.
     * Without a title, only the uri is used.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackName = "";
        if ( item != null ) {
            final String title = item.title;
            if ( title != null && title.length() > 0 ) {
                boolean addDelimiter = false;
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasDetails = hasAlbum || hasArtist || hasYear;
                // addDelimiter puts ", " only between parts that are present, never before the
                // first.
                if ( hasDetails ) {
                    trackName = title + " (";
                    if ( hasAlbum ) {
                        trackName += album;
                        addDelimiter = true;
                    }
                    if ( hasArtist ) {
                        if ( addDelimiter ) {
                            trackName += ", ";
                        }
                        trackName += artist;
                        addDelimiter = true;
                    }
                    if ( hasYear ) {
                        if ( addDelimiter ) {
                            trackName += ", ";
                        }
                        trackName += year;
                        addDelimiter = true;
                    }
                    trackName += ")";
                } else {
                    trackName = title;
                }
                if ( item.isShareable() ) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.uri;
                }
            } else {
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackName = item.uri;
                }
            }
        }
        // The result is formatted from a string resource, so a null item still yields that
        // resource's text with an empty argument.
        return getString(R.string.listening_to, trackName);
    }

    /**
     * Order matters: the controls stub is inflated before buttons are wired, the recycler exists
     * before any adapter refresh, and instance state is restored before the playlist source is
     * chosen. A restored track-info dialog asks for a fresh load with max age 0. Non-expandable
     * playlists are built right away from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts stay inside this app's process; the receivers registered in onStart use
        // this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio551096_activity_title);

        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id set in its own layout file instead of
            // taking the stub's.
            stub.setInflatedId(View.NO_ID);
            View control = stub.inflate();
            if ( control == null ) {
                stub.setVisibility(View.GONE);
            }
        }
        if ( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if ( playButton != null ) {
            playButton.setOnClickListener(this);
        }
        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if ( button != null ) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if ( button != null ) {
            button.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; it is dereferenced without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the theme color has not been read yet.
        if ( themeColor == -1 ) {
            // The theme color is read once; the -1 test lets a preset value stand.
            themeColor = AppLabels.getThemeColor(this);
        }

        // True when the activity was recreated while track metadata was still being fetched.
        boolean restoringTrackInfo = false;
        if ( savedInstanceState != null ) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem =
                    savedInstanceState
                            .getParcelable("GettingTrackInfo");
            if ( pendingTrackInfoItem != null ) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the title through setTrackTitle also sets the view, so the previous text
            // appears before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if ( statusText != null ) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreation after rotation does not
        // replay auto-play.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already working on this playlist, no new request is sent; its reply
        // broadcast delivers the result. On a fresh start expandability is computed here, and a
        // running expansion shows the spinner.
        if ( Audio551096_PlaylistManager.isLoading(this) ) {
            if ( savedInstanceState == null ) {
                // One computed value sets both flags, so the refresh item appears exactly when the
                // playlist is expandable.
                refreshNeeded = playlistExpandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Audio551096_track_types,
                                R.array.Audio551096_track_files
                        );
            }
            if ( Audio551096_PlaylistManager.isExpanding(this) ) {
                updateRefreshItem();
            }
        } else {
            playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Audio551096_track_types,
                            R.array.Audio551096_track_files
                    );

            if ( playlistExpandable ) {
                refreshNeeded = true;
                // Max age 0 is passed when a track-info dialog is showing or being restored, and
                // one day otherwise.
                loadPlaylist(
                        showingTrackInfo || restoringTrackInfo ?
                                0L :
                                DEFAULT_PLAYLIST_AGE_MILLISECS
                );
            } else {
                // Built synchronously from resource arrays, so the list can be shown before any
                // service or broadcast is involved.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio551096/playlist_993293_503402_551096";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.
                        fromResources(
                            this,
                            R.array.Audio551096_track_files,
                            R.array.Audio551096_track_titles,
                            R.array.Audio551096_track_descriptions,
                            R.array.Audio551096_track_types
                        );
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();

                playlist = resourceExpander.build();

                refreshPlaylistAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout)
        );

        // Rotation of the default display, stored for later comparison.
        Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if ( display != null ) {
            displayRotation = display.getRotation();
        }

        // Color.WHITE means the theme's toolbar text color is used until onToolbarSwatchReady
        // supplies a color.
        applyToolbarTheme(Color.WHITE);
    }

    /**
     * Creates the adapter once, with this activity as its three listeners, and later only swaps
     * its playlist. It then restores the saved scroll row and runs any pending auto-play if the
     * service is available; otherwise the flags wait for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if ( recyclerView == null ) {
            return;
        }
        if ( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio551096));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.setPlaylist(playlist);
            }
        }

        // "listIndex" is written by savePlaybackState; 0 scrolls to the top when nothing was
        // saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if ( prefs != null ) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ( playlist != null && audioService != null ) {
            if ( autoPlayTrack >= 0 ) {
                boolean isCurrentPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist. For example, if the service is playing anything, or is paused on our
                // own list, nothing starts, yet the request is still consumed.
                if ( audioService.isStopped() || (
                        audioService.isPaused() && !isCurrentPlaylist
                    ) ) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if ( autoPlayPending ) {
                boolean isCurrentPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                if ( audioService.isStopped() || (
                        audioService.isPaused() && !isCurrentPlaylist
                    ) ) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The track-info dialog inflates its view once and keeps it in trackInfoView for
     * onPrepareDialog and onSaveInstanceState; closing it by OK or cancel clears showingTrackInfo.
     * The fetching dialog is an indeterminate progress dialog whose cancel stops the running
     * loader.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                Dialog result = new AlertDialog.Builder(this).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cleared so instance state no longer records an open dialog and
                                // onPrepareDialog stops refilling it.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                return result;
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Without a running loader, cancel just closes the dialog; with one, the
                        // task is interrupted and the dialog removed so the next request builds a
                        // fresh one.
                        if ( trackInfoLoader != null ) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is shown always as an action with its icon, or removed. Refresh stays only for
     * expandable playlists, and a spinner requested earlier is applied once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if ( shareMenuVisible ) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is set or cleared here, so the spinner helpers act only on a menu that
        // actually contains the refresh item.
        if ( refreshNeeded ) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if ( progressWhenReady ) {
                updateRefreshItem();
            }
        } else {
            menu.removeItem(R.id.refresh);
            refreshMenuItem = null;
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The ad container is re-attached after the base class finishes its delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The loader is cancelled so its callback does not post dialog work for a destroyed activity;
     * audioService is cleared, and every later service use in this file checks it for null.
     */
    @Override
    protected void onDestroy() {
        if ( trackInfoLoader != null ) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        statusBlinker.stop();
        super.onDestroy();
    }

    /**
     * The item id is the row index given in onCreateItemContextMenu; -1 means the item came from
     * elsewhere and goes to the base class. Each group first checks its enable flag where one
     * exists.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int position = item.getItemId();
        if ( position == -1 ) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        switch ( groupId ) {
            // Setting the pending item before showDialog matters: onPrepareDialog reads it to pick
            // and start the right loader.
            case GROUP_TRACK_INFO:
                if ( playlist != null ) {
                    AudioItem currentItem = playlist.getItem(position);
                    if ( currentItem != null ) {
                        currentItem.source.isLiveStream();
                        pendingTrackInfoItem = currentItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            case GROUP_RINGTONE_MENU:
                if ( ringtoneMenuEnabled ) {
                    // Write-settings consent comes first, then storage permission; both paths end
                    // in startSetRingtoneService with the same row.
                    if ( canWriteSettings() ) {
                        checkStoragePermissionThenSet(
                                RINGTONE_TYPE_RINGTONE, position
                        );
                    } else {
                        requestWriteSettingsPermission(
                                RINGTONE_TYPE_RINGTONE, position
                        );
                    }
                }
                break;
            case GROUP_NOTIFICATION_MENU:
                if ( notificationMenuEnabled ) {
                    if ( canWriteSettings() ) {
                        checkStoragePermissionThenSet(
                                RINGTONE_TYPE_NOTIFICATION, position
                        );
                    } else {
                        requestWriteSettingsPermission(
                                RINGTONE_TYPE_NOTIFICATION, position
                        );
                    }
                }
                break;
            case GROUP_ALARM_MENU:
                if ( alarmMenuEnabled ) {
                    if ( canWriteSettings() ) {
                        checkStoragePermissionThenSet(
                                RINGTONE_TYPE_ALARM, position
                        );
                    } else {
                        requestWriteSettingsPermission(
                                RINGTONE_TYPE_ALARM, position
                        );
                    }
                }
                break;
            case GROUP_SHARE_MENU:
                if ( shareMenuEnabled ) {
                    Intent intent = null;
                    if ( playlist != null ) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String text = buildNowPlayingText(track);
                            // Fallback share text built from the app label for the theme color.
                            if ( text.length() == 0 ) {
                                text = getString(
                                        R.string.listening_to,
                                        AppLabels.getLabel(
                                                Audio551096.this,
                                                themeColor
                                        )
                                );
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(
                                    Audio551096.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    } else {
                        Toast.makeText(
                                Audio551096.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    if (intent != null) {
                        Audio551096.this.startActivity(intent);
                    }
                }
                break;
            case 11:
                // Download the track, then play it from the cache.
                if ( playlist != null ) {
                    AudioItem track = playlist.getItem(position);
                    if ( track != null &&
                            track.isCacheable() &&
                            !track.source.isLiveStream() ) {
                        // A fresh request code keeps this PendingIntent separate from others
                        // created for other tracks, since PendingIntents with equal intents and
                        // codes would be merged.
                        final int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = playlist;
                        final String itemTitle = track.title;

                        // A play intent for this row, fired later by the cache service once the
                        // download is ready; it carries the playlist id, the manager prefix and,
                        // when present, the title.
                        Intent intent = new Intent(
                                "com.IxriVia.sansinternet.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class
                        );

                        intent.putExtra("com.IxriVia.sansinternet.extra.TRACK_INDEX", position);
                        intent.putExtra(
                                "com.IxriVia.sansinternet.extra.PLAYER_TYPE",
                                0
                        );
                        if ( currentPlaylist != null ) {
                            intent.putExtra(
                                    "com.IxriVia.sansinternet.extra.PLAYLIST_ID",
                                    currentPlaylist.id
                            );
                        }
                        intent.putExtra(
                                "com.IxriVia.sansinternet.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio551096_PlaylistManager.getPrefix()
                        );
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            intent.putExtra( "com.IxriVia.sansinternet.extra.TITLE", itemTitle);
                        }
                        // Also passes a PendingIntent that reloads the saved playlist file, giving
                        // the player a way to rebuild the list when it fires.
                        Intent playlistManagerIntent = Audio551096_PlaylistManager.createLoadIntent(
                                this,
                                "Audio551096_playlist.json"
                        );
                        PendingIntent loadPi = PendingIntent.getService(
                                this,
                                IdGenerator.next(),
                                playlistManagerIntent,
                                0
                        );
                        intent.putExtra("com.IxriVia.sansinternet.extra.PLAYLIST_LOAD_INTENT", loadPi);

                        PendingIntent pi = PendingIntent.getService(
                                this,
                                requestCode,
                                intent,
                                0
                        );
                        if (pi != null) {
                            // Uses the bound cache service directly when available, otherwise
                            // sends a DOWNLOAD intent with auto-play and the same PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        track.uri,
                                        false,
                                        true,
                                        pi
                                );
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.IxriVia.sansinternet.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                cacheIntent.putExtra(
                                        "com.IxriVia.sansinternet.extra.FROM_URI",
                                        track.uri
                                );
                                cacheIntent.putExtra(
                                        "com.IxriVia.sansinternet.extra.AUTOPLAY",
                                        true
                                );
                                cacheIntent.putExtra(
                                        "com.IxriVia.sansinternet.extra.AUTOPLAY_INTENT",
                                        pi
                                );
                                startService(cacheIntent);
                            }
                        } else {
                            // Without a PendingIntent, nothing is downloaded and the event calls
                            // below are skipped.
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                            ).show();
                            return true;
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                // Download the track without playing it.
                if ( playlist != null ) {
                    AudioItem currentItem = playlist.getItem(position);
                    if ( currentItem != null &&
                            currentItem.isCacheable() &&
                            !currentItem.source.isLiveStream() ) {
                        // A bound cache service queues the download directly and returns;
                        // otherwise a DOWNLOAD intent with auto-play off is sent.
                        if ( audioCacheService != null ) {
                            audioCacheService.queueDownload(currentItem.uri);
                            return true;
                        }
                        Intent intent = new Intent(
                                "com.IxriVia.sansinternet.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                        );
                        intent.putExtra(
                                "com.IxriVia.sansinternet.extra.FROM_URI",
                                currentItem.uri
                        );
                        intent.putExtra(
                                "com.IxriVia.sansinternet.extra.AUTOPLAY",
                                false
                        );

                        startService(intent);
                    }
                }
                break;
            case 13:
                // Cancel a download.
                if ( playlist != null && audioCacheService != null ) {
                    AudioItem currentItem = playlist.getItem(position);
                    if ( currentItem != null ) {
                        audioCacheService.cancelDownload(currentItem.uri);
                    }
                }
                break;
            // Both codes play the chosen row through playTrack.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause the current track.
                if ( audioService != null &&
                        playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position) ) {
                    // Acts only when the row is the current track of our playlist inside the
                    // service; pause or stop for any other row is ignored.
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
                break;
            case 17:
                // Stop the current track.
                if ( audioService != null &&
                        playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position) ) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
                break;
            case 18:
                // Rewind the track to its start.
                if ( audioService != null &&
                        playlist != null ) {
                    // reset marks whether anything changed, so the list is redrawn only then. For
                    // the current track the service seeks to 0 and the saved cache progress is
                    // zeroed; for another row only the saved progress is zeroed, which needs the
                    // bound cache service.
                    boolean reset = false;
                    if ( playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position) ) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getUrl(position),
                                    0
                            );
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(
                                playlist.getUrl(position),
                                0
                        );
                        reset = true;
                    }
                    if ( reset ) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete the cached copy of the track.
                if ( playlist != null ) {
                    AudioItem currentItem = playlist.getItem(position);
                    if ( currentItem != null ) {
                        // Deletes through the bound cache service when possible, otherwise by a
                        // DELETE intent to it.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(currentItem.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.IxriVia.sansinternet.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            cacheIntent.putExtra(
                                    "com.IxriVia.sansinternet.extra.FROM_URI",
                                    currentItem.uri
                            );
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Handled items return true. Repeat items count as handled only when a playlist exists; the
     * shuffle items leave processed false, so they also reach the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        switch ( item.getItemId() ) {
            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    setRepeatMode(
                            Playlist.PlaylistRepeatMode.ALL_TRACKS,
                            null
                    );
                    processed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if ( playlist != null ) {
                    setRepeatMode(
                            Playlist.PlaylistRepeatMode.OFF,
                            null
                    );
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    setRepeatMode(
                            Playlist.PlaylistRepeatMode.ONE_TRACK,
                            null
                    );
                    processed = true;
                }
                break;
            // Shuffle options pass no toast text; setPlaylistMode shows a toast only for a
            // non-empty string.
            case R.id.shuffle_mode_off:
                setPlaylistMode(
                        Playlist.PlaylistShuffleMode.SEQUENTIAL,
                        null
                );
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(
                        Playlist.PlaylistShuffleMode.SHUFFLE,
                        null
                );
                break;
            // This item always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG
                ).show();
                processed = true;
                break;
            // Share text comes from the service's now-playing text when it has a track (skipping
            // the placeholder), plus the current item's uri if shareable. Otherwise it is built
            // from our playlist's current item. If still empty, the app label is used.
            case R.id.share:
                String text = "";
                if ( audioService != null && audioService.hasTrack() ) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ( nowPlaying != null &&
                            nowPlaying.length() > 0 &&
                            !nowPlaying.equals(
                                    getString(R.string.no_track)
                            )
                        ) {
                        text = getString(
                                R.string.listening_to,
                                nowPlaying
                        );
                    }
                    // The uri is appended even when the now-playing text was unusable, so text may
                    // be the uri alone.
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if ( currentItem != null && currentItem.isShareable() ) {
                        if ( text.length() > 0 ) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if ( text.length() == 0 ) {
                    text = getString(
                            R.string.listening_to,
                            AppLabels.getLabel(
                                    this,
                                    themeColor
                            )
                    );
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                processed = true;
                break;
            case R.id.stop:
                if ( audioService != null ) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
                processed = true;
                break;
            // Scroll position and player state are saved before the list is rebuilt by expansion.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            default:
                break;
        }
        // Unhandled items go to the base class, whose answer is returned.
        if (processed) {
            return true;
        } else {
            if ( super.onOptionsItemSelected(item) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called each time the activity leaves the foreground, so the saved scroll row and player
     * state match the last visible screen.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * For track info, five sections (title, artist, album, year, stream data and description) are
     * filled; empty ones hide heading, divider and text together, and a missing title shows
     * track_has_no_title. For fetching, a loader is chosen by source: live stream, app asset or
     * other file. Without a pending item, the progress dialog is just removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The dialog keeps its previous contents when it is not marked as showing or its
                // view has not been inflated.
                if ( !showingTrackInfo || trackInfoView == null ) {
                    return;
                }
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if ( tv != null ) {
                    tv.setText(
                            trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                    trackInfoTitle :
                                    getString(R.string.track_has_no_title));
                }
                // The same visible or gone pattern repeats for each of the following sections,
                // each with its own heading, divider and text ids.
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                    if ( headingView != null ) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if ( lineView != null ) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if ( tv != null ) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( headingView != null ) {
                        headingView.setVisibility(View.GONE);
                    }
                    if ( lineView != null ) {
                        lineView.setVisibility(View.GONE);
                    }
                    if ( tv != null ) {
                        tv.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                    if ( headingView != null ) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if ( lineView != null ) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if ( tv != null ) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( headingView != null ) {
                        headingView.setVisibility(View.GONE);
                    }
                    if ( lineView != null ) {
                        lineView.setVisibility(View.GONE);
                    }
                    if ( tv != null ) {
                        tv.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                    if ( headingView != null ) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if ( lineView != null ) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if ( tv != null ) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( headingView != null ) {
                        headingView.setVisibility(View.GONE);
                    }
                    if ( lineView != null ) {
                        lineView.setVisibility(View.GONE);
                    }
                    if ( tv != null ) {
                        tv.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                    if ( headingView != null ) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if ( lineView != null ) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if ( tv != null ) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( headingView != null ) {
                        headingView.setVisibility(View.GONE);
                    }
                    if ( lineView != null ) {
                        lineView.setVisibility(View.GONE);
                    }
                    if ( tv != null ) {
                        tv.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                    if ( headingView != null ) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if ( lineView != null ) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if ( tv != null ) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if ( scrollView != null ) {
                            // Posted so the scroll runs after the dialog lays out; before that the
                            // content has no height and the scroll position would be clamped.
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                } else {
                    if ( headingView != null ) {
                        headingView.setVisibility(View.GONE);
                    }
                    if ( lineView != null ) {
                        lineView.setVisibility(View.GONE);
                    }
                    if ( tv != null ) {
                        tv.setVisibility(View.GONE);
                    }
                }
                break;
            // Results come back through callbacks that lead to showTrackInfo, which posts to the
            // main thread and replaces this dialog with the track-info one.
            case DIALOG_GET_TRACK_INFO:
                final AudioItem item = pendingTrackInfoItem;
                if ( item != null ) {
                    if ( item.source.isLiveStream() ) {
                        // A live stream whose uri equals lastBadHtml is not queried; an empty
                        // result is shown at once.
                        if (isNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            final ShoutcastInfoTask loader;
                            loader = new ShoutcastInfoTask(new Audio551096$PlaylistListenerAdapter(this, item));
                            trackInfoLoader = loader;
                            loader.execute(new String[] { item.uri });
                        } else {
                            showTrackInfo(item, PlaylistResult.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        // A null PlaylistInfo runs the failure runnable; any other result goes to
                        // the info handler for this item.
                        PlaylistInfoCallback callback = new PlaylistInfoCallback() {
                            @Override
                            public void onPlaylistInfo(PlaylistInfo info) {
                                if (info == null) {
                                    new Audio551096$TrackInfoFailureRunnable(Audio551096.this).run();
                                } else {
                                    new Audio551096$PlaylistInfoHandler(Audio551096.this, item).onPlaylistInfo(info);
                                }
                            }
                        };
                        if ( item.isAsset() ) {
                            final AssetInfoTask loader;
                            loader = new AssetInfoTask(callback);
                            trackInfoLoader = loader;
                            try {
                                String uri = item.uri;
                                final String track;
                                final String folder = playlist.folder;
                                // The asset path joins folder and uri; for example, folder "music"
                                // and uri "a.mp3" open "music/a.mp3", and a null or empty folder
                                // opens "a.mp3".
                                if ( folder == null || folder.equals("") ) {
                                    track = uri;
                                } else {
                                    track = folder + "/" + uri;
                                }
                                // openFd throws IOException for a missing asset or one stored
                                // compressed.
                                loader.execute(new AssetFileDescriptor[] { getAssets().openFd(track) });
                            } catch (IOException e) {
                                // On failure an empty result is still shown, so the user gets the
                                // title and description instead of a stuck progress dialog.
                                e.printStackTrace();
                                trackInfoLoader = null;
                                pendingTrackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    showTrackInfo(item, PlaylistResult.empty());
                                                }
                                            }
                                    );
                                }
                            }
                        } else {
                            // Non-asset, non-stream tracks are read by uri.
                            final FileMetadataTask loader;
                            loader = new FileMetadataTask(callback);
                            trackInfoLoader = loader;
                            loader.execute(new String[] { item.uri });
                        }
                    }
                } else {
                    if (mainHandler != null) {
                        mainHandler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                    }
                                }
                        );
                    }
                }
                break;
        }
    }

    /**
     * False for a null uri or for one equal to lastBadHtml; otherwise the stream may be queried.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Checks the submenu item matching each persisted mode every time the menu opens; any repeat
     * mode other than ONE_TRACK or ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if ( shuffleItem != null ) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if ( shuffleSubMenu != null ) {
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
                MenuItem item = shuffleSubMenu.findItem(
                        shuffleMode == Playlist.PlaylistShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on
                );
                if ( item != null ) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if ( repeatItem != null ) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if ( repeatSubMenu != null ) {
                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatSubMenu.findItem(id);
                if ( item != null ) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the RINGTONE_TYPE_* value from checkStoragePermissionThenSet. A grant
     * starts the service for the saved row; a denial does nothing. The pending request is cleared
     * for every code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        switch ( requestCode ) {
            case RINGTONE_TYPE_RINGTONE:
                if ( grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                if ( grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case RINGTONE_TYPE_ALARM:
                if ( grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, coming back to the activity repeats the last manager step: an
     * EXPANDED status expands again and a SAVED status reloads with one day's max age; other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if ( playlistExpandable ) {
            // Ads are reset only on this expandable path.
            AdManager.reset();
            PlaylistStatus status = Audio551096_PlaylistManager.getStatus(this);
            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            } else if ( status == PlaylistStatus.SAVED ) {
                loadPlaylist(DEFAULT_PLAYLIST_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int overlayColor) {
        // Color.WHITE means no primary color, and the bar background is then left unchanged.
        if ( primaryColor != Color.WHITE ) {
            toolbarColor = primaryColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if ( ll != null ) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        // The overlay color goes to applyToolbarTheme, where white means the theme's toolbar color
        // is used instead.
        applyToolbarTheme(overlayColor);
    }

    /**
     * Returns the base result; the activity keeps nothing of its own across configuration changes
     * apart from this flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read in onCreate. The pending item is written only when a fetch is running.
     * Scroll is read from the live dialog view only while the dialog is showing; otherwise the
     * last value stored in the field is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if ( pendingTrackInfoItem != null ) {
            savedInstanceState.putParcelable(
                    "GettingTrackInfo",
                    pendingTrackInfoItem
            );
        }
        savedInstanceState.putString(
                "LastBad7Html",
                lastBadHtml
        );
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ( showingTrackInfo && trackInfoView != null ) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if ( v != null ) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.
                putBoolean(
                    "StartProgressWhenActionReady",
                    progressWhenReady
                );

        savedInstanceState.
                putBoolean(
                    "NeedRefreshAction",
                    refreshNeeded
                );

        savedInstanceState.
                putBoolean(
                        "PlaylistIsExpandable",
                        playlistExpandable
                );

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Stores the first completely visible row, the playlist's player state name and its current
     * index in this activity's private preferences. RecyclerView.NO_POSITION (-1), reported when
     * no row is fully visible, is stored as 0. commit writes synchronously before returning.
     */
    private void savePlaybackState() {
        if ( layoutManager != null ) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( firstVisible == RecyclerView.NO_POSITION ) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if ( prefs != null ) {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null ) {
                    editor.putInt("listIndex", firstVisible);
                    if ( playlist != null ) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Binds to AudioService with a START intent unless a bind is already bound or requested,
     * registers the three local receivers when they are not registered yet, and refreshes the
     * controls. onStop undoes each of these.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The preferred player type is read on every start, so a change made elsewhere applies
        // when the user returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // playTrack may already have requested a bind, so a second one is avoided.
        if ( !serviceBound && !serviceBindRequested ) {
            serviceBindRequested = true;
            Intent intent = new Intent(
                    "com.IxriVia.sansinternet.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            intent.putExtra(
                    "com.IxriVia.sansinternet.extra.PLAYER_TYPE",
                    0
            );
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if ( audioServiceReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.IxriVia.sansinternet.broadcast.STATE_CHANGED");
            filter.addAction("com.IxriVia.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.IxriVia.sansinternet.broadcast.POSITION_CHANGED");
            filter.addAction("com.IxriVia.sansinternet.broadcast.TRACK_CHANGED");
            filter.addAction("com.IxriVia.sansinternet.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null ) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.IxriVia.sansinternet.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.IxriVia.sansinternet.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if ( playlistManagerReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.IxriVia.sansinternet.Audio551096.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.IxriVia.sansinternet.Audio551096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.IxriVia.sansinternet.Audio551096.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.IxriVia.sansinternet.Audio551096.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.IxriVia.sansinternet.Audio551096.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null ) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes from whatever is known now; onServiceConnected refreshes again once the
        // service arrives.
        refreshControls();
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding, cancels the
     * cache sync, unbinds, unregisters the receivers, forgets cached views and hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio551096_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // unbindService is called only after a bind was requested, since unbinding a connection
        // that was never bound throws IllegalArgumentException.
        if (serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if ( playlistManagerReceiver != null ) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The next start looks these views up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * The base class calls this hook to set the activity's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The playlist is handed over through the manager's static holder before SAVE is sent, because
     * the intent carries only the filename; the reply arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.IxriVia.sansinternet.Audio551096.PlaylistManager.action.SAVE",
                null,
                this,
                Audio551096_PlaylistManager.class
        );
        saveIntent.putExtra("com.IxriVia.sansinternet.PlaylistManager.extra.FILENAME", "Audio551096_playlist.json");

        Audio551096_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Applies the mode to our playlist and shuffles it when turned on. The service's list gets the
     * same mode but is reshuffled only when hasSameOrder says its order differs from ours. The
     * mode is persisted under "PLAYLIST_MODE", and a toast shows only for non-empty text.
     */
    private void setPlaylistMode(Playlist.PlaylistShuffleMode mode, String modeString) {
        if ( playlist != null ) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.PlaylistShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ?
                audioService.getPlaylist() :
                null;
        if ( serviceList != null ) {
            serviceList.shuffleMode = mode;
            if ( mode == Playlist.PlaylistShuffleMode.SHUFFLE ) {
                if ( playlist == null || !serviceList.hasSameOrder(playlist) ) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ( modeString != null && modeString.length() > 0 ) {
            showToast(modeString);
        }
    }

    /**
     * Applies the mode to the service and our playlist, updates the indicator, persists it under
     * "REPEAT_MODE", and shows a toast only for non-empty text.
     */
    private void setRepeatMode(Playlist.PlaylistRepeatMode mode, String modeString) {
        if ( audioService != null ) {
            audioService.setRepeatMode(mode);
        }
        if ( playlist != null ) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ( modeString != null && modeString.length() > 0 ) {
            showToast(modeString);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK draw the repeat or repeat-one icon in the active color; OFF and any
     * other value draw the repeat icon in the inactive color. The last setColorFilter call is the
     * one that applies.
     */
    private void updateRepeatIcon(Playlist.PlaylistRepeatMode repeatMode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if ( button != null ) {
            switch ( repeatMode ) {
                case ALL_TRACKS:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    button.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary)
                    );
                    button.setColorFilter(
                            activeColor,
                            PorterDuff.Mode.SRC_IN
                    );
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
                    );
                    button.setColorFilter(
                            activeColor,
                            PorterDuff.Mode.SRC_IN
                    );
                    break;
                case OFF:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    button.setColorFilter(
                            inactiveColor,
                            PorterDuff.Mode.SRC_IN
                    );
                    break;
                default:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    button.setColorFilter(
                            inactiveColor,
                            PorterDuff.Mode.SRC_IN
                    );
                    break;
            }
        }
    }

    /**
     * The persisted value wins; getString's default makes an absent key read as OFF. The fallback
     * through playlist and service is used only when getPrefs returns null. A stored name that is
     * not a mode makes valueOf throw.
     */
    private Playlist.PlaylistRepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaylistRepeatMode result = null;
        if ( prefs != null ) {
            result = Playlist.PlaylistRepeatMode.valueOf(
                    prefs.getString(
                            "REPEAT_MODE",
                            Playlist.PlaylistRepeatMode.OFF.name())
            );
        }
        if ( result == null ) {
            if ( playlist != null ) {
                result = playlist.repeatMode;
            } else if ( audioService != null ) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.PlaylistRepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same lookup as getRepeatMode: the persisted name, defaulting to SEQUENTIAL, with playlist
     * and service used only when preferences are unavailable.
     */
    private Playlist.PlaylistShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaylistShuffleMode result = null;
        if ( prefs != null ) {
            result = Playlist.PlaylistShuffleMode.valueOf(
                    prefs.getString(
                            "PLAYLIST_MODE",
                            Playlist.PlaylistShuffleMode.SEQUENTIAL.name()
                    )
            );
        }
        if ( result == null ) {
            if ( playlist != null ) {
                result = playlist.shuffleMode;
            } else if ( audioService != null ) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.PlaylistShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * A fixed named file, unlike getPreferences used for list position, which is private to this
     * activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.IxriVia.sansinternet.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stops only once the label has been looked up, and forces it visible so blinking never ends
     * with the time hidden.
     */
    private void stopBlinking() {
        if ( statusBlinker != null ) {
            if ( currentTimeView != null ) {
                statusBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Empty or null messages are ignored. The single toast is created lazily and has its text
     * replaced on each call.
     */
    private void showToast(String msg) {
        if ( msg != null && msg.length() > 0 ) {
            if ( toast == null ) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if ( toast != null ) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes redraw the shuffle icon in the inactive color; SHUFFLE keeps
     * the current drawable and tints it with the active color.
     */
    private void updateShuffleIcon(Playlist.PlaylistShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if ( button != null ) {
            switch ( shuffleMode ) {
                case SEQUENTIAL:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    button.setColorFilter(
                            inactiveColor,
                            PorterDuff.Mode.SRC_IN
                    );
                    break;
                case SHUFFLE:
                    button.setColorFilter(
                            activeColor,
                            PorterDuff.Mode.SRC_IN
                    );
                    break;
                default:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    button.setColorFilter(
                            inactiveColor,
                            PorterDuff.Mode.SRC_IN
                    );
                    break;
            }
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected.
    private void syncPlaylists(final Playlist newPlaylist) {
        // If the service has no list yet, the new one is handed over directly. If the service's
        // list neither matches the field nor isSameAs the new one, the method returns and leaves
        // the service alone. If it matches the field, no index search runs; the player state is
        // copied and the new list handed over.
        if ( audioService != null && newPlaylist != null ) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null ) {
                Playlist.prepare();
                // Callers assign the field before calling, so here the field and newPlaylist are
                // the same object.
                if ( !servicePlaylist.matches(playlist) ) {
                    if ( !servicePlaylist.isSameAs(newPlaylist) ) {
                        return;
                    }
                    // The service's own index is kept when it still points at the service's
                    // current item. Otherwise the item is searched in the new list by identity,
                    // then by uri; for example, a track now at row 4 of the reordered list gives
                    // index 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if ( index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) ) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null ) {
                            index = newPlaylist.indexOf(currentItem);
                            if ( index == -1 ) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) leaves the new list's current index unchanged.
                    if ( newPlaylist.isValidIndex(index) ) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so saved preferences reflect
                // what the service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Background pass that reconciles cache records with files on disk and with the service's
     * playback, returning whether any record changed; onPostExecute redraws the list only then.
     * The activity field must be set before execute, and onStop cancels the task.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio551096 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if ( currentPlaylist != null && activity.audioCacheService != null ) {
                // File existence below is checked only on Wi-Fi; otherwise found stays false.
                // Online status gates requeueing of downloads.
                final boolean wifi = ConnectionChecker.isWifi();
                final boolean online = ConnectionChecker.isOnline();
                if (activity.audioService != null) {
                    // When the service holds another playlist, AudioItem.empty() stands for the
                    // current item, so no row counts as the current track.
                    final boolean isCurrentPlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem currentItem = isCurrentPlaylist ?
                            activity.audioService.getCurrentItem() :
                                AudioItem.empty();
                    final int numTracks = activity.playlist.size();
                    // The loop also stops early once the task is cancelled.
                    for ( int i = 0; i < numTracks && !this.isCancelled(); ++i ) {
                        final AudioItem item =
                                activity.playlist.getItem(i);
                        if ( item == null ) {
                            continue;
                        }
                        final String uri = item.uri;
                        final boolean isCurrentTrack =
                                item.matches(currentItem);
                        if (activity.audioCacheService.
                                containsItem(uri)) {
                            final CacheItem cacheItem =
                                    activity.audioCacheService.
                                            getItem(uri);
                            // A record marked cached whose file is not found is unmarked.
                            if ( cacheItem.cached ) {
                                boolean found = false;
                                if ( wifi &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 ) {
                                    found =
                                            new File(
                                                    activity.audioCacheService.
                                                    getCachedPath(uri)
                                            ).exists();
                                }
                                if ( !found ) {
                                    activity.audioCacheService.
                                            setCached(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED record becomes cached when its file exists and
                                // falls back to NONE when it does not; either way the list needs a
                                // redraw.
                                boolean found = false;
                                if ( wifi &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 ) {
                                    found =
                                            new File(
                                                    activity.audioCacheService.
                                                            getCachedPath(uri)
                                            ).exists();
                                }
                                if ( !found ) {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.NONE);
                                } else {
                                    activity.audioCacheService.setCached(uri, true);
                                }
                                changed = true;
                            }
                            final CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads are queued again when online, but only for
                            // cacheable non-live items.
                            if ( online && state == CacheItem.CacheState.QUEUED ) {
                                if (item.isCacheable() &&
                                        !item.source.isLiveStream()) {
                                    activity.audioCacheService.
                                            queueDownload(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING ) {
                                // A row still marked PLAYING or STREAMING that is not the
                                // service's current track is set to STOPPED.
                                if (!isCurrentPlaylist || !isCurrentTrack) {
                                    activity.audioCacheService.
                                            setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current track's record takes the service state: STREAMING or PLAYING
                        // while playing, PAUSED when paused; any other state leaves it unchanged.
                        if (isCurrentPlaylist && isCurrentTrack) {
                            final CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    newState = CacheItem.CacheState.STREAMING;
                                else
                                    newState = CacheItem.CacheState.PLAYING;
                            } else if (activity.audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.audioCacheService.
                                setItemStatus(uri, newState);
                            changed = true;
                        }
                    }
                } else {
                    // Without the service, only the file checks run; playback states are left
                    // untouched.
                    final int numTracks = activity.playlist.size();
                    for ( int i = 0; i < numTracks && !this.isCancelled(); ++i ) {
                        final AudioItem item =
                                activity.playlist.getItem(i);
                        if ( item == null ) {
                            continue;
                        }
                        final String uri = item.uri;
                        if (activity.audioCacheService.
                                containsItem(uri)) {
                            final CacheItem cacheItem =
                                    activity.audioCacheService.
                                            getItem(uri);
                            if ( cacheItem.cached ) {
                                boolean found = false;
                                if ( wifi &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 ) {
                                    found =
                                            new File(
                                                    activity.audioCacheService.
                                                            getCachedPath(uri)
                                            ).exists();
                                }
                                if ( !found ) {
                                    activity.audioCacheService.
                                            setCached(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean found = false;
                                if ( wifi &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 ) {
                                    found =
                                            new File(
                                                    activity.audioCacheService.
                                                            getCachedPath(uri)
                                            ).exists();
                                }
                                if ( !found ) {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.NONE);
                                } else {
                                    activity.audioCacheService.setCached(uri, true);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(final Object changed) {
            final boolean b = ((Boolean) changed)
                    .booleanValue();
            // A cancelled task never redraws, even if records changed before the cancel.
            if ( isCancelled() ) {
                return;
            }
            if ( b && activity.recyclerView != null ) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
