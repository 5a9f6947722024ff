/*
 * Drives a screen that lists a playlist of audio tracks and controls playback through a bound
 * player service, with play, pause, previous, next, seek, shuffle and repeat controls. When the
 * tracks cannot be expanded, the playlist is built straight from resource arrays. Otherwise a
 * playlist manager service loads, expands or saves it in the background and reports back through
 * local broadcasts, which PlaylistManagerReceiver turns into a new playlist that
 * syncServicePlaylist hands to the player. Player state, position and now-playing text arrive
 * through AudioServiceReceiver and are shown only while the service holds this screen's playlist.
 * Shuffle and repeat modes live in shared preferences and are copied onto both the local and the
 * service's playlist, and onStart binds the player and registers the receivers while onStop undoes
 * both.
 */
package com.IxriVia.sansinternet;

import android.Manifest;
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
 * Implements the click, row-click and row context-menu callbacks itself, so the control buttons,
 * the list adapter and the context menu all report back to this one object. Context menu entries
 * carry the playlist position as their item id and the action as their group id, which
 * onContextItemSelected reads back.
 */
public class Audio551286 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it with
     * the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Background color last received from onToolbarSwatchReady when it was not Color.WHITE; it is
     * painted onto the controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing and saved across
     * recreation. Several paths compare it with the no_track string to decide whether to overwrite
     * or blank the title.
     */
    private String statusText;
    // AudioService control
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * When null, downloads and deletions fall back to starting AudioCacheService with an intent
     * instead of calling it directly; cancelling a download and resetting stored progress need it
     * present.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so a pending result cannot redraw the list after the screen
     * stops.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Root of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's text. It is saved while the dialog shows, restored in
     * onCreate, applied after layout in onPrepareDialog and reset to 0 for each newly fetched
     * track.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Listener and status lines built by fillTrackInfo from a PlaylistResult; empty when no result
     * was available, which hides that row of the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is saved as a parcelable, so after recreation onCreate
     * treats the info flow as still running, and the reshown progress dialog starts the fetch
     * again for it.
     */
    AudioItem pendingItem;
    /**
     * Async task fetching track info; cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo.
     */
    InfoTask pendingTask;
    /**
     * Compared with a live stream's URI before fetching its info: when equal, the fetch is skipped
     * and empty info is shown. Declared volatile so writes are visible across threads; it survives
     * recreation under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the resource tracks need expanding; it decides
     * whether the playlist goes through the manager service and whether onStop and onRestart save
     * or reload it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, or null before the options menu is built or when refresh is hidden;
     * updateRefreshProgress defers the spinner while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner was requested before the menu existed; onCreateOptionsMenu starts the
     * spinner, and the flag survives recreation.
     */
    private boolean progressStartPending;
    /**
     * Whether the refresh action is kept in the options menu; set true whenever the playlist is
     * expandable.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be visible; both dismissal paths clear it, and
     * while it is set onCreate loads the playlist with a maximum age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. It may be replaced by the service's own copy when both describe
     * the same list, or by a playlist delivered by the manager service; getShuffleMode and
     * getRepeatMode fall back to it only when no preferences object is available.
     */
    private Playlist playlist;
    private AudioCacheController serviceLink;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Looked up lazily and cached; updatePlayPauseButtons keeps exactly one of the two visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not read yet, and onCreate replaces it with the theme color.
     */
    int accentColor = -1;
    /**
     * Ringtone, notification or alarm request (1, 2 or 3) and its playlist position, held across
     * the write-settings screen and the storage permission prompt; -1 in either means nothing is
     * pending, and each flow resets both to -1 when it ends or is declined.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reused toast, so a new message replaces the visible one rather than queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tints for the main controls and the mode indicators; both are overwritten by
     * applyToolbarColors, which onCreate and onToolbarSwatchReady call.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound only once the
     * connection arrives; onStart binds only when both are false, and onStop unbinds only when
     * serviceBinding is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gate the ringtone, notification, alarm and share context entries; each flag is checked both
     * when the menu is built and when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the UI thread; task callbacks
     * and dialog preparation post through it to act after the current call returns.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index requested by the launching intent, or -1. It is consumed once, either when the
     * player connects or when the adapter is refreshed, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    //
    // Service Connection instances
    //

    // Defines callbacks for service binding, passed to bindService()
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast assumes the binder is a LocalBinder, as returned by a service running in
            // this process, and takes the service object from it.
            audioService = (AudioService) ((LocalBinder) service).service.get();
            serviceBound = true;

            // Refresh UI
            updatePlaybackUi();
            // A paused service on this screen's playlist makes the time display blink straight
            // away, matching what a Paused broadcast would do.
            if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
                startBlinking();

            // When the service already holds a non-empty playlist that isSameAs this one, the
            // screen adopts the service's object so both share one current index and player state;
            // when the service has none, it receives this playlist. A different non-empty service
            // playlist is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0)) {
                    // Adopt the service's copy of the same playlist
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        // Handing over a playlist here pairs startIndex 0 with setAutoStart(false)
                        // and sends no play intent by itself.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // An explicit track from the launching intent wins over autoPlayPending; both are
                // cleared once acted on so a later reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Give a visual indication of the current playing mode
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, so a
            // non-null check alone does not prove the service is connected.
            serviceBound = false;
        }
    };

    // Defines callbacks for cache service binding, passed to bindService()
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Once this connection arrives, cache operations go straight to cacheService instead
            // of through intents.
            cacheService = (AudioCacheService) ((LocalBinder) service).service.get();
            cacheBound = true;

            // switchTo runs before mergeCache, with the shared cache file name first and this
            // screen's own file name second.
            cacheService.switchTo("audio_cache.dat");

            cacheService.mergeCache("Audio551286_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            serviceLink = null;
        }
    };

    // Toggles the current time display while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is found lazily by setCurrentTimeText, so ticks before that do
            // nothing.
            if (currentTimeView != null) {
                // blinkVisible holds the state to apply on the next tick. It starts false, so the
                // first tick hides the time.
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service and reposts itself only while it is playing; a null service or a missing
     * seek bar ends the chain. updatePlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                // -1 from getCurrentPosition means no position; the time text then falls back to
                // 0:00.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                // The 1000 ms delay gives one update per displayed second; when playback stops the
                // chain ends, and the Playing broadcast restarts it through updatePlaybackUi.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    // Get the name of the parent class, if any
    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // Return whether the parent activity should be enabled
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    //
    // AndromoActivity overridden methods
    //

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio551286_activity_title);
    }

    // Define whether this activity should handle the custom window
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Define the activity's screen name for analytics
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one requestWriteSettingsPermission uses for the system
        // write-settings screen. The result code is ignored and canWriteSettings is checked again
        // instead: with access and both pending values set, the flow continues to the storage
        // permission step; without access, the pending request is dropped.
        if (requestCode == 50) {
            // Come back from Write Settings permission screen
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingItemIndex != -1))
                    setSoundWithPermission(pendingRingtoneType, pendingItemIndex);
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio551286_activity_title);

        // The stub is replaced by the controls layout; NO_ID leaves the inflated view with
        // whatever id its own layout gives it. If inflation returns null the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // The fields are checked first so an already cached button is reused; each listener is
        // attached only when the view exists in this layout.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // Several handlers later call recyclerView.getAdapter() without checking the recycler
        // itself, so the layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The field starts at -1, so the theme color is read only once per instance.
        if (accentColor == -1)
            accentColor = AppLabels.getThemeColor(this);

        boolean gettingTrackInfo;
        // While restoring, gettingTrackInfo becomes true when the info dialog was showing or a
        // fetch was in flight, which later switches the playlist load to a maximum age of 0.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // Each key here must match the one written in onSaveInstanceState, including
            // LastBad7Html and GettingTrackInfo.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        // Read only on a fresh start, so a recreated activity does not replay the launching
        // intent's auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Three cases. With the manager idle and an expandable playlist, a load is requested and
        // the result arrives as a broadcast. With the manager idle and a fixed playlist, the
        // playlist is built here from the resource arrays and shown at once. With the manager busy
        // nothing is requested: a fresh start recomputes the flags, and an expansion in progress
        // shows the refresh spinner while the broadcast is awaited.
        if (!Audio551286_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio551286_track_types, R.array.Audio551286_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Reload a playlist older than one day unless a dialog is being restored
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // Builds the playlist from the parallel resource arrays of files, titles,
                // descriptions and types, with the modes read from preferences and the class name
                // as playlist id, the same id expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio551286/playlist_993293_503402_551286";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio551286_track_files,
                        R.array.Audio551286_track_titles, R.array.Audio551286_track_descriptions,
                        R.array.Audio551286_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On recreation the saved flags are kept; only a fresh start recomputes them here.
            if (savedInstanceState == null)
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio551286_track_types, R.array.Audio551286_track_files);
            if (Audio551286_PlaylistManager.isExpanding(this))
                updateRefreshProgress();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            rotation = defaultDisplay.getRotation();
        // Color.WHITE takes the colors from the toolbar theme until onToolbarSwatchReady supplies a
        // swatch.
        applyToolbarColors(Color.WHITE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: 2 is the track info dialog and 3 the progress dialog. Each showDialog
        // call goes through onPrepareDialog, which fills dialog 2 and starts the fetch for dialog
        // 3.
        switch (id) {
            case 2:
                // Track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear the flag, so saved state does not reopen a
                        // dismissed dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                // Progress dialog shown while track info is being fetched
                ProgressDialog result = new ProgressDialog(this);
                result.setMessage(getString(R.string.getting_track_info));
                result.setIndeterminate(true);
                result.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog(3) builds a fresh dialog and onPrepareDialog starts a new
                        // fetch.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return result;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any info fetch with interruption allowed and drops the service reference; the
        // blinker is stopped so it no longer toggles the time view.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list's scroll position, player state and current track on every pause, so
        // refreshPlaylistAdapter can restore the position later.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set. Each of the five sections below
        // hides its heading, divider and text when the value is null or empty; after fillTrackInfo
        // the artist, album and year are empty strings, so those rows are hidden.
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView label = (TextView) trackInfoView.findViewById(R.id.title_text);
                // A null or empty title shows the track_has_no_title string instead.
                if (label != null)
                    label.setText((trackInfoTitle == null) || (trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);

                View subhead = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView value = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
                    if (subhead != null)
                        subhead.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (value != null)
                        value.setVisibility(View.GONE);
                } else {
                    if (subhead != null)
                        subhead.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (value != null) {
                        value.setText(trackInfoArtist);
                        value.setVisibility(View.VISIBLE);
                    }
                }

                subhead = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                value = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
                    if (subhead != null)
                        subhead.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (value != null)
                        value.setVisibility(View.GONE);
                } else {
                    if (subhead != null)
                        subhead.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (value != null) {
                        value.setText(trackInfoAlbum);
                        value.setVisibility(View.VISIBLE);
                    }
                }

                subhead = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                value = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
                    if (subhead != null)
                        subhead.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (value != null)
                        value.setVisibility(View.GONE);
                } else {
                    if (subhead != null)
                        subhead.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (value != null) {
                        value.setText(trackInfoYear);
                        value.setVisibility(View.VISIBLE);
                    }
                }

                subhead = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                value = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
                    if (subhead != null)
                        subhead.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (value != null)
                        value.setVisibility(View.GONE);
                } else {
                    if (subhead != null)
                        subhead.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (value != null) {
                        value.setText(trackInfoShoutcast);
                        value.setVisibility(View.VISIBLE);
                    }
                }

                subhead = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                value = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
                    if (subhead != null)
                        subhead.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (value != null)
                        value.setVisibility(View.GONE);
                } else {
                    if (subhead != null)
                        subhead.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (value != null) {
                        value.setText(trackInfoDescription);
                        value.setVisibility(View.VISIBLE);

                        // Restore the previous scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Posted so the scroll runs after the new text has been laid out and the
                        // content is tall enough to reach the saved offset.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Preparing the progress dialog is what starts the fetch, so showDialog(3) from the
            // context menu and the framework's reshowing of the dialog after recreation both begin
            // a fetch for pendingItem. Each branch stores its task in pendingTask so cancelling
            // the dialog can stop it.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams use ShoutcastInfoTask unless the URI equals lastBadHtml; in that
                // case the info dialog opens at once with PlaylistResult.empty(), which
                // fillTrackInfo treats as no result, so only the title and description are shown.
                if (item.source.isLiveStream()) {
                    if (isDifferentFromLastHtml(item.uri)) {
                        pendingItem = item;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new TrackInfoPlaylistListener(this, item));
                        pendingTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, PlaylistResult.empty());
                    }
                } else {
                    pendingItem = item;
                    // Shared by the asset and file tasks: a null PlaylistInfo clears the pending
                    // fetch and runs the error runnable, otherwise TrackInfoLoadedCallback handles
                    // the info for this item.
                    PlaylistInfoCallback listener = new PlaylistInfoCallback() {
                        @Override
                        public void onPlaylistInfo(PlaylistInfo info) {
                            if (info == null) {
                                pendingTask = null;
                                pendingItem = null;
                                new TrackInfoErrorRunnable(Audio551286.this).run();
                            } else {
                                new TrackInfoLoadedCallback(Audio551286.this, item).onPlaylistInfo(info);
                            }
                        }
                    };
                    // Packaged assets are opened as a file descriptor, which is handed to the task
                    // to read.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;

                        try {
                            String src = item.uri;
                            // A non-empty playlist folder is prefixed, so folder "tracks" with uri
                            // "a.mp3" opens the asset "tracks/a.mp3".
                            String folder = playlist.folder;
                            if ((folder != null) && (!"".equals(folder)))
                                src = folder + "/" + src;
                            AssetFileDescriptor afd = getAssets().openFd(src);
                            task.execute(afd);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the info dialog still appears, filled
                            // with the title and description only because the result passed is
                            // null.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other local tracks go through FileMetadataTask with the URI string.
                        FileMetadataTask task = new FileMetadataTask(listener);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                // With no pending item there is nothing to fetch; removing the dialog is posted so
                // it happens after this prepare call returns.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu submenu;
        // Checks the radio entry that matches the stored mode; anything but SEQUENTIAL checks
        // shuffle_mode_on.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                MenuItem modeItem = submenu.findItem(getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                int selectedID = R.id.repeat_mode_off;
                // OFF and any other value check repeat_mode_off.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        selectedID = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        selectedID = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        selectedID = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = submenu.findItem(selectedID);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        int id = item.getItemId();

        // Menu changes pass a null message, so unlike the indicator buttons they show no toast.
        if ((id == R.id.shuffle_mode_on) || (id == R.id.shuffle_mode_off)) {
            Playlist.PlaylistShuffleMode shuffleMode = null;
            if (id == R.id.shuffle_mode_on) {
                shuffleMode = Playlist.PlaylistShuffleMode.SHUFFLE;
            } else if (id == R.id.shuffle_mode_off) {
                shuffleMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
            }
            setShuffleMode(shuffleMode, null);
        } else if ((id == R.id.repeat_mode_all) || (id == R.id.repeat_mode_single) || (id == R.id.repeat_mode_off)) {
            // Repeat changes are applied only when a playlist exists.
            if (playlist != null) {
                Playlist.PlaylistRepeatMode repeatMode = null;
                if (id == R.id.repeat_mode_all) {
                    repeatMode = Playlist.PlaylistRepeatMode.ALL_TRACKS;
                } else if (id == R.id.repeat_mode_single) {
                    repeatMode = Playlist.PlaylistRepeatMode.ONE_TRACK;
                } else if (id == R.id.repeat_mode_off) {
                    repeatMode = Playlist.PlaylistRepeatMode.OFF;
                }
                setRepeatMode(repeatMode, null);
                result = true;
            }
        } else if (id == R.id.goto_current_track) {
            // This entry only shows the no_current_track message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
        } else if (id == R.id.refresh) {
            // Saves the list position first, then asks the manager to rebuild the playlist; the
            // spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
            savePlaylistState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            result = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                // Commands go to the service as intents built from its own stop action and class
                // rather than as direct calls.
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            result = true;
        } else if (id == R.id.share) {
            // With a service track, the share text is the formatted listening_to string around its
            // now-playing text, unless that text is empty or equals no_track, followed by the URI
            // when the track is shareable; without a service track, getNowPlayingText of the local
            // current item is used. For now-playing "Song" and a shareable uri "u", the text is
            // the formatted listening_to string for "Song", a space and "u".
            String nowPlayingText = "";
            if ((audioService != null) && (audioService.hasTrack())) {
                String title = audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
                    nowPlayingText = getString(R.string.listening_to, title);
                AudioItem track = audioService.getCurrentItem();
                if ((track != null) && (track.isShareable())) {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += track.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
            }
            // If nothing could be built, the app label is shared instead.
            if (nowPlayingText.length() == 0)
                nowPlayingText = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(shareIntent);
            result = true;
        }

        if (!result)
            result = super.onOptionsItemSelected(item);

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item = null;
        // When enabled, the share action is always shown in the toolbar with its own icon; when
        // disabled it is removed from the menu.
        int showAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
        if (shareActionEnabled) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(showAction);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when refreshNeeded; a spinner requested before the menu
        // existed starts now, since refreshMenuItem was null at that time.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending)
                updateRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater,  menu, false);
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;

        int id = v.getId();
        // Play hands the current playlist to the service and asks it to play the playlist's
        // current index, or 0 without a playlist, with player type 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.IxriVia.sansinternet.extra.TRACK_INDEX", index);
                intent.putExtra("com.IxriVia.sansinternet.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is playing this playlist, previous and next go to the service;
            // otherwise only the local selection moves and the list is redrawn, without starting
            // playback.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes and confirms with a toast.
            Playlist.PlaylistShuffleMode mode = getShuffleMode();
            if (mode == Playlist.PlaylistShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            Playlist.PlaylistRepeatMode mode = getRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            switch (mode) {
                case OFF:
                {
                    setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.PlaylistRepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    //
    // PlaylistAdapter.ItemClickListener method
    //

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    //
    // PlaylistAdapter.ContextMenuListener method
    //

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Only valid positions get a menu. Each entry's item id is the position and its group id
        // the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info), which
        // onContextItemSelected reads back. The info entry needs a non-null item; otherwise the
        // header falls back to a generic title.
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, since setSoundFromTrack refuses ringtones
            // without it.
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position; -1 is not a position, so such items go to the
        // base class.
        int index = item.getItemId();

        if (index == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            // Ringtone
            case 1: {
                // Sound entries need write-settings access first; without it the system settings
                // screen is offered and onActivityResult resumes the request. The numbers 1, 2 and
                // 3 are also the storage permission request codes.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(1, index);
                    else
                        requestWriteSettingsPermission(1, index);
                }
                break;
            }

            // Notification sound
            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(2, index);
                    else
                        requestWriteSettingsPermission(2, index);
                }
                break;
            }

            // Alarm sound
            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(3, index);
                    else
                        requestWriteSettingsPermission(3, index);
                }
                break;
            }

            // Share
            case 4: {
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String nowPlayingText = getNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0)
                                nowPlayingText = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            }

            // Track info
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        // Storing the item before showDialog(3) lets onPrepareDialog pick it up
                        // and start the fetch.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            // Download and play
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isCacheable() && (!audioItem.source.isLiveStream())) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, because
                        // PendingIntents with the same request code and equal intents are matched
                        // and reused instead of carrying this track's extras.
                        int requestCode = IdGenerator.next();
                        Playlist thisPlaylist = playlist;
                        String itemTitle = audioItem.title;
                        Intent playIntent = new Intent("com.IxriVia.sansinternet.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.IxriVia.sansinternet.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.IxriVia.sansinternet.extra.PLAYER_TYPE", 0);
                        if (thisPlaylist != null)
                            playIntent.putExtra("com.IxriVia.sansinternet.extra.PLAYLIST_ID", thisPlaylist.id);
                        playIntent.putExtra("com.IxriVia.sansinternet.extra.PLAYLIST_MANAGER_PREFIX", Audio551286_PlaylistManager.getActionPrefix());
                        if ((itemTitle != null) && (!itemTitle.isEmpty()))
                            playIntent.putExtra("com.IxriVia.sansinternet.extra.TITLE", itemTitle);

                        // Make sure we use the current playlist file for each download
                        Intent loadIntent = Audio551286_PlaylistManager.createLoadIntent(this, "Audio551286_playlist.json");
                        // The play intent also carries a PendingIntent that starts the playlist
                        // manager's load of the JSON file, along with the playlist id and the
                        // manager's action prefix.
                        playIntent.putExtra("com.IxriVia.sansinternet.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        // With the cache service bound, download is called directly with the play
                        // intent as the autoplay action; otherwise the same request goes out as a
                        // DOWNLOAD intent with AUTOPLAY true.
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.IxriVia.sansinternet.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.IxriVia.sansinternet.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.IxriVia.sansinternet.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.IxriVia.sansinternet.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Download
            case 12: {
                // A plain download handles only cacheable, non-live items; the intent fallback
                // sets AUTOPLAY false.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isCacheable() && (!audioItem.source.isLiveStream())) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.IxriVia.sansinternet.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.IxriVia.sansinternet.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.IxriVia.sansinternet.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }

            // Cancel download
            case 13: {
                // Cancelling needs the bound cache service; there is no intent fallback.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                break;
            }

            // Play track
            case 14:
            case 15: {
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause
            case 16: {
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track.
                if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && (playlist.isCurrentIndex(index))) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // Stop
            case 17: {
                if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && (playlist.isCurrentIndex(index))) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // Restart from the beginning
            case 18: {
                // For the current track of the service's playlist, restart seeks to 0 and resets
                // the stored progress; for any other row, only the stored progress for its URL is
                // reset, which needs the cache service. The list is redrawn when either happened.
                if ((audioService != null) && (playlist != null)) {
                    boolean restarted = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && (playlist.isCurrentIndex(index))) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUrl(index), 0);
                        restarted = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(index), 0);
                        restarted = true;
                    }

                    if (restarted) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            // Delete cached audio
            case 19: {
                // Deletion uses the bound cache service when present, otherwise a DELETE intent
                // with the URI.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.IxriVia.sansinternet.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.IxriVia.sansinternet.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the sound types used by setSoundWithPermission. The
        // position is not part of this callback, so pendingItemIndex supplies it; an empty result
        // array, as for a cancelled request, does nothing.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setSoundFromTrack(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setSoundFromTrack(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setSoundFromTrack(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared for every request code, including the base class's, so no stale sound request
        // lingers.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return: an EXPANDED status triggers a new
        // expansion, and SAVED triggers a load with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio551286_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is saved only when set, which is how onCreate tells that a fetch was in
        // flight.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog shows; otherwise the key is
        // absent and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The bind is requested once per start: serviceBinding blocks a second request while the
        // connection is pending. BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.IxriVia.sansinternet.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.IxriVia.sansinternet.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered with the local broadcast manager only when its field is
        // null, and onStop unregisters and nulls it, so each start registers each receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.IxriVia.sansinternet.broadcast.STATE_CHANGED");
            filter.addAction("com.IxriVia.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.IxriVia.sansinternet.broadcast.POSITION_CHANGED");
            filter.addAction("com.IxriVia.sansinternet.broadcast.TRACK_CHANGED");
            filter.addAction("com.IxriVia.sansinternet.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.IxriVia.sansinternet.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.IxriVia.sansinternet.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.IxriVia.sansinternet.Audio551286.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.IxriVia.sansinternet.Audio551286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.IxriVia.sansinternet.Audio551286.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.IxriVia.sansinternet.Audio551286.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.IxriVia.sansinternet.Audio551286.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // The player may not be connected yet; the screen then shows its stopped state until
        // onServiceConnected calls updatePlaybackUi again.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves an expandable playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio551286_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        // Unbinds only when a bind was requested; both flags are reset so onStart binds again.
        if (serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped and looked up again later; with seekBar null, a pending
        // progressUpdater run stops without reposting.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int swatchColor) {
        // Color.WHITE means no background color, and the controls bar keeps its current background.
        if (bgColor != Color.WHITE) {
            toolbarColor = bgColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        // Whatever the background, the swatch color recolors the controls through
        // applyToolbarColors.
        applyToolbarColors(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    protected void showTrackInfo(final AudioItem item, final PlaylistResult trackInfo) {
        // Clears the pending fetch first, then posts the dialog work so it runs on the UI thread
        // even when called from a task callback. The progress dialog is removed rather than
        // dismissed, so its next use starts a new fetch.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, PlaylistResult trackInfo) {
        String shoutcastInfo;
        // PlaylistResult.empty() is compared by reference and treated like null: only the title
        // and description are shown and the listener text is empty.
        if ((trackInfo != null) && (trackInfo != PlaylistResult.empty())) {
            String separator = System.getProperty("line.separator");
            // With a non-empty result description, the title becomes the track title, two line
            // separators and that description; for "Song" and "Live now" on a system whose
            // separator is a newline this gives "Song\n\nLive now".
            trackInfoTitle = trackInfo.getDescription().length() > 0 ? item.title + separator + separator + trackInfo.getDescription() : item.title;
            // Five lines joined by the line separator: online or offline status, current and
            // unique listeners, peak, maximum and bitrate, each formatted from a string resource.
            shoutcastInfo = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                    getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + separator +
                    getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator +
                    getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator +
                    getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are blanked here, so the info dialog hides those rows; the
        // description comes from the item itself.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Builds "title (album, artist, year)" without the missing parts, and without brackets when
     * all three are missing; "Song" with artist "Band" gives "Song (Band)". A shareable URI
     * follows after a space, and with no title only the URI is used.
     */
    private String getNowPlayingText(AudioItem track) {
        String prefixText = "";
        if (track != null) {
            String title = track.title;
            if ((title != null) && (title.length() > 0)) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    String text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist)
                            text += ", " + artist;
                        if (hasYear)
                            text += ", " + year;
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear)
                            text += ", " + year;
                    } else if (hasYear) {
                        text += year;
                    }
                    title = text + ")";
                }

                // title is non-empty here, so a shareable track gives the title, a space and its
                // URI.
                if (track.isShareable())
                    prefixText = (title.length() > 0 ? title + " " : title) + track.uri;
                else
                    prefixText = title;
            } else {
                String source = track.uri;
                if ((source != null) && (source.length() > 0))
                    prefixText = track.uri;
            }
        }
        return getString(R.string.listening_to, prefixText);
    }

    private void setSoundWithPermission(int type, int itemIndex) {
        pendingRingtoneType = type;
        pendingItemIndex = itemIndex;

        // Second permission step: the storage permission is required here before any sound is set.
        // The pending fields are written first because the permission result and the rationale
        // dialog read them later; the sound type doubles as the request code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Display a message to explain why the permission is needed
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the pending field rather than type; both hold the same
                                // value unless another request replaced it while the dialog was
                                // open.
                                ActivityCompat.requestPermissions(Audio551286.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio551286.this.pendingRingtoneType = -1;
                                Audio551286.this.pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Audio551286.this.pendingRingtoneType = -1;
                        Audio551286.this.pendingItemIndex = -1;
                    }
                });
            } else {
                // Without a rationale to show, the permission is requested straight away with the
                // sound type as request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission already granted: maps 1, 2 and 3 to the ringtone, notification and alarm
            // types, then clears the pending request.
            switch (type) {
                case 1: {
                    setSoundFromTrack(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setSoundFromTrack(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setSoundFromTrack(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    protected void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its which argument; dismissing
        // by back or an outside touch goes to cancelListener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    protected SharedPreferences getPreferences2() {
        // A named preferences file, so the stored shuffle and repeat modes are shared by any
        // screen using the same name, unlike getPreferences, which is private to this activity and
        // holds the list position.
        return getSharedPreferences("com.IxriVia.sansinternet.AudioActivity", MODE_PRIVATE);
    }

    protected Playlist.PlaylistShuffleMode getShuffleMode() {
        Playlist.PlaylistShuffleMode result = null;
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            // A missing value defaults to SEQUENTIAL, and valueOf throws IllegalArgumentException
            // for a stored name that is not a shuffle mode. Since valueOf never returns null, the
            // playlist and service fallbacks below apply only when no preferences object is
            // available.
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistShuffleMode.SEQUENTIAL.name());
            result = Playlist.PlaylistShuffleMode.valueOf(modeName);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.PlaylistShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    protected Playlist.PlaylistRepeatMode getRepeatMode() {
        Playlist.PlaylistRepeatMode result = null;
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            // Same pattern as getShuffleMode, with OFF as the default for a missing value.
            String modeName = prefs.getString("REPEAT_MODE", Playlist.PlaylistRepeatMode.OFF.name());
            result = Playlist.PlaylistRepeatMode.valueOf(modeName);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.PlaylistRepeatMode.OFF;
            }
        }
        return result;
    }

    protected void loadPlaylist(long maxAge) {
        // Create an Intent to load the playlist
        Intent intent = new Intent("com.IxriVia.sansinternet.Audio551286.PlaylistManager.action.LOAD", null, this, Audio551286_PlaylistManager.class);
        intent.putExtra("com.IxriVia.sansinternet.PlaylistManager.extra.FILENAME", "Audio551286_playlist.json");
        intent.putExtra("com.IxriVia.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    protected void expandPlaylist() {
        // Create an Intent to expand the playlist
        Intent intent = new Intent("com.IxriVia.sansinternet.Audio551286.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio551286_PlaylistManager.class);
        // The manager's current playlist is set to one built from an expander carrying the path,
        // load mode, stored modes and this class's name as id, and the resource array ids tell it
        // which tracks to expand. SAVE_AFTER_EXPANDING asks it to write the result to the same
        // JSON file that loadPlaylist reads.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio551286/playlist_993293_503402_551286";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio551286_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.IxriVia.sansinternet.PlaylistManager.extra.FILES_RES_ID", R.array.Audio551286_track_files);
        intent.putExtra("com.IxriVia.sansinternet.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio551286_track_titles);
        intent.putExtra("com.IxriVia.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio551286_track_descriptions);
        intent.putExtra("com.IxriVia.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio551286_track_types);
        intent.putExtra("com.IxriVia.sansinternet.PlaylistManager.extra.FILENAME", "Audio551286_playlist.json");
        intent.putExtra("com.IxriVia.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner starts here and stops on PLAYLIST_EXPANDED, on an ERROR_EXPANDING status or
        // in onStop.
        updateRefreshProgress();
    }

    protected void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;

        // The adapter is created once with this screen as listener for clicks and context menus;
        // later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio551286));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restores the scroll position saved by savePlaylistState, defaulting to the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // A pending auto-play starts only when the service is stopped, or paused on a different
        // playlist, so it never replaces something playing nor a pause on this same list. The
        // request is consumed either way.
        if ((playlist != null) && (audioService != null)) {
             if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    private void savePlaylistState() {
        if (layoutManager == null)
            return;
        // The first fully visible row is stored; NO_POSITION, as with an empty list, is stored as
        // 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION)
            index = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    // The player state is stored by enum name together with the current index;
                    // commit writes synchronously.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void savePlaylist() {
        // Create an Intent to save the playlist
        Intent intent = new Intent("com.IxriVia.sansinternet.Audio551286.PlaylistManager.action.SAVE", null, this, Audio551286_PlaylistManager.class);
        intent.putExtra("com.IxriVia.sansinternet.PlaylistManager.extra.FILENAME", "Audio551286_playlist.json");
        // The playlist is handed over through the manager's static slot before the service starts,
        // because the SAVE intent carries only the file name.
        Audio551286_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a newly loaded playlist to the audio service, keeping its active track selected
    private void syncServicePlaylist(Playlist currentPlaylist) {
        // Nothing happens without a service or a new playlist; when the service holds no playlist,
        // the new one is handed over directly.
        if ((audioService == null) || (currentPlaylist == null))
            return;

        Playlist audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null) {
            Playlist.prepare();
            // If the service's playlist matches the playlist field, no index work is needed.
            // Otherwise a service playlist that is not isSameAs the new one ends the method,
            // leaving the service's playlist in place.
            if (!audioServicePlaylist.matches(playlist)) {
                if (!audioServicePlaylist.isSameAs(currentPlaylist))
                    return;

                // The service playlist's current index is kept unless it is -1 or no longer points
                // at the service's current item; then that item is searched in the new list, first
                // with indexOf and then by URI. For example, if the index is -1 while the current
                // item sits at position 4 of the new list, indexOf finds 4 and that row is
                // selected; an item absent from the new list gives -1 and selects nothing.
                int audioServiceActiveTrack = audioServicePlaylist.getCurrentIndex();
                // See if the active track in AudioService has changed
                if ((audioServiceActiveTrack == -1) || (!AudioItem.areSame(audioServicePlaylist.getItem(audioServiceActiveTrack), audioService.getCurrentItem()))) {
                    AudioItem activeTrack = audioService.getCurrentItem();
                    if (activeTrack != null) {
                        audioServiceActiveTrack = currentPlaylist.indexOf(activeTrack);
                        if (audioServiceActiveTrack == -1)
                            audioServiceActiveTrack = currentPlaylist.indexOfUri(activeTrack.uri);
                    } else {
                        audioServiceActiveTrack = -1;
                    }
                }

                // Select the currently playing track in the newly loaded list
                if (currentPlaylist.isValidIndex(audioServiceActiveTrack))
                    currentPlaylist.setCurrentIndex(audioServiceActiveTrack);
            }
            // The new list records the service's current playback state.
            currentPlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist(currentPlaylist);
        audioService.startIndex = 0;
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before API level M writing system settings needs no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);
        return result;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE, a device
        // without a phone radio, counts as none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void requestWriteSettingsPermission(final int type, final int itemIndex) {
        pendingRingtoneType = type;
        pendingItemIndex = itemIndex;

        // Request permission to write settings
        showConfirmDialog(getString(R.string.write_settings_permission_request),  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the system write-settings page for this package; onActivityResult
                        // with code 50 continues the request.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        Audio551286.this.pendingRingtoneType = -1;
                        Audio551286.this.pendingItemIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Audio551286.this.pendingRingtoneType = -1;
                Audio551286.this.pendingItemIndex = -1;
            }
        });
    }

    protected static String getAnalyticsEventName() {
        // Lowercases the type name and appends "_event", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private boolean isDifferentFromLastHtml(final String fromUri) {
        // A null URI returns false, so the info is shown without a fetch.
        return (fromUri != null) && (!fromUri.equals(lastBadHtml));
    }

    private boolean isCachedFileAvailable(String uri) {
        // Needs the bound cache service and a non-empty uri; the path comes from
        // getCachedPath.
        return (cacheService != null) && (uri != null) && (uri.length() > 0) && new File(cacheService.getCachedPath(uri)).exists();
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up again on every call because onStop clears the field. Controls
        // are live only while the service is playing this screen's playlist; otherwise everything
        // returns to the stopped state.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                // With a track loaded, the bar's maximum is the track duration, and the title is
                // replaced by the service's now-playing text only when no title view is cached, no
                // status exists or the status is no_track, so a shown track title or error is
                // kept.
                if (audioService.hasTrack()) {
                    // Update seekbar maximum
                    seekBar.setMax(audioService.getDuration());

                    // Set title
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
                        setTrackTitle(audioService.getNowPlayingText());

                    // Set current position
                    int seekPosition = audioService.getCurrentPosition();
                    // A -1 position or duration shows "0:00"; otherwise TimeFormatter formats the
                    // value.
                    String timeString = "0:00";
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeString = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeString);

                    // Set total time
                    timeString = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeString = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(timeString);

                    // Starts the progress polling while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call. Only user drags act: they seek the
                // service only when it holds this playlist, and the time text follows the drag
                // whenever the service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Stopped state: bar disabled and zeroed, play shown, both times 0:00, title
                // no_track, blinking stopped and the list redrawn so the rows match.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Make sure the list of audio items is in sync
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Color.WHITE takes the foreground color from the toolbar theme, and if the theme cannot be
     * resolved activeColor is kept. inactiveColor equals activeColor unless the theme yields a
     * variant.
     */
    protected void applyToolbarColors(int swatchColor) {
        int themeID;
        if (swatchColor == Color.WHITE) {
            themeID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeID != 0) {
                swatchColor = ThemeUtils.getToolbarColor(ThemeUtils.resolveTheme(this, themeID));
                activeColor = swatchColor;
            }
        } else {
            activeColor = swatchColor;
        }
        inactiveColor = activeColor;

        // Apply swatch color to buttons
        themeID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        // The inactive tint comes from the toolbar theme and activeColor and is used for the
        // shuffle and repeat indicators; the other controls and texts use activeColor. The mode
        // indicators may later change these tints.
        if (themeID != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeID), activeColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(activeColor);

        text = (TextView) findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(activeColor);

        view = (ImageView) findViewById(R.id.prev);
        if (view != null)
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.next);
        if (view != null)
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null)
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        text = (TextView) findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(activeColor);
    }

    protected boolean isPlayingCurrentPlaylist() {
        // Gate for nearly all playback UI: true only when the service exists, a playlist exists
        // and the service's playlist isSameAs it.
        return (audioService != null) &&
                (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    private void playTrack(int index) {
        // The index is set on the local playlist first, so the playlist handed to the service
        // already points at the chosen track.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // The item comes from the adapter; with no adapter or a null item nothing is sent to the
        // service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = adapter.getItem(index);
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.IxriVia.sansinternet.extra.TRACK_INDEX", index);
            startService(intent);

            // Reset current track title
            trackTitleView = null;
            // If the player is not bound yet, the same play intent is used to bind and
            // onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even if the view is absent, so the text survives until a view
        // exists or the state is saved.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // A playing service counts only when it holds this playlist, so playback of another list
        // shows the play button here.
        playing = (playing && isPlayingCurrentPlaylist());
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void setSoundFromTrack(int index, int soundType) {
        // Checks in order: external storage mounted, a playlist, a valid index with a non-null
        // item, not a live stream, and telephony for ringtones; each failure shows its own toast.
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                else
                    item = null;

                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(Audio551286.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if ((!hasTelephony()) && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Audio551286.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the item, the playlist folder and the
                        // RingtoneManager type, and reports back through the RINGTONE_SET or ERROR
                        // broadcasts this screen registers for.
                        Intent ringtoneIntent = new Intent(Audio551286.this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.IxriVia.sansinternet.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.IxriVia.sansinternet.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.IxriVia.sansinternet.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(Audio551286.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio551286.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio551286.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int soundType) {
        int labelID;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelID = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelID = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                labelID = R.string.alarm_sound;
                break;

            default:
                // Only the three RingtoneManager types are accepted; the callers in this class
                // pass only those.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(labelID);
    }

    // Provide a visual indication of the current playing mode
    private void updateShuffleIndicator(Playlist.PlaylistShuffleMode mode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view == null)
            return;

        int color;
        // SEQUENTIAL, and any other mode, resets the plain shuffle icon with the inactive tint;
        // SHUFFLE keeps the current icon and uses the active tint.
        switch (mode) {
            case SEQUENTIAL:
            default: {
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            }

            case SHUFFLE: {
                color = activeColor;
                break;
            }
        }

        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    // Provide a visual indication of the current playing mode
    private void updateRepeatIndicator(Playlist.PlaylistRepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view == null)
            return;

        int color;
        // OFF uses the plain repeat icon with the inactive tint; ONE_TRACK uses the repeat-one
        // icon and ALL_TRACKS the plain icon, both ending with the active tint from the final
        // setColorFilter.
        switch (mode) {
            case OFF:
            default: {
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            }

            case ONE_TRACK: {
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            }

            case ALL_TRACKS:
            {
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            }
        }

        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void setShuffleMode(Playlist.PlaylistShuffleMode shuffleMode, String toastMsg) {
        // The local playlist is reshuffled each time SHUFFLE is chosen, even if it was already in
        // shuffle mode.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // The service's playlist gets the same mode, and is reshuffled only when there is no local
        // playlist or hasSameOrder reports an order different from it.
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE) {
                boolean regenerateShuffleList = (playlist == null) || (!audioServicePlaylist.hasSameOrder(playlist));
                if (regenerateShuffleList)
                    audioServicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // The mode is stored by enum name under PLAYLIST_MODE, the key getShuffleMode reads.
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((toastMsg != null) && (toastMsg.length() > 0))
            showToast(toastMsg);
    }

    private void setRepeatMode(Playlist.PlaylistRepeatMode repeatMode, String toastMsg) {
        // The service, the local playlist, the indicator and REPEAT_MODE in preferences all
        // receive the new mode, so a later getRepeatMode agrees with what is shown.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastMsg != null) && (toastMsg.length() > 0))
            showToast(toastMsg);
    }

    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            // Created once with empty text and reused; only non-empty messages are shown.
            if (toast == null)
                toast = Toast.makeText(Audio551286.this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void updateRefreshProgress() {
        // Swaps the refresh item for a progress layout; without the item the request is remembered
        // and onCreateOptionsMenu starts it.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressStartPending = false;
        } else {
            // Start the progress once the menu item exists
            progressStartPending = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        progressStartPending = false;
    }

    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    private void stopBlinking() {
        // Acts only once the time view is known, and makes it visible again since a tick may have
        // left it hidden.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    //
    // SetRingtoneReceiver class section
    //

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.IxriVia.sansinternet.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.IxriVia.sansinternet.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    //
    // PlaylistManagerReceiver class section
    //

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.IxriVia.sansinternet.Audio551286.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: the service is pointed at the
                // loaded list only if it has no playlist or holds the one this screen showed until
                // now.
                boolean rebindAudioService = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                // Stored modes win over the ones in the loaded file.
                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio551286_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateModeIndicators();

                    // Save the playlist to file to ensure consistency across playlist manager instances
                    savePlaylist();
                    if (rebindAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();
                    if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
                        startBlinking();
                }
            } else if ("com.IxriVia.sansinternet.Audio551286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.IxriVia.sansinternet.Audio551286.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, except that nothing is saved here, since the
                // expand request asked the manager to save, and the spinner stops even when no
                // playlist came back.
                boolean rebindAudioService = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio551286_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateModeIndicators();

                    if (rebindAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshProgress();
            } else if (!"com.IxriVia.sansinternet.Audio551286.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.IxriVia.sansinternet.Audio551286.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus value; only ERROR_EXPANDING changes the
                // UI, by stopping the spinner.
                String status = intent.getStringExtra("com.IxriVia.sansinternet.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus statusValue = PlaylistStatus.valueOf(status);

                    switch (statusValue) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    //
    // AudioServiceReceiver class section
    //

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only take action events on the current playlist
            if (!isPlayingCurrentPlaylist())
                return;

            // STATE_CHANGED carries the state name, which valueOf turns into a PlaybackState.
            if ("com.IxriVia.sansinternet.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.IxriVia.sansinternet.extra.STATE");
                intent.getIntExtra("com.IxriVia.sansinternet.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Preparing:
                    {
                        // Preparing shows the pause button and clears the position, since a track
                        // is about to start.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped:
                    {
                        // Stopped blanks the title unless it already reads no_track.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            setTrackTitle("");
                        break;
                    }
                    case Playing:
                    {
                        // Playing refreshes the whole control bar, which also restarts progress
                        // polling.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused:
                    {
                        // Paused shows play and blinks the time.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }

                // Each state change redraws the list so each row reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.IxriVia.sansinternet.broadcast.POSITION_CHANGED".equals(action)) {
                // Update seekbar position
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.IxriVia.sansinternet.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.IxriVia.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. A non-empty text arriving while the service is
                // stopped blanks the title unless it already reads no_track; for example, after
                // Stopped set the title to "", new text keeps it blank.
                String text = intent.getStringExtra("com.IxriVia.sansinternet.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            text = "";
                    }
                }
                setTrackTitle(text);
            } else if (!"com.IxriVia.sansinternet.broadcast.TRACK_CHANGED".equals(action)
                    && "com.IxriVia.sansinternet.broadcast.ERROR".equals(action)) {
                // Error messages replace the title until a later now-playing or state change
                // overwrites them.
                String error = intent.getStringExtra("com.IxriVia.sansinternet.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    // Brings the cache status of the playlist items in line with the cache and the player
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Screen whose playlist and services the task reads from the background thread.
         */
        Audio551286 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true when any cache entry changed, so onPostExecute redraws the list only
            // then.
            boolean anyChanged = false;
            Playlist thisPlaylist = owner.playlist;

            if ((thisPlaylist != null) && (owner.cacheService != null)) {
                // Network and Wi-Fi are sampled once per run, so every item in the pass sees the
                // same answer.
                boolean hasNetwork = ConnectionChecker.isOnline();
                boolean onWifi = ConnectionChecker.isWifi();

                if (owner.audioService != null) {
                    boolean isPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service holds another list, the items are matched against
                    // AudioItem.empty() instead of a real current track.
                    AudioItem currentTrack = isPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();

                    for (int i = 0 ; (i < size) && (!isCancelled()) ; i++) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isTrack = item.matches(currentTrack);

                            // Reconciles the cached flag: a cached entry loses it when offline or
                            // when its file is gone, and a DOWNLOADED entry gains it when online
                            // with the file present or drops to NONE otherwise. For example, a
                            // cached item whose file exists but with no network is marked not
                            // cached.
                            if (owner.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(hasNetwork && owner.isCachedFileAvailable(uri))) {
                                        owner.cacheService.setCached(uri, false);
                                        anyChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (hasNetwork && owner.isCachedFileAvailable(uri))
                                        owner.cacheService.setCached(uri, true);
                                    else
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    anyChanged = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // On Wi-Fi, QUEUED cacheable non-live items are queued again; a
                                // PLAYING or STREAMING entry that is not the service's current
                                // track of this list becomes STOPPED.
                                if (onWifi && (status == CacheItem.CacheState.QUEUED)) {
                                    // Re-queue this download
                                    if (item.isCacheable() && (!item.source.isLiveStream()))
                                        owner.cacheService.queueDownload(item.uri);
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isPlaylist || !isTrack)) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    anyChanged = true;
                                }
                            }
                            // The active track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and otherwise unchanged.
                            if (isPlaylist && isTrack) {
                                // This is the active track - make sure its UI status is current
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming())
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    anyChanged = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flag is reconciled, with the same rules as
                    // above; the continue statements skip entries that already agree.
                    int size = owner.playlist.size();

                    for (int i = 0 ; (i < size) && (!isCancelled()) ; i++) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            if (owner.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (hasNetwork && owner.isCachedFileAvailable(uri))
                                        continue;
                                    owner.cacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (hasNetwork && owner.isCachedFileAvailable(uri))
                                        owner.cacheService.setCached(uri, true);
                                    else
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                anyChanged = true;
                            }
                        }
                    }
                }
            }
            return anyChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean from doInBackground is unboxed here; a cancelled task or a missing
            // recycler skips the redraw.
            Boolean anyChanged = (Boolean) result;
            if (!isCancelled() && anyChanged && (owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
