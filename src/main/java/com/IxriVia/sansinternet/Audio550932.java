/*
 * Shows a playlist of audio tracks in a RecyclerView and drives a bound AudioService by sending it
 * start intents, then mirrors its local broadcasts on the play/pause buttons, seek bar, elapsed
 * time and title. The playlist is either built at once from resource arrays or loaded and expanded
 * in the background by Audio550932_PlaylistManager, whose broadcasts PlaylistManagerReceiver
 * applies to the list and the service. Shuffle and repeat modes are stored in shared preferences
 * and pushed to both the local playlist and the service's copy. Ringtone, notification and alarm
 * requests pass through a write-settings step, then a storage-permission step, with the pending
 * request kept in two fields. onCreate builds the views and starts loading, onStart binds the
 * service and registers receivers, and onStop saves, cancels, unbinds and unregisters.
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

public class Audio550932 extends AndromoActivity
	implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener
{
    private static boolean firstRun = true;

    /**
     * One checker is shared by every instance of this activity because the field is static;
     * isParentReachable asks it about this activity with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int swatchColor;
    /**
     * -1 marks the colour as not yet resolved; onCreate fills it from AppLabels.getThemeColor, and
     * the share paths pass it to AppLabels.getLabel as the fallback text.
     */
    int themeColor = -1;

    /**
     * Mirrors the text last passed to setTrackTitle, even when no title view exists. It is saved
     * across recreation, and refreshPlayerUi and the receivers compare it with the no_track string
     * to decide whether to replace or clear the title.
     */
    private String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;
    private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	private View trackInfoView;
    /**
     * Track-info dialog state. The fetch callbacks fill these fields before calling
     * showDialog(DIALOG_TRACK_INFO), onPrepareDialog reads them to build the dialog, and
     * onSaveInstanceState and onCreate carry them across recreation.
     */
    AudioItem trackInfoItem;
	String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
	String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * Marked volatile so a write from a worker thread is seen by the UI thread. hasHtmlChanged
     * compares a stream URL with it, and a live stream whose uri equals it is shown without a new
     * fetch. It is saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * The info fetch that is running, if any. It is cancelled in onDestroy or when the progress
     * dialog is cancelled, and set back to null by every completion path.
     */
    InfoTask infoTask;

    /**
     * Index taken from the launch intent's "AutoPlayTrack" extra, or -1 for none.
     * onServiceConnected or refreshPlaylistAdapter consumes it once, whichever first has both a
     * playlist and a service, and then resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no autoPlayTrack is set, the first track is played once a playlist and the
     * service are both present; onCreate starts it at false.
     */
    private boolean autoPlayPending;

    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    private Playlist playlist;
    private AudioCacheController cacheHandle;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action kept only while refreshNeeded is true, so startRefreshAnimation can attach
     * the spinner to it; null otherwise.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * start the spinner once the refresh item has been found.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh item stays in the menu; set when the playlist is expandable and
     * carried across recreation.
     */
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean isRetaining;

    private CacheSyncTask cacheTask;

    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting tints for controls; applyThemeColors replaces both from the toolbar theme or the
     * swatch before the indicators use them.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop.
     * bindRequested is true from bindService until unbindService, so onStart never binds twice and
     * onStop unbinds only after a bind was requested.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * These flags gate both the context-menu entries that onCreateItemContextMenu adds and the
     * handlers in onContextItemSelected; shareActionEnabled controls the toolbar share action
     * instead.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Flipped by the blinker runnable on each tick to alternate the elapsed-time view between
     * visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is being constructed, so it posts to that thread's looper; dialog
     * updates from fetch callbacks go through it.
     */
    private final Handler handler = new Handler();

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Taken from the local binder in onServiceConnected and cleared in onDestroy; nearly every
     * playback path checks it for null first.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Set by cacheConnection; the download, delete, rewind and cache-sync paths use it directly
     * when present and fall back to start intents when it is null.
     */
    private AudioCacheService audioCacheService;

	/**
	 * Display rotation recorded once in onCreate.
	 */
	private int displayRotation = -1;

    private Playlist.PlaylistRepeatMode getRepeatMode()
    {
        // Resolution order: stored preference, then the local playlist's mode, then the service's
        // mode, then OFF.
        Playlist.PlaylistRepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();

        // getString falls back to the OFF name, so a stored value is always present here.
        // Enum.valueOf throws IllegalArgumentException for a name that is not a constant, so the
        // preference must only ever hold names written by setRepeatMode.
        if (prefs != null)
            repeatMode = Playlist.PlaylistRepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.PlaylistRepeatMode.OFF.name()));

        // Reached only when the preferences object is null, because a successful valueOf never
        // returns null.
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.PlaylistRepeatMode.OFF;
        }

        return repeatMode;
    }

    private Playlist.PlaylistShuffleMode getShuffleMode()
    {
        // Same resolution order as getRepeatMode: preference, local playlist, service, then
        // SEQUENTIAL.
        Playlist.PlaylistShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
            shuffleMode = Playlist.PlaylistShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.PlaylistShuffleMode.SEQUENTIAL.name()));

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // NO_POSITION is returned when no row is fully visible, for example with an empty
            // list, and then 0 is stored so refreshPlaylistAdapter scrolls back to the top.
            int itemToShow = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemToShow == RecyclerView.NO_POSITION)
                itemToShow = 0;

            // getPreferences uses an activity-private file, separate from the PREFS_NAME file that
            // holds the shuffle and repeat modes.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", itemToShow);

                    // Player state and current index are written only when a playlist exists; the
                    // list position is written in every case.
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause or the
                    // refresh action goes on.
                    editor.commit();
                }
            }
        }
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // false, which hides the ringtone entry and refuses ringtone requests.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean canWriteSettings()
    {
        // Before API 23 there is no runtime grant for system settings, so writing is assumed to be
        // allowed; from API 23 on, the user's grant is checked.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    // Builds the "listening to" text for a track, with its details in brackets when known.
    private String buildNowPlayingText(AudioItem item)
    {
        // Stays empty when the item is null or has neither a title nor a uri, and is then wrapped
        // by the listening_to format string.
        String text = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Examples: artist "A", album "B", year "1999" gives "Song (A, B, 1999)"; only
                // album "B" and year "1999" gives "Song (B, 1999)"; only year gives "Song (1999)".
                // With none of the three the bare title is kept.
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";

                    if (hasArtist)
                    {
                        details = details + artist;

                        if (hasAlbum)
                            details = details + ", " + album;

                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear)
                            details = details + year;
                    }
                    else
                    {
                        details = details + album;

                        if (hasYear)
                            details = details + ", " + year;
                    }

                    title = details + ")";
                }

                // Shareable items get their uri after a space, for example "Song (A) " followed by
                // the uri.
                if (item.isShareable())
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                else
                    text = title;
            }
            else
            {
                // Without a title the uri alone is used, and it is never followed by a second
                // copy.
                String url = item.uri;

                if (url != null && url.length() > 0)
                    text = item.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    private boolean isFileCached(String uri)
    {
        // True only when the cache service is bound, the uri is non-empty, and the path the
        // service maps it to exists on disk.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getCachedPath(uri)).exists();
    }

    // Hands the newly loaded playlist to the audio service, keeping the current track if possible.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens until the service and a new playlist both exist; when the service has no
        // playlist yet, it is simply given the new one.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // When the service's playlist differs from the activity's previous one, the new
                // playlist is only applied if it is the same list as the service's; otherwise the
                // method returns and the service keeps its own playlist.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // If the service's index is -1 or points at an item other than the one
                    // playing, the playing item is looked up in the new playlist, first by item
                    // equality and then by uri.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }

                    // An index that was not found, -1, is ignored, so the new playlist keeps its
                    // own current index.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The service's playback state is copied whenever it already had a playlist, so
                // the list can show the right play or pause state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            // startIndex is reset to 0 every time the activity hands the service a playlist.
            audioService.startIndex = 0;
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

	@Override
	protected String getActivityTitleForAnalytics()
	{
        return getString(R.string.Audio550932_activity_title);
    }

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	private static String getEventName()
	{
	    return "Audio".toLowerCase() + "_event";
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request 50 is the system write-settings screen opened by requestWriteSettingsPermission.
		switch (requestCode)
		{
			case 50:
			    // Only a granted setting with a complete pending request goes on to the
			    // storage-permission step; a denial clears both pending values. super is called in
			    // every case.
			    if (canWriteSettings())
                {
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1)
                        applyWithStoragePermission(permissionRequestCode, pendingTrackIndex);
                }
                else
                {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

    private void applyThemeColors(int toolbarSwatchColor)
    {
        // White means no usable swatch, so the toolbar theme's own colour is used instead; if that
        // attribute is missing, activeColor keeps its current value.
        if (toolbarSwatchColor == Color.WHITE)
        {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0)
                activeColor = ThemeUtils.getToolbarColor(ThemeUtils.resolveTheme(this, themeId));
        }
        else
            activeColor = toolbarSwatchColor;

        // inactiveColor equals activeColor unless the toolbar theme can derive a dimmer variant
        // from it.
        inactiveColor = activeColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0)
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeId), activeColor);

        // Play, pause, prev, next, title and both times get the active tint; the shuffle and
        // repeat indicators start with the inactive tint until the update methods recolour them.
        ImageView iv = (ImageView)findViewById(R.id.play);

        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView)findViewById(R.id.pause);

        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView)findViewById(R.id.track_title);

        if (tv != null)
            tv.setTextColor(activeColor);

        tv = (TextView)findViewById(R.id.time_current);

        if (tv != null)
            tv.setTextColor(activeColor);

        iv = (ImageView)findViewById(R.id.prev);

        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView)findViewById(R.id.next);

        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView)findViewById(R.id.indicator_shuffle);

        if (iv != null)
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView)findViewById(R.id.indicator_repeat);

        if (iv != null)
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView)findViewById(R.id.time_total);

        if (tv != null)
            tv.setTextColor(activeColor);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int statusBarSwatchColor)
    {
        // A non-white toolbar swatch also paints the music controls bar; the tint for the controls
        // comes from the status-bar swatch passed to applyThemeColors.
        if (toolbarSwatchColor != Color.WHITE)
        {
            swatchColor = toolbarSwatchColor;

            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);

            if (ll != null)
                ll.setBackgroundColor(swatchColor);
        }

        applyThemeColors(statusBarSwatchColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share always shows in the toolbar with its icon; otherwise it is removed
        // from the inflated menu.
        if (shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept and remembered only while refreshNeeded is true, and a spinner
        // requested before the menu existed is started now.
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int id = item.getItemId();

        switch (id)
        {
            // The shuffle items call setPlaylistMode without a message, so no toast appears,
            // unlike the shuffle indicator button.
            case R.id.shuffle_mode_on:
            {
                Playlist.PlaylistShuffleMode mode = Playlist.PlaylistShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                Playlist.PlaylistShuffleMode mode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                break;
            }

            case R.id.repeat_mode_all:
            {
                // The repeat items act only when a playlist exists; otherwise the selection is
                // passed on to the superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.PlaylistRepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // Share text comes first from the service's now-playing text, skipped if it equals
            // no_track, plus the uri of a shareable item. Otherwise it comes from the local
            // playlist's current track, and last of all from the app label.
            case R.id.share:
            {
                String nowPlaying = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isShareable())
                    {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";

                        nowPlaying += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());

                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, AppLabels.getLabel(this, themeColor));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(shareIntent);
                handled = true;
                break;
            }

            // The list position is saved before the expansion so refreshPlaylistAdapter can scroll
            // back to it when PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
            {
                savePlaybackState();

                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.stop:
            {
                // Stopping goes through a start intent carrying the service's own stop action
                // rather than a direct method call.
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                handled = true;
                break;
            }
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }
        else
            return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem mainItem = menu.findItem(R.id.shuffle_mode);

        if (mainItem != null)
        {
            SubMenu submenu = mainItem.getSubMenu();

            if (submenu != null)
            {
                Playlist.PlaylistShuffleMode mode = getShuffleMode();
                // Checks the radio item that matches the current mode, so the submenu reflects
                // preference changes made by the indicator buttons.
                int id = (mode == Playlist.PlaylistShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item = submenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        mainItem = menu.findItem(R.id.repeat_mode);

        if (mainItem != null)
        {
            SubMenu submenu = mainItem.getSubMenu();

            if (submenu != null)
            {
                Playlist.PlaylistRepeatMode mode = getRepeatMode();
                // OFF is the default, and also the choice for any mode the switch does not list.
                int id = R.id.repeat_mode_off;

                switch (mode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem item = submenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View v)
    {
        int id;

        if (v != null)
        {
			id = v.getId();

			if (id == R.id.play)
			{
				// Play hands the local playlist to the service and starts the current index, or 0
				// when there is no playlist; player type 0 is always sent from here.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.IxriVia.sansinternet.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.IxriVia.sansinternet.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.prev)
			{
				// prev and next control the service only when it holds this playlist; otherwise
				// they just move the local selection and redraw the rows.
				if (isPlayingCurrentPlaylist() == true)
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}

					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist() == true)
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}

					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The button toggles between SEQUENTIAL and SHUFFLE and reports the new state in a
				// toast.
				Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();

				if (shuffleMode == Playlist.PlaylistShuffleMode.SEQUENTIAL)
					setPlaylistMode(Playlist.PlaylistShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// Each press advances the cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				Playlist.PlaylistRepeatMode mode = getRepeatMode();

				switch (mode)
				{
					case OFF:
						setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.PlaylistRepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // An in-flight info request is saved so onCreate can treat the recreated activity as still
        // restoring track info.
        if (trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog is showing and its scroll view
        // exists; onPrepareDialog scrolls back to it.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // The refresh flags and status text are restored in onCreate only when the manager is busy
        // or the bundle is present, as that method decides.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1, 2 and 3 are the sound kinds passed by applyWithStoragePermission; a
        // grant starts the service with the remembered track index.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending values are cleared after every result, including codes handled by the
        // superclass, so a later grant cannot reuse an old track index.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

	@Override
	protected void onStart()
	{
		super.onStart();

		// Player type is read fresh on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// BIND_AUTO_CREATE creates the service if it is not running; the bound reference arrives
		// in audioConnection.onServiceConnected.
		if (serviceBound == false && bindRequested == false)
		{
			bindRequested = true;
			Intent intent = new Intent("com.IxriVia.sansinternet.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.IxriVia.sansinternet.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		final String ACTION_STATE_CHANGED = "com.IxriVia.sansinternet.broadcast.STATE_CHANGED";
		final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.IxriVia.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED";
		final String ACTION_POSITION_CHANGED = "com.IxriVia.sansinternet.broadcast.POSITION_CHANGED";
		final String ACTION_TRACK_CHANGED = "com.IxriVia.sansinternet.broadcast.TRACK_CHANGED";
		final String ACTION_ERROR = "com.IxriVia.sansinternet.broadcast.ERROR";

		// Receivers are registered with the in-process LocalBroadcastManager created in onCreate,
		// and each null check keeps a receiver from being registered twice before onStop removes
		// it.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(ACTION_STATE_CHANGED);
			intentFilter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
			intentFilter.addAction(ACTION_POSITION_CHANGED);
			intentFilter.addAction(ACTION_TRACK_CHANGED);
			intentFilter.addAction(ACTION_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.IxriVia.sansinternet.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.IxriVia.sansinternet.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.IxriVia.sansinternet.Audio550932.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.IxriVia.sansinternet.Audio550932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.IxriVia.sansinternet.Audio550932.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.IxriVia.sansinternet.Audio550932.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.IxriVia.sansinternet.Audio550932.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

		// Runs before the service is connected, so it normally shows the idle state;
		// onServiceConnected calls it again with live values.
		refreshPlayerUi();
	}

    @Override
    protected void onPause()
    {
        super.onPause();

        // The list position and player state are stored on every pause, so an activity killed in
        // the background restores its scroll.
        savePlaybackState();
        isRetaining = false;
    }

	@Override
	protected void onStop()
	{
		super.onStop();

        // An expandable playlist is saved when leaving, unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && Audio550932_PlaylistManager.isSavingOrExpanding(this) == false)
            savePlaylist();

		// The cache sync is cancelled because its results would redraw a list that is no longer
		// visible.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (bindRequested)
		{
			// Unbinding is tied to bindRequested, not serviceBound, so a bind still in progress is
			// released as well.
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next setTrackTitle and refreshPlayerUi look the views up again; a null
        // seekBar also stops progressUpdater from rescheduling itself.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are reloaded. A previous expansion triggers a new one; a saved
        // playlist is reloaded with a 24-hour maximum age.
        if (playlistExpandable)
        {
            AdManager.reset();

            PlaylistStatus status = Audio550932_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(PERIOD_24_HOURS);
        }
    }

	@Override
	protected void onDestroy()
	{
        // The running info fetch is cancelled so its callback cannot post dialog work to a
        // destroyed activity.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;

        audioService = null;
        // Stops the periodic elapsed-time blinking so its runnable no longer touches the view.
        blinker.stop();

		super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

	@Override
	public String[] getParentClassNamesArray()
	{
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

	/**
	 * Managed dialog ids used by showDialog, onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

	@Override
	protected Dialog onCreateDialog(int id)
	{
	    switch (id)
	    {
	        case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener onCloseListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Both closing and cancelling clear the flag, so the dialog is not
                        // reopened after recreation.
                        showingTrackInfo = false;
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                };

                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, onCloseListener)
                        .setOnCancelListener(onCancelListener)
                        .create();

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling aborts the fetch and removes the managed dialog, so the next
                // showDialog creates it again and onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return progressDialog;
        }

        return super.onCreateDialog(id);
	}

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            // Filled only while showingTrackInfo is true. The title falls back to
            // track_has_no_title, and each optional section shows its heading, divider and text
            // together only when its value is non-empty.
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (tv != null)
                    {
                        String s = trackInfoTitle;

                        if (s == null || s.length() == 0)
                            s = getString(R.string.track_has_no_title);

                        tv.setText(s);
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (tv != null)
                        {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (tv != null)
                        {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (tv != null)
                        {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (tv != null)
                        {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (tv != null)
                        {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; scrolling at once could be clamped to the old content
                                // height.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                }
                break;

            // Preparing the progress dialog is what starts the fetch, so each
            // showDialog(DIALOG_GETTING_TRACK_INFO) issues a new request for trackInfoItem.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = trackInfoItem;

                if (item != null)
                {
                    if (item.source.isLiveStream())
                    {
                        // A live stream is fetched only when its uri differs from lastBadHtml;
                        // otherwise the dialog shows at once with an empty result.
                        if (hasHtmlChanged(item.uri))
                        {
                            trackInfoItem = item;

                            ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio550932$PlaylistListenerAdapter(this, item));
                            infoTask = task;
                            task.execute(item.uri);
                        }
                        else
                            showTrackInfo(item, PlaylistResult.empty());
                    }
                    else
                    {
                        trackInfoItem = item;

                        // Shared by the asset and file fetches. A null result posts the failure
                        // runnable; otherwise the metadata fields are filled and the handler
                        // switches from the progress dialog to the info dialog.
                        PlaylistInfoCallback fetchTrackInfoListener = new PlaylistInfoCallback()
                        {
                            @Override
                            public void onPlaylistInfo(PlaylistInfo info)
                            {
                                infoTask = null;
                                trackInfoItem = null;

                                if (info == null)
                                {
                                    handler.post(new Audio550932$TrackInfoFailureRunnable(Audio550932.this));
                                    return;
                                }

                                trackInfoTitle = item.title;
                                trackInfoAlbum = info.album;
                                trackInfoArtist = info.artist;
                                trackInfoYear = info.year;
                                // Metadata fetches have no stream statistics, so that section is
                                // blanked and stays hidden.
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(fetchTrackInfoListener);
                            infoTask = task;

                            try
                            {
                                String url = item.uri;
                                String folder = playlist.folder;
                                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a
                                // null or empty folder opens the uri as given. playlist must be
                                // non-null here.
                                String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;

                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                task.execute(afd);
                            }
                            catch (IOException ex)
                            {
                                // When the asset cannot be opened, the dialog still opens with
                                // only the title and description.
                                ex.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            FileMetadataTask task = new FileMetadataTask(fetchTrackInfoListener);
                            infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // With no item, for example after a restore, the progress dialog is simply
                    // dismissed on the handler.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }

                break;
        }
    }

    private boolean hasHtmlChanged(String url)
    {
        // A null URL counts as unchanged, so such a stream is shown without a fetch.
        return (url != null && !url.equals(lastBadHtml));
    }

    void showTrackInfo(final AudioItem item, final PlaylistResult result)
    {
        // Clears the fetch state at once; the dialog changes are posted so they run on the
        // handler's thread whatever thread delivers the result.
        infoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast;

                    // Compared by identity with the empty() instance, so only a real result builds
                    // the statistics block.
                    if (result != null && result != PlaylistResult.empty())
                    {
                        final StringBuilder buf = new StringBuilder();

                        String lineSeparator = System.getProperty("line.separator");

                        String resultTitle = result.getDescription();

                        // A non-empty description from the result is added below the title after a
                        // blank line.
                        if (resultTitle.length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + resultTitle;
                        else
                            trackInfoTitle = item.title;

                        // Builds five lines: online or offline status, current and unique
                        // listeners, peak, maximum and bitrate.
                        buf.append(getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        buf.append(lineSeparator).append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
                        buf.append(lineSeparator).append(getString(R.string.metadata_peak_listeners, result.peakListeners));
                        buf.append(lineSeparator).append(getString(R.string.metadata_max_listeners, result.maxListeners));
                        buf.append(lineSeparator).append(getString(R.string.metadata_bitrate, result.bitrate));

                        shoutcast = buf.toString();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasHtmlChanged(item.uri);
                }
            });
        }
    }

	/**
	 * The preferences file for the shuffle and repeat modes; the keys hold enum constant names.
	 */
	private static final String PREFS_NAME = "com.IxriVia.sansinternet.AudioActivity";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	private SharedPreferences getPrefs()
	{
	    return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the track index, because onCreateItemContextMenu adds every entry
        // with the track index as its id; the group id selects the action.
        final int index = item.getItemId();

        if (index != RecyclerView.NO_POSITION)
        {
            int groupId = item.getGroupId();

            if (groupId != MENU_GROUP_TRACK_INFO)
            {
                Intent intent = null;

                switch (groupId)
                {
                    // When settings can be written, the storage-permission step runs at once;
                    // otherwise the write-settings screen is requested first and onActivityResult
                    // resumes the flow. The codes 1, 2 and 3 later pick the ringtone type.
                    case MENU_GROUP_RINGTONE:
                        if (ringtoneMenuEnabled)
                        {
                            if (canWriteSettings())
                                applyWithStoragePermission(1, index);
                            else
                                requestWriteSettingsPermission(1, index);

                            return true;
                        }

                        break;

                    case MENU_GROUP_NOTIFICATION_SOUND:
                        if (notificationMenuEnabled)
                        {
                            if (canWriteSettings())
                                applyWithStoragePermission(2, index);
                            else
                                requestWriteSettingsPermission(2, index);

                            return true;
                        }

                        break;

                    case MENU_GROUP_ALARM_SOUND:
                        if (alarmMenuEnabled)
                        {
                            if (canWriteSettings())
                                applyWithStoragePermission(3, index);
                            else
                                requestWriteSettingsPermission(3, index);

                            return true;
                        }

                        break;

                    // Sharing a row uses the same text builder as the toolbar share when no
                    // service track exists.
                    case MENU_GROUP_SHARE:
                        if (shareMenuEnabled)
                        {
                            if (playlist != null)
                            {
                                AudioItem track = playlist.getItem(index);

                                if (track != null)
                                {
                                    String nowPlaying = buildNowPlayingText(track);

                                    if (nowPlaying.length() == 0)
                                        nowPlaying = getString(R.string.listening_to, AppLabels.getLabel(this, themeColor));

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                                }
                                else
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                            else
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                            if (intent != null)
                            {
                                startActivity(intent);
                                return true;
                            }
                        }

                        break;

                    default:
                        switch (groupId)
                        {
                            // The PLAY intent is wrapped in a PendingIntent and handed to the
                            // cache service so playback of that index can start once the download
                            // finishes; a second PendingIntent can reload the saved playlist. Live
                            // streams and non-cacheable tracks are skipped.
                            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                                if (playlist != null)
                                {
                                    AudioItem track = playlist.getItem(index);

                                    if (track != null && track.isCacheable() && !track.source.isLiveStream())
                                    {
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = playlist;
                                        String title = track.title;

                                        Intent playIntent = new Intent("com.IxriVia.sansinternet.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.IxriVia.sansinternet.extra.TRACK_INDEX", index);
                                        playIntent.putExtra("com.IxriVia.sansinternet.extra.PLAYER_TYPE", 0);

                                        if (currentPlaylist != null)
                                            playIntent.putExtra("com.IxriVia.sansinternet.extra.PLAYLIST_ID", currentPlaylist.id);

                                        playIntent.putExtra("com.IxriVia.sansinternet.extra.PLAYLIST_MANAGER_PREFIX", Audio550932_PlaylistManager.getPrefix());

                                        if (title != null && !title.isEmpty())
                                            playIntent.putExtra("com.IxriVia.sansinternet.extra.TITLE", title);

                                        Intent loadIntent = Audio550932_PlaylistManager.createLoadIntent(this, "Audio550932_playlist.json");
                                        playIntent.putExtra("com.IxriVia.sansinternet.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                                        if (autoplayIntent != null)
                                        {
                                            if (audioCacheService != null)
                                            {
                                                audioCacheService.download(track.uri, false, true, autoplayIntent);
                                                // break leaves the inner switch and reaches the
                                                // analytics calls and return true below.
                                                break;
                                            }

                                            intent = new Intent("com.IxriVia.sansinternet.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.IxriVia.sansinternet.extra.FROM_URI", track.uri);
                                            intent.putExtra("com.IxriVia.sansinternet.extra.AUTOPLAY", true);
                                            intent.putExtra("com.IxriVia.sansinternet.extra.AUTOPLAY_INTENT", autoplayIntent);
                                            startService(intent);
                                            break;
                                        }

                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }

                                return true;

                            // Queues through the bound cache service when present; otherwise a
                            // DOWNLOAD start intent without autoplay reaches the service.
                            case MENU_GROUP_DOWNLOAD:
                                if (playlist != null)
                                {
                                    AudioItem track = playlist.getItem(index);

                                    if (track != null && track.isCacheable() && !track.source.isLiveStream())
                                    {
                                        if (audioCacheService != null)
                                        {
                                            audioCacheService.queueDownload(track.uri);
                                            return true;
                                        }

                                        intent = new Intent("com.IxriVia.sansinternet.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.IxriVia.sansinternet.extra.FROM_URI", track.uri);
                                        intent.putExtra("com.IxriVia.sansinternet.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }

                                return true;

                            // Cancel works only through a bound cache service; without one the
                            // selection is still reported as handled.
                            case MENU_GROUP_CANCEL_DOWNLOAD:
                                if (playlist != null && audioCacheService != null)
                                {
                                    AudioItem track = playlist.getItem(index);

                                    if (track != null)
                                        audioCacheService.cancelDownload(track.uri);
                                }

                                return true;

                            case MENU_GROUP_PLAY:
                            case MENU_GROUP_RESUME:
                                playTrack(index);
                                break;

                            // Pause acts only when the service holds this playlist and the index
                            // is selectable in it; autostart is turned off first.
                            case MENU_GROUP_PAUSE:
                                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isSelectable(index))
                                {
                                    audioService.startIndex = 0;
                                    audioService.setAutoStart(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                }

                                return true;

                            case MENU_GROUP_STOP:
                                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isSelectable(index))
                                {
                                    audioService.startIndex = 0;
                                    audioService.setAutoStart(false);
                                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                }

                                return true;

                            // When the service holds this playlist, the player seeks to 0 and the
                            // stored progress is reset; otherwise only the stored progress is
                            // reset. The rows redraw when something was reset.
                            case MENU_GROUP_REWIND:
                                if (audioService != null && playlist != null)
                                {
                                    boolean reset = false;

                                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isSelectable(index))
                                    {
                                        audioService.startIndex = 0;
                                        audioService.setAutoStart(false);
                                        audioService.seekTo(0);

                                        if (audioCacheService != null)
                                            audioCacheService.setProgress(playlist.getUrl(index), 0);

                                        reset = true;
                                    }
                                    else if (audioCacheService != null)
                                    {
                                        audioCacheService.setProgress(playlist.getUrl(index), 0);
                                        reset = true;
                                    }

                                    if (reset)
                                    {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                        if (adapter != null)
                                            adapter.notifyDataSetChanged();
                                    }
                                }

                                return true;

                            // Deletes through the bound cache service, or through a DELETE start
                            // intent when it is not bound.
                            case MENU_GROUP_DELETE:
                                if (playlist != null)
                                {
                                    AudioItem track = playlist.getItem(index);

                                    if (track != null)
                                    {
                                        if (audioCacheService != null)
                                        {
                                            audioCacheService.deleteCached(track.uri);
                                            return true;
                                        }

                                        intent = new Intent("com.IxriVia.sansinternet.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.IxriVia.sansinternet.extra.FROM_URI", track.uri);
                                        startService(intent);
                                    }
                                }

                                return true;

                            // Groups this activity does not know go to the superclass.
                            default:
                                return super.onContextItemSelected(item);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            }
            else if (playlist != null)
            {
                // Remembers the track and shows the progress dialog, whose onPrepareDialog starts
                // the matching fetch.
                AudioItem track = playlist.getItem(index);

                if (track != null)
                {
                    track.source.isLiveStream();
                    trackInfoItem = track;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        // Must exist before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio550932_activity_title);

		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout. The stub leaves the
            // hierarchy on inflate, so later lookups of R.id.music_controls find the root only if
            // that layout gives it this id.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

		// The buttons are looked up only after the stub has been inflated, because they live in
		// the music_controls layout.
		if (playButton == null)
		    playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
		    pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton)findViewById(R.id.prev);

		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.next);

		if (button != null)
			button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_repeat);

        if (button != null)
            button.setOnClickListener(this);

	    // The layout must contain the recycler; later code dereferences recyclerView without a
	    // null check.
	    recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
			themeColor = AppLabels.getThemeColor(this);

		boolean restoringTrackInfo;

        if (savedInstanceState != null)
        {
            // Restores the dialog and refresh state saved in onSaveInstanceState.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Check to see if we were previously getting track info.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved in-flight item counts as restoring, which makes the load below use a zero
            // maximum age instead of 24 hours.
            if (trackInfoItem != null)
                restoringTrackInfo = true;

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

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
        else
            restoringTrackInfo = false;

        Intent startIntent = getIntent();

        // Autoplay is read only on a fresh launch, so recreation does not restart a track.
        if (startIntent != null && savedInstanceState == null)
        {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded in the background, while a
        // fixed one is built at once from the resource arrays and shown.
        if (Audio550932_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio550932_track_types, R.array.Audio550932_track_files);

            if (playlistExpandable)
            {
                refreshNeeded = true;

                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? PERIOD_24_HOURS : 0L);
            }
            else
            {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio550932/playlist_993293_503402_550932";

                Playlist.PlaylistExpander trackExpander = playlistExpander.fromResources(this, R.array.Audio550932_track_files, R.array.Audio550932_track_titles,
                        R.array.Audio550932_track_descriptions, R.array.Audio550932_track_types);
                trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.playlistId = getClass().getName();

                playlist = trackExpander.build();

                refreshPlaylistAdapter();
            }
        }
        else
        {
            // While the manager is still busy, the saved refresh flags are kept, and a fresh
            // launch works them out again; an expansion in progress shows the spinner.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio550932_track_types, R.array.Audio550932_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio550932_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Routes the hardware volume keys to the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
			displayRotation = display.getRotation();

		// White makes applyThemeColors use the toolbar theme colour until a swatch arrives.
		applyThemeColors(Color.WHITE);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    // Brings the cache state of every track in the list in line with the files and the player.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it.
         */
        Audio550932 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            // Nothing is changed unless the playlist and the cache service both exist.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Connectivity is sampled once for the whole pass.
                boolean wifi = ConnectionChecker.isWifi();
                boolean online = ConnectionChecker.isOnline();
                boolean samePlaylist;
                boolean isCurrentItem;
                AudioItem currentItem;

                // With the service bound, playback status is synced as well as file state; without
                // it only the file checks below run.
                if (activity.audioService != null)
                {
                    samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // When the service plays another playlist, the empty item makes every
                    // isCurrentItem false.
                    currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int numTracks = activity.playlist.size();

                    for (int j = 0; j < numTracks; ++j)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(j);

                        if (item == null)
                            continue;

                        String url = item.uri;
                        isCurrentItem = item.matches(currentItem);

                        if (activity.audioCacheService.containsItem(url))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);

                            // The file existence check runs only while wifi is true; an entry
                            // whose check does not succeed is flagged uncached.
                            if (cacheItem.cached)
                            {
                                boolean exists = false;

                                if (wifi == true)
                                    exists = activity.isFileCached(url);

								if (!exists)
								{
									activity.audioCacheService.setCached(url, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean exists = false;

								if (wifi == true)
									exists = activity.isFileCached(url);

								if (exists)
									activity.audioCacheService.setCached(url, true);
								else
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);

                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Queued entries are re-queued while online; a PLAYING or STREAMING
                            // entry that is not the service's current track is set to STOPPED.
                            if (online && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.source.isLiveStream())
                                    activity.audioCacheService.queueDownload(item.uri);
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                            {
                                if (!samePlaylist || !isCurrentItem)
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current track's status comes from the service: STREAMING or PLAYING
                        // while playing, PAUSED when paused, and unchanged otherwise.
                        if (samePlaylist && isCurrentItem)
                        {
                            CacheItem.CacheState cacheState;

                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    cacheState = CacheItem.CacheState.STREAMING;
                                else
                                    cacheState = CacheItem.CacheState.PLAYING;
                            }
                            else
                            {
                                if (!activity.audioService.isPaused())
                                    continue;

                                cacheState = CacheItem.CacheState.PAUSED;
                            }

                            activity.audioCacheService.setItemStatus(url, cacheState);
                            changed = true;
                        }
                    }
                }
                else
                {
                    int numTracks = activity.playlist.size();

                    for (int j = 0; j < numTracks; ++j)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(j);

                        if (item == null)
                            continue;

                        String url = item.uri;

                        if (activity.audioCacheService.containsItem(url))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);

                            if (cacheItem.cached)
                            {
                                boolean exists = false;

                                if (wifi == true)
                                    exists = activity.isFileCached(url);

                                if (!exists)
                                {
                                    activity.audioCacheService.setCached(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean exists = false;

                                if (wifi == true)
                                    exists = activity.isFileCached(url);

                                if (exists)
                                    activity.audioCacheService.setCached(url, true);
                                else
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);

                                changed = true;
                            }
                        }
                    }
                }
            }

            // The boolean tells onPostExecute whether the rows need redrawing.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean value = (Boolean)result;

            // Skips the redraw when cancelled, when nothing changed, or when the recycler is gone.
            if (!isCancelled() && value.booleanValue() && activity.recyclerView != null)
            {
                RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
                if (listAdapter != null)
                    listAdapter.notifyDataSetChanged();
            }
        }
    }

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The service instance is taken from the binder; it is used directly, so the service
			// must run in this process.
			audioService = (AudioService)((LocalBinder)binder).service.get();
			serviceBound = true;

			refreshPlayerUi();

			// If the service already has an audio track, but is not currently playing,
			// blink the current time display.

			if (audioService != null && (isPlayingCurrentPlaylist() == true))
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinker != null)
						blinker.start();
				}
			}

			if  ((playlist != null) && (audioService != null))
			{
				Playlist pl = audioService.getPlaylist();

				// A service with no tracks takes the activity's playlist without autostart; one
				// holding the same list is adopted instead, so the adapter shows the service's
				// instance and state.
				if (pl == null || pl.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSameAs(pl) == true)
				{
					playlist = pl;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);

					PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (listAdapter != null)
						listAdapter.setPlaylist(pl);
				}

				// A pending autoplay index wins over autoPlayPending, and both are consumed here.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}

				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Indicators are refreshed after the service arrives, since getShuffleMode and
			// getRepeatMode may fall back to its modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

    // Connects the activity to the AudioCacheService so the activity can manage the cache database.
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder's service is kept for cache operations.
            audioCacheService = (AudioCacheService)((LocalBinder)binder).service.get();

            cacheBound = true;

            // The switch to the shared cache file happens before the per-activity file is merged
            // into it.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeCache("Audio550932_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheHandle = null;
        }
    };

	private void updateRepeatIndicator(Playlist.PlaylistRepeatMode repeatMode)
	{
		ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);

		if (iv == null)
			return;

		int color;

		// repeat indicator.
		switch (repeatMode)
		{
			// OFF uses the inactive tint; ONE_TRACK uses the repeat-one icon and ALL_TRACKS the
			// plain icon, both with the active tint.
			case OFF:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;

			case ONE_TRACK:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;

			case ALL_TRACKS:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;

			default:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
		}

		iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	private void updateShuffleIndicator(Playlist.PlaylistShuffleMode shuffleMode)
	{
		ImageButton ib = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (ib == null)
			return;

		int color;

		// Shuffle indicator.
		switch (shuffleMode)
		{
			case SEQUENTIAL:
				ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;

			// SHUFFLE keeps the current icon and only changes the tint.
			case SHUFFLE:
				color = activeColor;
				break;

			default:
				ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
		}

		ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause shows only while playing and the service holds this playlist; the two buttons are
		// always shown one at a time.
		boolean showPause = isPlaying && (isPlayingCurrentPlaylist() == true);

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void setRepeatMode(Playlist.PlaylistRepeatMode repeatMode, String msg)
	{
		// The mode is applied to the service, the local playlist, the indicator and the
		// preferences, and a non-empty message shows a toast.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	private void setPlaylistMode(Playlist.PlaylistShuffleMode shuffleMode, String msg)
	{
		Playlist servicePlaylist = null;

		if (playlist != null)
		{
			// The local playlist is reshuffled whenever SHUFFLE is chosen, even if it was already
			// shuffling.
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE)
			{
				// The service copy is reshuffled only when there is no local playlist or its order
				// differs from the local one.
				if (playlist != null ? servicePlaylist.hasSameOrder(playlist) == false : true)
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				// Stores the enum name, which getShuffleMode later parses with valueOf.
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	private void showToast(String msg)
	{
		if (msg == null || msg.length() == 0)
			return;

		// One Toast is reused, so quick toggles replace its text instead of stacking messages.
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		if (toast != null)
		{
			toast.setText(msg);
			toast.show();
		}
	}

	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips the elapsed-time view between visible and invisible.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void stopBlinking()
	{
		// Stopping always leaves the elapsed time visible, unless the view was never looked up.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

    private boolean isPlayingCurrentPlaylist()
    {
    	// True only when the service exists and holds the same list as this activity.
    	return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// A position of -1 shows "0:00"; otherwise the progress and formatted time are
					// updated.
					int current = audioService.getCurrentPosition();

					if (current != -1)
					{
						seekBar.setProgress(current);
						setCurrentTimeText(TimeFormatter.format(current));
					}
					else
					{
						seekBar.setProgress(current);
						setCurrentTimeText("0:00");
					}

					// The updater reschedules itself every 1000 ms only while playing, so a pause
					// or stop ends the polling.
					if (audioService.isPlaying() == true)
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

    private void refreshPlayerUi()
    {
        // The seek bar is looked up again on each call, since onStop clears it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // The active branch runs only when the service holds this playlist; any other state
            // resets the controls to idle.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when there is no title view, no status, or the
                    // status is no_track, so an error message set by the receiver survives.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getCurrentPosition();
                    String positionText;

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }

                    setCurrentTimeText(positionText);

                    int duration = audioService.getDuration();
                    // An unknown duration of -1 shows "0:00".
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only while the service still holds this
                        // playlist; the elapsed text follows the drag either way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Idle state: seeking disabled, times reset, no_track title, blinking stopped and rows
            // redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    private void startRefreshAnimation()
    {
        // Without the refresh item the request is remembered in progressPending for
        // onCreateOptionsMenu.
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        }
        else
            progressPending = true;
    }

    private void stopRefreshAnimation()
    {
        // The flag is cleared even when there is no item, so a later menu creation does not start
        // the spinner.
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, (View) null);

        progressPending = false;
    }

	public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.IxriVia.sansinternet.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.IxriVia.sansinternet.SetRingtoneService.ERROR".equals(action);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

	public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored while the service plays another playlist.
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.IxriVia.sansinternet.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.IxriVia.sansinternet.extra.STATE");
                intent.getIntExtra("com.IxriVia.sansinternet.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; valueOf throws for any other
                // value.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    // Preparing already shows the pause button and resets the position to 0.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Stopping clears the title, unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;

                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so their play indicators follow.
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null)
                    listAdapter.notifyDataSetChanged();
            }
            else if ("com.IxriVia.sansinternet.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.IxriVia.sansinternet.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.IxriVia.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.IxriVia.sansinternet.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track; with the service stopped, a real status is replaced
                // by "" instead of the new text.
                if (title == null || title.length() == 0)
                    title = getString(R.string.no_track);
                else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped))
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        title = "";
                }

                setTrackTitle(title);
            }
            else if ("com.IxriVia.sansinternet.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.IxriVia.sansinternet.extra.ERROR_MESSAGE");

                // The error message takes the place of the title.
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    private void setTrackTitle(String text)
    {
        // The text is stored even when the view is missing, so instance state still carries it.
        statusText = text;

        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(text);
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

    private String getSoundTypeName(int ringtoneType)
    {
		int resourceId;

        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resourceId);
    }

	private void applyWithStoragePermission(int permission, int index)
	{
        // Until the request finishes, permissionRequestCode holds the sound kind (1, 2 or 3) and
        // pendingTrackIndex holds the track index. Both return to -1 once the service is
        // started, the request is answered, or the dialog is declined or cancelled.
        permissionRequestCode = permission;
        pendingTrackIndex = index;

        int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // With storage permission already granted, the service starts at once and the pending
        // values are cleared.
        if (permissionState == PackageManager.PERMISSION_GRANTED)
        {
            switch (permission)
            {
                case 1:
                    startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
        else
        {
            boolean requestPermission = true;

            // When a rationale is due, a confirm dialog comes first; on OK, permissionRequestCode
            // is used as the request code, so onRequestPermissionsResult maps it back to the sound
            // kind.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                requestPermission = false;

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio550932.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }

            if (requestPermission)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permission);
        }
	}

    private void requestWriteSettingsPermission(int permission, int index)
    {
        permissionRequestCode = permission;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system write-settings screen for this package; request
                                // code 50 brings the result back to onActivityResult.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.IxriVia.sansinternet"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        // The same listener serves both buttons and tells them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void startSetRingtoneService(int trackIndex, int ringtoneType)
	{
        AudioItem track = null;

        // Requires mounted external storage, then checks in order: a playlist exists, the index is
        // valid, the track is not a live stream, and ringtones need telephony.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
        	if (playlist != null)
			{
				if (playlist.isValidIndex(trackIndex))
					track = playlist.getItem(trackIndex);
			}
        	else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			if (track == null)
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			if (track.source.isLiveStream())
			{
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
						Toast.LENGTH_LONG).show();

				return;
			}

			// Example: on a device where hasTelephony is false, TYPE_RINGTONE is refused with a
			// toast, while notification and alarm sounds go ahead.
			if (hasTelephony() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE)
			{
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}

			// The item, playlist folder and type travel as extras; the result comes back as
			// RINGTONE_SET or ERROR to SetRingtoneReceiver.
			Intent service = new Intent(this, SetRingtoneService.class);
			service.putExtra("com.IxriVia.sansinternet.SetRingtoneService.AUDIO_ITEM", track);
			service.putExtra("com.IxriVia.sansinternet.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			service.putExtra("com.IxriVia.sansinternet.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(service);
        }
        else
        {
			String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
	}

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.IxriVia.sansinternet.Audio550932.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // wasPlaying is true when the service has no playlist or holds the activity's
                // previous one, so the new list should replace it there.
                boolean wasPlaying = false;

                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist))
                        wasPlaying = true;
                }

                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
                // The stored shuffle and repeat modes are reapplied, overriding whatever the
                // loaded playlist carried.
                Playlist pl = Audio550932_PlaylistManager.getCurrentPlaylist();

                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is saved again through the manager.
                    savePlaylist();

                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    // Blink the elapsed time if this playlist is paused.
                    if (audioService != null && (isPlayingCurrentPlaylist() == true))
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }
            else if ("com.IxriVia.sansinternet.Audio550932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no saved playlist available, it is rebuilt by expansion instead.
                expandPlaylist();
            }
            else if ("com.IxriVia.sansinternet.Audio550932.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean wasPlaying = false;

                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist))
                        wasPlaying = true;
                }

                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio550932_PlaylistManager.getCurrentPlaylist();

                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.IxriVia.sansinternet.Audio550932.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only an expansion error stops the spinner; load and save errors are ignored.
                String status = intent.getStringExtra("com.IxriVia.sansinternet.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.IxriVia.sansinternet.Audio550932.PlaylistManager.action.SAVE", null, this, Audio550932_PlaylistManager.class);
        saveIntent.putExtra("com.IxriVia.sansinternet.PlaylistManager.extra.FILENAME", "Audio550932_playlist.json");
        // The playlist is handed over statically before the service starts, since the SAVE intent
        // carries only the filename.
        Audio550932_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
            return;

        // The adapter is created once; later calls swap the playlist into it.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio550932));
        else
        {
            PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (listAdapter != null)
                listAdapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            // Scrolls to the position saved by savePlaybackState, or 0 if none was stored.
            int itemToShow = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(itemToShow);
        }

        // Autoplay waits until both the playlist and the service exist; onServiceConnected covers
        // the case where the service arrives later.
        if (playlist == null || audioService == null)
            return;

        if (autoPlayTrack >= 0)
        {
            boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());

            // Starts only when the service is stopped or paused on another playlist, so a paused
            // track of this list is not restarted. Example: autoPlayTrack 3 with the service
            // stopped plays index 3 and resets the field to -1.
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
                playTrack(autoPlayTrack);

            autoPlayTrack = -1;
        }
        else if (!autoPlayPending)
            return;
        else
        {
            boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
                playTrack(0);
        }

        autoPlayPending = false;
    }

    private void playTrack(int trackIndex)
    {
        // The adapter must have an item at the index; without it nothing is sent to the service.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        AudioItem item = null;
        PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();

        if (listAdapter != null)
            item = listAdapter.getItem(trackIndex);

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.IxriVia.sansinternet.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Cleared so refreshPlayerUi looks the title view up again.
            titleView = null;

            // If the service is not bound yet, the PLAY intent is also used to bind, and
            // onServiceConnected refreshes the UI.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
                refreshPlayerUi();
        }
    }

    @Override
    public void onItemClick(int trackIndex)
    {
        // Negative indexes, such as no position, are ignored.
        if (trackIndex < 0)
            return;

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private void expandPlaylist()
    {
        Intent expanderIntent = new Intent("com.IxriVia.sansinternet.Audio550932.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio550932_PlaylistManager.class);

        // An incomplete playlist with the stored modes is built so the manager knows what to
        // expand.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio550932/playlist_993293_503402_550932";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.playlistId = getClass().getName();

        // Post the incomplete playlist so the manager knows what to expand.
        Audio550932_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        // Resource ids tell the manager where the track files, titles, descriptions and types are.
        expanderIntent.putExtra("com.IxriVia.sansinternet.PlaylistManager.extra.FILES_RES_ID", R.array.Audio550932_track_files);
        expanderIntent.putExtra("com.IxriVia.sansinternet.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio550932_track_titles);
        expanderIntent.putExtra("com.IxriVia.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio550932_track_descriptions);
        expanderIntent.putExtra("com.IxriVia.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio550932_track_types);
        expanderIntent.putExtra("com.IxriVia.sansinternet.PlaylistManager.extra.FILENAME", "Audio550932_playlist.json");
        expanderIntent.putExtra("com.IxriVia.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expanderIntent);

        // The spinner stops on PLAYLIST_EXPANDED or an expansion error.
        startRefreshAnimation();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
        // Invalid indexes get no menu at all.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        AudioItem track = playlist.getItem(trackIndex);

        if (track != null)
        {
            menu.setHeaderTitle(track.title);

            // The track index is used as the item id, which onContextItemSelected reads back with
            // getItemId.
            menu.add(MENU_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

		// The ringtone entry is offered only on devices with telephony.
		if (ringtoneMenuEnabled && hasTelephony() == true)
			menu.add(MENU_GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);

		if (notificationMenuEnabled)
			menu.add(MENU_GROUP_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);

		if (alarmMenuEnabled)
			menu.add(MENU_GROUP_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);

		if (shareMenuEnabled)
			menu.add(MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
	}

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, passed as the playlist's maximum age.
	 */
	private static final long PERIOD_24_HOURS = 86400000;

	/**
	 * Context-menu group ids; the first three line up with the sound-kind codes 1, 2 and 3 used in
	 * the permission flow.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_RESUME = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_REWIND = 18;
	private static final int MENU_GROUP_DELETE = 19;

	private void startPlaylistLoad(long expirationTime)
	{
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver
		// expands the playlist in the second case.
		Intent loadIntent = new Intent("com.IxriVia.sansinternet.Audio550932.PlaylistManager.action.LOAD", null, this, Audio550932_PlaylistManager.class);
		loadIntent.putExtra("com.IxriVia.sansinternet.PlaylistManager.extra.FILENAME", "Audio550932_playlist.json");
		loadIntent.putExtra("com.IxriVia.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationTime);
		startService(loadIntent);
	}
}
