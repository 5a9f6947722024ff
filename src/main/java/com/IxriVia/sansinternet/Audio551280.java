/*
 * An Android activity that lists one bundled audio playlist in a RecyclerView with a play, pause
 * and seek control bar, and drives playback through a bound AudioService by sending it start
 * intents and reading its state. onCreate either builds the playlist straight from string-array
 * resources or asks Audio551280_PlaylistManager to load or expand it; the manager's LOADED and
 * EXPANDED broadcasts then replace the playlist field and sync it into the service. onStart binds
 * the service and registers three local receivers, and onStop undoes all of this and saves an
 * expandable playlist. Shuffle and repeat modes are persisted in shared preferences and mirrored
 * onto both the activity's playlist and the service's. Long-press actions set ringtones behind
 * write-settings and storage permission steps, share, show a metadata dialog, or manage cached
 * downloads.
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

public class Audio551280
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
  private static boolean sEnabled = true;
  /**
   * One checker for every instance; isParentReachable asks it with the "material" key.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  private int toolbarColor;
  private String statusText;
  /**
   * Set in onServiceConnected from the binder and cleared only in onDestroy. Binding completes
   * asynchronously after onStart, so nearly every control checks it for null before use. It can
   * still hold a reference after onStop has unbound, because onStop resets only the flags.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheServiceBound;
  /**
   * Filled by cacheServiceConnection. While it is null, the download, queue and delete actions in
   * onContextItemSelected fall back to intents sent to AudioCacheService, and
   * isCachedFileAvailable reports false.
   */
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the
   * dialog's scroll view, and onPrepareDialog scrolls back to it, so a rotation keeps the reading
   * position; a fresh lookup resets it to 0.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are what dialog 2 displays. They are filled either by fillShoutcastInfo
   * or by the metadata callback in onPrepareDialog, and they survive recreation through the saved
   * bundle. A null or empty one hides its heading, divider and text.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched. A non-null value means the wait dialog 3 is up or about to
   * be prepared; it is saved as GettingTrackInfo, so onCreate restores it after recreation. It is
   * cleared when a result arrives, a lookup fails, or the wait dialog is cancelled.
   */
  AudioItem pendingTrackItem;
  /**
   * The running lookup task, if any. The wait dialog's cancel listener and onDestroy cancel it
   * through this reference.
   */
  InfoTask trackInfoTask;
  /**
   * Compared with a live stream's uri by isNewHtml; when they match, onPrepareDialog skips the
   * Shoutcast lookup and shows the info dialog with an empty result. It is carried across
   * recreation under the LastBad7Html key.
   */
  volatile String lastHtml;
  /**
   * True when the resource arrays describe a playlist that the manager must expand. It decides
   * whether onCreate loads asynchronously, whether onRestart reloads or re-expands, and whether
   * onStop saves the list.
   */
  private boolean playlistExpandable;
  /**
   * Read by onServiceConnected and refreshList. When it is true and no autoPlayTrack is pending,
   * track 0 is played; both readers reset it so it fires once.
   */
  private boolean refreshPending;
  /**
   * Set true when the framework retains state for a configuration change, and reset to false in
   * onPause.
   */
  private boolean configChanging;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The options menu's refresh item, or null when the menu has not been built or has no refresh
   * entry. updateRefreshIcon and stopRefreshAnimation put the progress view on it and take it off.
   */
  private MenuItem refreshItem;
  /**
   * Remembers that the refresh spinner was requested before refreshItem existed.
   * onCreateOptionsMenu applies it once it finds the item, and the flag is saved across
   * recreation.
   */
  private boolean progressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh entry. onCreate sets it from the
   * expandable check, and the saved bundle restores it.
   */
  private boolean needRefresh;
  boolean showingTrackInfo;
  /**
   * The list this screen shows. It may be a different object from the service's playlist; isSameAs
   * decides whether the two count as the same list, and isPlaylistActive and most control paths
   * depend on that answer.
   */
  private Playlist playlist;
  private AudioCacheController pendingLoader;
  /**
   * The view references below are looked up lazily on first use. onStop and playTrack null some of
   * them, so the next use finds the current view again.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 until onCreate reads the theme color through AppLabels.getThemeColor.
   */
  int accentColor = -1;
  /**
   * Both are -1 when no sound request is pending. They carry the menu code (1 ringtone, 2
   * notification, 3 alarm) and the row position across the write-settings screen and the storage
   * permission dialog.
   */
  private int permissionRequestCode = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * 0xdfffffff is white with an alpha of 0xdf. applyThemeColor replaces textColor with the toolbar
   * text color and dimColor with the theme's inactive shade; dimColor marks shuffle and repeat
   * indicators that are switched off.
   */
  private int textColor = 0xdfffffff;
  private int dimColor = 0xdfffffff;
  /**
   * serviceBinding is true from each bindService call until onStop unbinds, and serviceBound only
   * after onServiceConnected. onStart checks both flags, so it binds once per start.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Each switch gates both the context menu entry and its handler in onContextItemSelected, so
   * turning one off hides the entry and makes its selection fall through to false.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;
  private boolean blinkVisible = false;
  /**
   * Created with no looper argument while the activity is constructed, so posted runnables run on
   * the UI thread, where dialogs and views may be touched.
   */
  private final Handler mainHandler = new Handler();
  private int displayRotation = -1;
  /**
   * Row index from the launching intent's AutoPlayTrack extra, -1 for none. It is played when the
   * service connects or when refreshList runs with a bound service, and then reset to -1 so it
   * plays at most once.
   */
  private int autoPlayTrack = -1;
  /**
   * Binding callback for AudioService. On connect it reconciles the service's playlist with ours,
   * redraws the controls and consumes any pending auto-play.
   */
  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
      // The binder is cast to LocalBinder and its service reference is read. audioService can
      // still end up null, and the checks below handle that case.
      Audio551280.this.audioService = (AudioService)((LocalBinder)paramIBinder).service.get();
      Audio551280.this.serviceBound = true;
      Audio551280.this.refreshPlaybackUi();
      // A paused track of this list makes the current time blink again after rebinding.
      if ((Audio551280.this.audioService != null) && (Audio551280.this.isPlaylistActive()) && (Audio551280.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
        Audio551280.this.startBlinking();
      }
      if ((Audio551280.this.playlist != null) && (Audio551280.this.audioService != null))
      {
        Playlist localPlaylist = Audio551280.this.audioService.getPlaylist();
        // A service that already holds a non-empty list keeps it. That list is adopted here only
        // when isSameAs says it is ours, so its current index and player state carry over to this
        // screen. An empty or missing service list receives our playlist instead.
        if ((localPlaylist != null) && (localPlaylist.size() != 0))
        {
          if (Audio551280.this.playlist.isSameAs(localPlaylist))
          {
            // Our field now points at the service's own object, so index changes made by either
            // side are seen by both.
            Audio551280.this.playlist = localPlaylist;
            Audio551280.this.audioService.startIndex = 0;
            Audio551280.this.audioService.setAutoStart(false);
            PlaylistAdapter localAdapter = (PlaylistAdapter)Audio551280.this.recyclerView.getAdapter();
            if (localAdapter != null) {
              localAdapter.setPlaylist(localPlaylist);
            }
          }
        }
        else
        {
          // The service receives our list with startIndex 0 and autoStart off. This same
          // three-step hand-over precedes every playlist handed to the service in this class.
          Audio551280.this.audioService.setPlaylist(Audio551280.this.playlist);
          Audio551280.this.audioService.startIndex = 0;
          Audio551280.this.audioService.setAutoStart(false);
        }
        // A pending auto-play track wins over refreshPending; either way, both are consumed here
        // so they fire only once.
        if (Audio551280.this.autoPlayTrack >= 0)
        {
          Audio551280.this.playTrack(Audio551280.this.autoPlayTrack);
          Audio551280.this.autoPlayTrack = -1;
          Audio551280.this.refreshPending = false;
        }
        else if (Audio551280.this.refreshPending)
        {
          Audio551280.this.playTrack(0);
          Audio551280.this.refreshPending = false;
        }
      }
      // The indicators are drawn from the saved preferences, not from whichever playlist was
      // adopted above.
      Audio551280.this.updateModeIndicators();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName paramComponentName)
    {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      Audio551280.this.serviceBound = false;
    }
  };
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
      // Connects the cache service: it is switched to the shared audio_cache.dat first, and then
      // this screen's Audio551280_cache.dat is merged into it, on every connect.
      Audio551280.this.cacheService = (AudioCacheService)((LocalBinder)paramIBinder).service.get();
      Audio551280.this.cacheServiceBound = true;
      Audio551280.this.cacheService.switchTo("audio_cache.dat");
      Audio551280.this.cacheService.mergeCache("Audio551280_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName paramComponentName)
    {
      Audio551280.this.cacheServiceBound = false;
      Audio551280.this.pendingLoader = null;
    }
  };
  // Blinks the current time while playback is paused
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      // Toggles between VISIBLE and INVISIBLE. INVISIBLE keeps the view's space so the controls
      // don't shift while blinking. blinkVisible starts false, so the first tick
      // hides the time.
      if (Audio551280.this.currentTimeView != null)
      {
        if (Audio551280.this.blinkVisible) {
          Audio551280.this.currentTimeView.setVisibility(View.VISIBLE);
        } else {
          Audio551280.this.currentTimeView.setVisibility(View.INVISIBLE);
        }
        Audio551280.this.blinkVisible = !Audio551280.this.blinkVisible;
      }
    }
  });
  /**
   * Polls the service about once a second while it plays, moving the seek bar and the current-time
   * label. It re-posts itself only while isPlaying is true, so a pause or stop ends the loop;
   * refreshPlaybackUi starts it again.
   */
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio551280.this.audioService != null)
      {
        if (Audio551280.this.seekBar != null)
        {
          int position = Audio551280.this.audioService.getCurrentPosition();
          // getCurrentPosition returns -1 when no position is known; that case shows 0:00.
          if (position != -1)
          {
            Audio551280.this.seekBar.setProgress(position);
            Audio551280.this.setCurrentTime(TimeFormatter.format(position));
          }
          else
          {
            Audio551280.this.seekBar.setProgress(position);
            Audio551280.this.setCurrentTime("0:00");
          }
          if (Audio551280.this.audioService.isPlaying()) {
            Audio551280.this.seekBar.postDelayed(Audio551280.this.progressRunnable, 1000L);
          }
        }
      }
    }
  };
  
  /**
   * Builds the text shared for one item. It takes the title, adds a parenthesised list of
   * whichever of artist, album and year are non-empty, appends the uri when the item is shareable,
   * and wraps the result in listening_to. Without a title it uses the bare uri. When both are
   * missing it returns an empty string, which callers replace with the app label. Example: title
   * "Song", artist "A", album empty, year "1999", shareable with uri u gives listening_to("Song
   * (A, 1999) u").
   */
  private String getShareText(AudioItem paramAudioItem)
  {
    String text = "";
    if (paramAudioItem != null)
    {
      String title = paramAudioItem.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = paramAudioItem.artist;
        String album = paramAudioItem.album;
        String year = paramAudioItem.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // The parentheses are added only when at least one detail exists, so a title alone stays
        // unadorned.
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (!hasAlbum)
          {
            if (hasYear) {
              details = details + year;
            }
          }
          else
          {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        if (paramAudioItem.isShareable()) {
          text = (title.length() > 0 ? title + " " : title) + paramAudioItem.uri;
        } else {
          text = title;
        }
      }
      else
      {
        String uri = paramAudioItem.uri;
        if ((uri != null) && (uri.length() > 0)) {
          text = paramAudioItem.uri;
        }
      }
    }
    // The empty result is returned unwrapped, so callers can test its length and substitute their
    // fallback.
    return text.length() == 0 ? text : getString(R.string.listening_to, text);
  }
  
  /**
   * Second stage of setting a sound, reached once write-settings access is in place. It makes sure
   * WRITE_EXTERNAL_STORAGE is granted, first showing a rationale dialog when the system asks for
   * one, and then starts the work through startSetRingtone. requestCode doubles as the permission
   * request code, so cases 1 to 3 in onRequestPermissionsResult map back to the same sound type.
   */
  private void setSoundWithPermission(int requestCode, int trackIndex)
  {
    // Stored before any asynchronous permission step, because the result callbacks read these
    // fields and not the arguments.
    this.permissionRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    // A denied or cancelled request clears the pending fields in onRequestPermissionsResult.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface paramDialogInterface, int which)
          {
            // The positive button asks for the permission with the stored code as request code. The
            // negative button, any other button and cancelling drop the request.
            switch (which)
            {
            case DialogInterface.BUTTON_NEGATIVE: 
              Audio551280.this.permissionRequestCode = -1;
              Audio551280.this.pendingTrackIndex = -1;
              return;
            case DialogInterface.BUTTON_POSITIVE: 
              ActivityCompat.requestPermissions(Audio551280.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio551280.this.permissionRequestCode);
              return;
            default: 
              Audio551280.this.permissionRequestCode = -1;
              Audio551280.this.pendingTrackIndex = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface paramDialogInterface)
          {
            Audio551280.this.permissionRequestCode = -1;
            Audio551280.this.pendingTrackIndex = -1;
          }
        });
        return;
      }
      // Returns without clearing the pending fields; onRequestPermissionsResult reads
      // pendingTrackIndex and then clears both.
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      return;
    }
    // Menu codes become ringtone types: 1 ringtone, 2 notification, 3 alarm, matching
    // getSoundTypeName.
    switch (requestCode)
    {
    case 1: 
      startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2: 
      startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3: 
      startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
      break;
    default: 
      break;
    }
    // Reached only when the permission was already held, so the request is finished here.
    this.permissionRequestCode = -1;
    this.pendingTrackIndex = -1;
  }
  
  /**
   * Asks Audio551280_PlaylistManager to load the saved Audio551280_playlist.json, passing
   * maxAgeMillis as its MAX_AGE_MILLISECS extra. The answer returns through
   * PlaylistManagerReceiver: PLAYLIST_LOADED adopts the list, and PLAYLIST_NOT_LOADED falls back
   * to expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent localIntent = new Intent("com.IxriVia.sansinternet.Audio551280.PlaylistManager.action.LOAD", null, this, Audio551280_PlaylistManager.class);
    localIntent.putExtra("com.IxriVia.sansinternet.PlaylistManager.extra.FILENAME", "Audio551280_playlist.json");
    localIntent.putExtra("com.IxriVia.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(localIntent);
  }
  
  /**
   * Fills the dialog fields for a live stream. The title gets the station description after a
   * blank line when one exists, and a five-line status block lists the online state, the current
   * and unique listeners, the peak, the maximum and the bitrate. Artist, album and year are set to
   * empty so their sections are hidden; the description comes from the item.
   */
  private void fillShoutcastInfo(AudioItem paramAudioItem, PlaylistResult paramPlaylistResult)
  {
    String shoutcast;
    // The result is compared with PlaylistResult.empty() by reference. A null or that empty object
    // yields a title-only dialog with no status block.
    if ((paramPlaylistResult != null) && (paramPlaylistResult != PlaylistResult.empty()))
    {
      String separator = System.getProperty("line.separator");
      if (paramPlaylistResult.getDescription().length() > 0) {
        this.trackInfoTitle = paramAudioItem.title + separator + separator + paramPlaylistResult.getDescription();
      } else {
        this.trackInfoTitle = paramAudioItem.title;
      }
      shoutcast = getString(paramPlaylistResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
        + getString(R.string.metadata_current_listeners, paramPlaylistResult.currentListeners, paramPlaylistResult.uniqueListeners) + separator
        + getString(R.string.metadata_peak_listeners, paramPlaylistResult.peakListeners) + separator
        + getString(R.string.metadata_max_listeners, paramPlaylistResult.maxListeners) + separator
        + getString(R.string.metadata_bitrate, paramPlaylistResult.bitrate);
    }
    else
    {
      this.trackInfoTitle = paramAudioItem.title;
      shoutcast = "";
    }
    this.trackInfoShoutcast = shoutcast;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = paramAudioItem.description;
  }
  
  /**
   * Receives a live-stream lookup result. It drops the task and pending item right away, so a save
   * in between no longer records a lookup in progress. The UI work is posted through mainHandler,
   * so it runs on the UI thread whichever thread calls this method.
   */
  void showTrackInfo(final AudioItem paramAudioItem, final PlaylistResult paramPlaylistResult)
  {
    this.trackInfoTask = null;
    this.pendingTrackItem = null;
    if (this.mainHandler != null) {
      this.mainHandler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // removeDialog(3), not dismiss, discards the wait dialog, so the next request creates
          // and prepares a fresh one.
          Audio551280.this.removeDialog(3);
          Audio551280.this.fillShoutcastInfo(paramAudioItem, paramPlaylistResult);
          // New content starts at the top instead of at the previous dialog's scroll offset.
          Audio551280.this.trackInfoScrollY = 0;
          Audio551280.this.showingTrackInfo = true;
          Audio551280.this.showDialog(2);
          Audio551280.this.isNewHtml(paramAudioItem.uri);
        }
      });
    }
  }
  
  /**
   * Draws the shuffle indicator. SEQUENTIAL sets the plain shuffle icon in dimColor, SHUFFLE tints
   * the current icon with textColor, and any other value falls back to the dim look.
   */
  private void updateShuffleIndicator(Playlist.PlaylistShuffleMode paramPlaylistShuffleMode)
  {
    ImageButton localImageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (localImageButton != null)
    {
      int color;
      switch (paramPlaylistShuffleMode)
      {
      case SEQUENTIAL: 
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = this.dimColor;
        break;
      case SHUFFLE: 
        color = this.textColor;
        break;
      default: 
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        localImageButton.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      localImageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Applies a shuffle mode to our playlist and to the service's, reshuffling each one when the
   * mode turns on. It then redraws the indicator, stores the mode under PLAYLIST_MODE and shows
   * msg when it is non-empty.
   */
  private void setPlaylistMode(Playlist.PlaylistShuffleMode paramPlaylistShuffleMode, String msg)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = paramPlaylistShuffleMode;
      if (paramPlaylistShuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist localPlaylist;
    if (this.audioService != null) {
      localPlaylist = this.audioService.getPlaylist();
    } else {
      localPlaylist = null;
    }
    if (localPlaylist != null)
    {
      localPlaylist.shuffleMode = paramPlaylistShuffleMode;
      // The service's list is reshuffled only when its order differs from ours, or when we have
      // none. When both fields hold the same object, the shuffle above already changed it,
      // hasSameOrder holds, and it is not shuffled twice.
      if ((paramPlaylistShuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE) && (this.playlist != null ? !localPlaylist.hasSameOrder(this.playlist) : true)) {
        localPlaylist.shuffle();
      }
    }
    updateShuffleIndicator(paramPlaylistShuffleMode);
    
    SharedPreferences localSharedPreferences = getPrefs();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("PLAYLIST_MODE", paramPlaylistShuffleMode.name());
        // commit writes synchronously, so a following getSavedShuffleMode, such as the one in
        // onPrepareOptionsMenu, sees the new mode.
        localEditor.commit();
      }
    }
    if ((msg != null) && (msg.length() > 0)) {
      showToast(msg);
    }
  }
  
  /**
   * Draws the repeat indicator. OFF uses the plain repeat icon in dimColor, ONE_TRACK the
   * repeat-one icon in textColor, and ALL_TRACKS the plain icon in textColor. The colour filter
   * applied at the end replaces any filter set inside a case.
   */
  private void updateRepeatIndicator(Playlist.PlaylistRepeatMode paramPlaylistRepeatMode)
  {
    ImageView localImageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (localImageView != null)
    {
      int color;
      switch (paramPlaylistRepeatMode)
      {
      case OFF: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = this.dimColor;
        break;
      case ONE_TRACK: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = this.textColor;
        break;
      case ALL_TRACKS: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        color = this.textColor;
        break;
      default: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      localImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Pushes the repeat mode to the service and to our playlist, redraws the indicator, persists
   * REPEAT_MODE and toasts msg. The toolbar button passes a message; the options menu passes null,
   * so it changes the mode silently.
   */
  private void setRepeatMode(Playlist.PlaylistRepeatMode paramPlaylistRepeatMode, String msg)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(paramPlaylistRepeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = paramPlaylistRepeatMode;
    }
    updateRepeatIndicator(paramPlaylistRepeatMode);
    
    SharedPreferences localSharedPreferences = getPrefs();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("REPEAT_MODE", paramPlaylistRepeatMode.name());
        localEditor.commit();
      }
    }
    if ((msg != null) && (msg.length() > 0)) {
      showToast(msg);
    }
  }
  
  private void showConfirmDialog(String message, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener)
  {
    // One listener serves both OK and Cancel, which is why callers switch on the button id. Back
    // or an outside tap reaches the cancel listener instead.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, paramOnClickListener).setNegativeButton(android.R.string.cancel, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
  }
  
  /**
   * Exactly one of play and pause is visible. Pause shows only while playing and our list is the
   * service's. GONE lets the other button take its place.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    // Our own playing flag is ignored unless the service holds this list, so another list's
    // playback never shows a pause button here.
    boolean playing = (isPlaying) && (isPlaylistActive());
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      if (playing) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null)
    {
      if (playing)
      {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      this.pauseButton.setVisibility(View.GONE);
    }
  }
  
  /**
   * False when the cache service isn't bound or the uri is null or empty.
   */
  private boolean isCachedFileAvailable(String uri)
  {
    // Checks for the file at the path the cache service gives for this uri, so an entry whose file
    // has been deleted reads as unavailable.
    return (this.cacheService != null) && (uri != null) && (uri.length() > 0) && (new File(this.cacheService.getCachedPath(uri)).exists());
  }
  
  /**
   * True when url differs from lastHtml; a null url never counts as new. onPrepareDialog uses it
   * to choose between a Shoutcast lookup and an empty result for live streams.
   */
  private boolean isNewHtml(String url)
  {
    return (url != null) && (!url.equals(this.lastHtml));
  }
  
  /**
   * First stage of a sound request when canWriteSettings is false. It stores the pending request,
   * explains why in a dialog, and on OK opens the system write-settings screen for this package
   * with request code 50. onActivityResult checks the permission again and continues in
   * setSoundWithPermission; cancelling at any point clears the pending fields.
   */
  private void requestWriteSettings(int requestCode, int trackIndex)
  {
    this.permissionRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface paramDialogInterface, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_NEGATIVE: 
          Audio551280.this.permissionRequestCode = -1;
          Audio551280.this.pendingTrackIndex = -1;
          return;
        case DialogInterface.BUTTON_POSITIVE: 
          Intent localIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          localIntent.setData(Uri.parse("package:com.IxriVia.sansinternet"));
          Audio551280.this.startActivityForResult(localIntent, 50);
          return;
        default: 
          Audio551280.this.permissionRequestCode = -1;
          Audio551280.this.pendingTrackIndex = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface paramDialogInterface)
      {
        Audio551280.this.permissionRequestCode = -1;
        Audio551280.this.pendingTrackIndex = -1;
      }
    });
  }
  
  // Hands the loaded playlist to the service, keeping the service's current track where possible
  private void syncServicePlaylist(Playlist paramPlaylist)
  {
    // Both the service and the new list must exist. Without a bound service the new list is only
    // shown, and the connect callback reconciles it later.
    if ((this.audioService != null) && (paramPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        // When the service list no longer matches ours, it must at least be the same list as the
        // new one; otherwise the method returns without giving the service anything, and its
        // playback is left alone.
        if (!servicePlaylist.matches(this.playlist))
        {
          if (!servicePlaylist.isSameAs(paramPlaylist)) {
            return;
          }
          // The service list's index is trusted only when the item at that index is the service's
          // current item. Otherwise the current item is looked up in the new list, first with
          // indexOf and then by uri, so a rebuilt list whose items are new objects still finds the
          // playing track.
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem localAudioItem = this.audioService.getCurrentItem();
            if (localAudioItem != null)
            {
              index = paramPlaylist.indexOf(localAudioItem);
              if (index == -1) {
                index = paramPlaylist.indexOfUri(localAudioItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          // An index not found in the new list (-1) leaves the new list's own current index
          // unchanged.
          if (paramPlaylist.isValidIndex(index)) {
            paramPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes the service's player state, so its rows can show what is actually
        // playing.
        paramPlaylist.playerState = this.audioService.getState();
      }
      this.audioService.setPlaylist(paramPlaylist);
      this.audioService.startIndex = 0;
    }
  }
  
  /**
   * One Toast is reused, so quick taps replace its text instead of queueing several.
   */
  private void showToast(String msg)
  {
    if ((msg != null) && (msg.length() > 0))
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(msg);
        this.toast.show();
      }
    }
  }
  
  /**
   * Color.WHITE means use the toolbar theme's primary text color. If the theme attribute is missing,
   * textColor keeps its previous value.
   */
  private void applyThemeColor(int swatchColor)
  {
    int themeId;
    if (swatchColor == Color.WHITE)
    {
      themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
        swatchColor = ThemeUtils.getToolbarColor(ThemeUtils.resolveTheme(this, themeId));
        this.textColor = swatchColor;
      }
    }
    else
    {
      this.textColor = swatchColor;
    }
    // dimColor starts as textColor and is replaced by the toolbar theme's inactive colour when
    // that theme attribute exists.
    this.dimColor = this.textColor;
    themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      this.dimColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeId), this.textColor);
    }
    // Play, pause, title, time, prev and next get the full colour; the shuffle and repeat
    // indicators get dimColor here, and updateShuffleIndicator and updateRepeatIndicator recolour
    // them when they run.
    ImageView localImageView = (ImageView)findViewById(R.id.play);
    if (localImageView != null) {
      localImageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }
    localImageView = (ImageView)findViewById(R.id.pause);
    if (localImageView != null) {
      localImageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }
    TextView localTextView = (TextView)findViewById(R.id.track_title);
    if (localTextView != null) {
      localTextView.setTextColor(this.textColor);
    }
    localTextView = (TextView)findViewById(R.id.time_current);
    if (localTextView != null) {
      localTextView.setTextColor(this.textColor);
    }
    localImageView = (ImageView)findViewById(R.id.prev);
    if (localImageView != null) {
      localImageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }
    localImageView = (ImageView)findViewById(R.id.next);
    if (localImageView != null) {
      localImageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }
    localImageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (localImageView != null) {
      localImageView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
    }
    localImageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (localImageView != null) {
      localImageView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
    }
    localTextView = (TextView)findViewById(R.id.time_total);
    if (localTextView != null) {
      localTextView.setTextColor(this.textColor);
    }
  }
  
  /**
   * Checks, in order, that external storage is mounted, that a playlist and a valid item exist,
   * that the item isn't a live stream, and that the device has telephony when a ringtone is
   * requested. Each failure shows a long toast and returns. Otherwise the item, the playlist
   * folder and the type go to SetRingtoneService, whose outcome is broadcast as RINGTONE_SET or
   * ERROR.
   */
  private void startSetRingtone(int trackIndex, int ringtoneType)
  {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      if (this.playlist != null)
      {
        AudioItem localAudioItem;
        // An index outside the playlist gives a null item, which ends in the
        // error_could_not_get_selected_item toast below.
        if (this.playlist.isValidIndex(trackIndex)) {
          localAudioItem = this.playlist.getItem(trackIndex);
        } else {
          localAudioItem = null;
        }
        if (localAudioItem != null)
        {
          if (localAudioItem.source.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent localIntent = new Intent(this, SetRingtoneService.class);
          localIntent.putExtra("com.IxriVia.sansinternet.SetRingtoneService.AUDIO_ITEM", localAudioItem);
          localIntent.putExtra("com.IxriVia.sansinternet.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          // type is a RingtoneManager type and must be one getSoundTypeName accepts, or the error
          // toasts above would throw.
          localIntent.putExtra("com.IxriVia.sansinternet.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(localIntent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
  }
  
  private void setTotalTime(String text)
  {
    if (this.totalTimeView == null) {
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(text);
    }
  }
  
  /**
   * Selects a row and asks the service to play it: it sets our current index, hands our playlist
   * to the service and sends the play action with TRACK_INDEX. Nothing is sent when the adapter
   * has no item at that position or no service reference exists; only our index moves then.
   */
  private void playTrack(int trackIndex)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter localAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    if (((localAdapter != null ? localAdapter.getItem(trackIndex) : null) != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startIndex = 0;
      this.audioService.setAutoStart(false);
      Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      localIntent.putExtra("com.IxriVia.sansinternet.extra.TRACK_INDEX", trackIndex);
      startService(localIntent);
      // The title view is looked up again on the next setTrackTitle call.
      this.titleView = null;
      // audioService can outlive the binding, because onStop clears serviceBound but not the
      // reference. So the method binds again with the same play intent, and onServiceConnected
      // redraws; a bound service redraws immediately.
      if (!this.serviceBound)
      {
        this.serviceBinding = true;
        bindService(localIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlaybackUi();
    }
  }
  
  private void setCurrentTime(String text)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(text);
    }
  }
  
  private static String getEventKey()
  {
    return "Audio".toLowerCase() + "_event";
  }
  
  /**
   * Accepts only the ringtone, notification and alarm types; any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int ringtoneType)
  {
    int resourceId;
    if (ringtoneType != RingtoneManager.TYPE_ALARM)
    {
      switch (ringtoneType)
      {
      case RingtoneManager.TYPE_RINGTONE: 
        resourceId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION: 
        resourceId = R.string.notification_sound;
        break;
      default: 
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    }
    else
    {
      resourceId = R.string.alarm_sound;
    }
    return getString(resourceId);
  }
  
  /**
   * statusText is updated even when the view can't be found. refreshPlaybackUi and the receivers
   * compare it with no_track, and it is saved in the bundle.
   */
  private void setTrackTitle(String text)
  {
    this.statusText = text;
    if (this.titleView == null) {
      this.titleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.titleView != null) {
      this.titleView.setText(text);
    }
  }
  
  /**
   * Rebuilds the playlist from the string-array resources. It registers a template with the saved
   * modes as the manager's current playlist, then asks the manager service to expand it and save
   * the result to Audio551280_playlist.json. PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING,
   * stops the refresh spinner started here.
   */
  private void expandPlaylist()
  {
    Intent localIntent = new Intent("com.IxriVia.sansinternet.Audio551280.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio551280_PlaylistManager.class);
    Playlist.PlaylistExpander localExpander = new Playlist.PlaylistExpander(this);
    localExpander.path = "Audio551280/playlist_993293_503402_551280";
    localExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
    localExpander.shuffleMode = getSavedShuffleMode();
    localExpander.repeatMode = getSavedRepeatMode();
    localExpander.playlistId = getClass().getName();
    Audio551280_PlaylistManager.setCurrentPlaylist(localExpander.build());
    localIntent.putExtra("com.IxriVia.sansinternet.PlaylistManager.extra.FILES_RES_ID", R.array.Audio551280_track_files);
    localIntent.putExtra("com.IxriVia.sansinternet.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio551280_track_titles);
    localIntent.putExtra("com.IxriVia.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio551280_track_descriptions);
    localIntent.putExtra("com.IxriVia.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio551280_track_types);
    localIntent.putExtra("com.IxriVia.sansinternet.PlaylistManager.extra.FILENAME", "Audio551280_playlist.json");
    localIntent.putExtra("com.IxriVia.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(localIntent);
    updateRefreshIcon();
  }
  
  /**
   * Puts our playlist into the RecyclerView, creating the adapter on first use, scrolls to the
   * saved row, and then starts any pending playback.
   */
  private void refreshList()
  {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio551280));
    }
    else
    {
      PlaylistAdapter localAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (localAdapter != null) {
        localAdapter.setPlaylist(this.playlist);
      }
    }
    // Scroll position lives in the activity's own getPreferences file, separate from the named
    // file that getPrefs uses for the modes.
    SharedPreferences localSharedPreferences = getPreferences(Context.MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      int listIndex = localSharedPreferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }
    if ((this.playlist != null) && (this.audioService != null))
    {
      if (this.autoPlayTrack >= 0)
      {
        boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
        // A pending track plays only when the service is stopped, or paused on another list. A
        // paused track of this same list is therefore not restarted, and a playing one is never
        // interrupted.
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!isCurrent))) {
          playTrack(this.autoPlayTrack);
        }
        // The auto-play request is consumed even when playback was not started.
        this.autoPlayTrack = -1;
      }
      else
      {
        if (!this.refreshPending) {
          return;
        }
        boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!isCurrent))) {
          playTrack(0);
        }
      }
      this.refreshPending = false;
    }
  }
  
  /**
   * One named preferences file holds the shuffle and repeat modes.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.IxriVia.sansinternet.AudioActivity", Context.MODE_PRIVATE);
  }
  
  private Playlist.PlaylistRepeatMode getSavedRepeatMode()
  {
    Playlist.PlaylistRepeatMode localPlaylistRepeatMode = null;
    SharedPreferences localSharedPreferences = getPrefs();
    if (localSharedPreferences != null) {
      // valueOf never yields null here: an absent key uses OFF's name, and an unknown stored name
      // throws IllegalArgumentException. The fallbacks to the playlist's and the service's modes
      // therefore run only when getPrefs returns null.
      localPlaylistRepeatMode = Playlist.PlaylistRepeatMode.valueOf(localSharedPreferences.getString("REPEAT_MODE", Playlist.PlaylistRepeatMode.OFF.name()));
    }
    if (localPlaylistRepeatMode == null)
    {
      if (this.playlist != null) {
        return this.playlist.repeatMode;
      }
      if (this.audioService != null) {
        return this.audioService.getRepeatMode();
      }
      localPlaylistRepeatMode = Playlist.PlaylistRepeatMode.OFF;
    }
    return localPlaylistRepeatMode;
  }
  
  private Playlist.PlaylistShuffleMode getSavedShuffleMode()
  {
    Playlist.PlaylistShuffleMode localPlaylistShuffleMode = null;
    SharedPreferences localSharedPreferences = getPrefs();
    if (localSharedPreferences != null) {
      // Same rule as getSavedRepeatMode: an absent key gives SEQUENTIAL, so the playlist and
      // service fallbacks apply only without a preferences object.
      localPlaylistShuffleMode = Playlist.PlaylistShuffleMode.valueOf(localSharedPreferences.getString("PLAYLIST_MODE", Playlist.PlaylistShuffleMode.SEQUENTIAL.name()));
    }
    if (localPlaylistShuffleMode == null)
    {
      if (this.playlist != null) {
        return this.playlist.shuffleMode;
      }
      if (this.audioService != null) {
        return this.audioService.getShuffleMode();
      }
      localPlaylistShuffleMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
    }
    return localPlaylistShuffleMode;
  }
  
  /**
   * Stores the first fully visible row, or 0 when none is, together with the playlist's player
   * state and current index, in the activity's preferences; refreshList scrolls back to listIndex.
   * It is called from onPause and before a manual refresh.
   */
  private void saveListState()
  {
    if (this.layoutManager != null)
    {
      int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == RecyclerView.NO_POSITION) {
        firstVisible = 0;
      }
      SharedPreferences localSharedPreferences = getPreferences(Context.MODE_PRIVATE);
      if (localSharedPreferences != null)
      {
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        if (localEditor != null)
        {
          localEditor.putInt("listIndex", firstVisible);
          if (this.playlist != null)
          {
            localEditor.putString("playerState", this.playlist.playerState.name());
            localEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          localEditor.commit();
        }
      }
    }
  }
  
  /**
   * True only when a service exists and holds the same list as this screen. The receivers and
   * controls use it, so playback of another list doesn't drive this UI.
   */
  private boolean isPlaylistActive()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }
  
  private boolean canWriteSettings()
  {
    // Settings.System.canWrite exists from API 23 (M); on earlier versions this returns true and
    // the flow goes straight to the storage permission step.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  
  /**
   * Any phone type other than PHONE_TYPE_NONE counts, and so does a missing TelephonyManager.
   * Ringtone entries are offered only then.
   */
  private boolean hasTelephony()
  {
    TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  
  /**
   * Shows the progress action view on the refresh item when the menu exists. Otherwise it sets
   * progressWhenReady, so onCreateOptionsMenu shows the spinner as soon as it finds the item.
   */
  private void updateRefreshIcon()
  {
    boolean pending;
    if (this.refreshItem != null)
    {
      MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
      pending = false;
    }
    else
    {
      pending = true;
    }
    this.progressWhenReady = pending;
  }
  
  private void resetSeekBar()
  {
    if (this.seekBar == null) {
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }
  
  /**
   * A null action view brings back the item's normal icon; clearing progressWhenReady keeps a
   * later menu rebuild from showing the spinner again.
   */
  private void stopRefreshAnimation()
  {
    if (this.refreshItem != null) {
      MenuItemCompat.setActionView(this.refreshItem, (View) null);
    }
    this.progressWhenReady = false;
  }
  
  /**
   * Redraws the control bar from the service. When the service holds this list, the seek bar is
   * enabled, its maximum set to the duration, progress and labels filled, the one-second loop
   * started while playing, and a seek listener installed. Otherwise every control returns to the
   * idle no_track state. The seek bar is looked up every time because onStop nulls it.
   */
  private void refreshPlaybackUi()
  {
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
    {
      if ((this.audioService != null) && (isPlaylistActive()))
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          // The service's now-playing text replaces the title only when none is set or it still
          // reads no_track, so a message such as an error from the ERROR broadcast stays visible.
          if ((this.titleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle(this.audioService.getNowPlayingText());
          }
          int position = this.audioService.getCurrentPosition();
          String positionText;
          if (position != -1)
          {
            this.seekBar.setProgress(position);
            positionText = TimeFormatter.format(position);
          }
          else
          {
            this.seekBar.setProgress(0);
            positionText = "0:00";
          }
          setCurrentTime(positionText);
          int duration = this.audioService.getDuration();
          // A duration of -1 is shown as 0:00 rather than being formatted.
          setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressRunnable, 1000L);
          }
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            // Only user drags are acted on, so the progress set by the loop and the receivers
            // isn't echoed back to the service as a seek.
            if ((fromUser) && (Audio551280.this.audioService != null))
            {
              // The service seeks only when it holds this list, but the label follows the thumb
              // either way.
              if (Audio551280.this.isPlaylistActive()) {
                Audio551280.this.audioService.seekTo(progress);
              }
              Audio551280.this.setCurrentTime(TimeFormatter.format(progress));
            }
          }
          
          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}
          
          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayPauseButtons(this.audioService.isPlaying());
        return;
      }
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlinking();
      // The rows are redrawn so they reflect the idle state.
      RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
      if (localAdapter != null) {
        localAdapter.notifyDataSetChanged();
      }
    }
  }
  
  /**
   * Publishes our playlist as the manager's current one before starting SAVE, because the intent
   * carries only the filename. The manager answers with PLAYLIST_SAVED or ERROR.
   */
  private void savePlaylist()
  {
    Intent localIntent = new Intent("com.IxriVia.sansinternet.Audio551280.PlaylistManager.action.SAVE", null, this, Audio551280_PlaylistManager.class);
    localIntent.putExtra("com.IxriVia.sansinternet.PlaylistManager.extra.FILENAME", "Audio551280_playlist.json");
    Audio551280_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(localIntent);
  }
  
  private void startBlinking()
  {
    if (this.blinker != null) {
      this.blinker.start();
    }
  }
  
  private void stopBlinking()
  {
    if ((this.blinker != null) && (this.currentTimeView != null))
    {
      this.blinker.stop();
      // VISIBLE is restored after stopping, since the blinker may have left the time hidden.
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * The indicators follow the persisted modes, the same source that onPrepareOptionsMenu and the
   * toolbar toggles read.
   */
  private void updateModeIndicators()
  {
    updateShuffleIndicator(getSavedShuffleMode());
    updateRepeatIndicator(getSavedRepeatMode());
  }
  
  @Override
  public final void onItemClick(int position)
  {
    // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventKey();
    getActivityTitleForAnalytics();
  }
  
  /**
   * Builds the long-press menu for a row. Each entry's group id encodes the action (6 info, 1
   * ringtone, 2 notification, 3 alarm, 4 share), and its item id carries the row position, which
   * onContextItemSelected reads back.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(position)))
    {
      AudioItem localAudioItem = this.playlist.getItem(position);
      if (localAudioItem != null)
      {
        menu.setHeaderTitle(localAudioItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        // Without an item there is no info entry, only the generic header.
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs telephony, matching the check in startSetRingtone.
      if ((this.ringtoneMenuEnabled) && (hasTelephony())) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationMenuEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmMenuEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareMenuEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio551280_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request code 50 comes from the write-settings screen opened by requestWriteSettings. If the
    // permission now holds and a request is still pending, the flow continues with the storage
    // permission step; otherwise the pending request is dropped.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.permissionRequestCode != -1) && (this.pendingTrackIndex != -1)) {
          setSoundWithPermission(this.permissionRequestCode, this.pendingTrackIndex);
        }
      }
      else
      {
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * Dispatches the control-bar buttons. Play, pause and stop are start intents sent to the
   * service. Prev and next go to the service only when it holds our list; otherwise they move our
   * own playlist's selection and redraw the rows. Shuffle toggles between its two modes, and
   * repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
   */
  @Override
  public void onClick(View v)
  {
    if (v != null)
    {
      int id = v.getId();
      if (id == R.id.play)
      {
        if (this.audioService != null)
        {
          // Our playlist is handed over before the play intent, so play resumes this list at its
          // current index, or at index 0 without a playlist.
          this.audioService.setPlaylist(this.playlist);
          this.audioService.startIndex = 0;
          Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          localIntent.putExtra("com.IxriVia.sansinternet.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          localIntent.putExtra("com.IxriVia.sansinternet.extra.PLAYER_TYPE", 0);
          startService(localIntent);
          getEventKey();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
      }
      else if (id == R.id.stop)
      {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
      }
      else if (id == R.id.prev)
      {
        // Without a service list the skip only changes which row is current; nothing starts
        // playing.
        if (isPlaylistActive())
        {
          startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
          return;
        }
        if (this.playlist != null)
        {
          this.playlist.previous();
          RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
          if (localAdapter != null) {
            localAdapter.notifyDataSetChanged();
          }
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.next)
      {
        if (isPlaylistActive())
        {
          startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
          return;
        }
        if (this.playlist != null)
        {
          this.playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
          if (localAdapter != null) {
            localAdapter.notifyDataSetChanged();
          }
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.indicator_shuffle)
      {
        // The saved mode, not the playlist field, decides the toggle, so the toggle agrees with
        // the indicator drawn from the same preferences.
        if (getSavedShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL)
        {
          setPlaylistMode(Playlist.PlaylistShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          return;
        }
        setPlaylistMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat)
      {
        switch (getSavedRepeatMode())
        {
        case OFF: 
          setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK: 
          setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          return;
        case ALL_TRACKS: 
          setRepeatMode(Playlist.PlaylistRepeatMode.OFF, getString(R.string.repeat_is_off));
          return;
        default: 
          return;
        }
      }
    }
  }
  
  /**
   * Handles the row menu built in onCreateItemContextMenu, plus groups 11 to 19, which act on the
   * cache and on playback of the row whose position is the item id. Sound groups 1 to 3 go to
   * requestWriteSettings when canWriteSettings is false, and straight to setSoundWithPermission
   * otherwise. Group 4 shares, and group 6 opens the wait dialog whose preparation starts the
   * metadata lookup.
   */
  @Override
  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    int itemId = paramMenuItem.getItemId();
    // An item id of -1 carries no row position, so the selection goes to super.
    if (itemId != -1)
    {
      int groupId = paramMenuItem.getGroupId();
      if (groupId != 6)
      {
        switch (groupId)
        {
        case 1: 
          if (this.ringtoneMenuEnabled)
          {
            if (canWriteSettings())
            {
              setSoundWithPermission(1, itemId);
              return true;
            }
            requestWriteSettings(1, itemId);
            return true;
          }
          break;
        case 2: 
          if (this.notificationMenuEnabled)
          {
            if (canWriteSettings())
            {
              setSoundWithPermission(2, itemId);
              return true;
            }
            requestWriteSettings(2, itemId);
            return true;
          }
          break;
        case 3: 
          if (this.alarmMenuEnabled)
          {
            if (canWriteSettings())
            {
              setSoundWithPermission(3, itemId);
              return true;
            }
            requestWriteSettings(3, itemId);
            return true;
          }
          break;
        case 4: 
          if (this.shareMenuEnabled)
          {
            Intent shareIntent = null;
            if (this.playlist != null)
            {
              AudioItem localAudioItem = this.playlist.getItem(itemId);
              if (localAudioItem != null)
              {
                String shareText = getShareText(localAudioItem);
                // When getShareText finds nothing, the app label from AppLabels takes its place
                // inside listening_to.
                String text = shareText.length() == 0 ? getString(R.string.listening_to, AppLabels.getLabel(this, this.accentColor)) : shareText;
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
              }
              else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null)
            {
              startActivity(shareIntent);
              return true;
            }
          }
          break;
        default: 
          switch (groupId)
          {
          // Group 11 downloads a cacheable, non-live track and plays it when done. The play
          // PendingIntent carries the row index, the playlist id, the manager's action prefix, the
          // title when present, and a second PendingIntent that loads the saved playlist file.
          case 11: 
            if (this.playlist != null)
            {
              AudioItem localAudioItem = this.playlist.getItem(itemId);
              if ((localAudioItem != null) && (localAudioItem.isCacheable()) && (!localAudioItem.source.isLiveStream()))
              {
                int requestCode = IdGenerator.next();
                Playlist localPlaylist = this.playlist;
                String title = localAudioItem.title;
                Intent playIntent = new Intent("com.IxriVia.sansinternet.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.IxriVia.sansinternet.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.IxriVia.sansinternet.extra.PLAYER_TYPE", 0);
                if (localPlaylist != null) {
                  playIntent.putExtra("com.IxriVia.sansinternet.extra.PLAYLIST_ID", localPlaylist.id);
                }
                playIntent.putExtra("com.IxriVia.sansinternet.extra.PLAYLIST_MANAGER_PREFIX", Audio551280_PlaylistManager.getActionPrefix());
                if ((title != null) && (!title.isEmpty())) {
                  playIntent.putExtra("com.IxriVia.sansinternet.extra.TITLE", title);
                }
                Intent loadIntent = Audio551280_PlaylistManager.createLoadIntent(this, "Audio551280_playlist.json");
                // Each PendingIntent gets a fresh request code from IdGenerator.next().
                // PendingIntents that differ only in extras are otherwise treated as the same one,
                // and the track index or playlist id of an earlier request would win.
                playIntent.putExtra("com.IxriVia.sansinternet.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent localPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (localPendingIntent != null)
                {
                  // A bound cache service downloads directly with the play intent attached.
                  // Otherwise a DOWNLOAD intent with AUTOPLAY set asks AudioCacheService to do the
                  // same.
                  if (this.cacheService != null)
                  {
                    this.cacheService.download(localAudioItem.uri, false, true, localPendingIntent);
                  }
                  else
                  {
                    Intent downloadIntent = new Intent("com.IxriVia.sansinternet.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.IxriVia.sansinternet.extra.FROM_URI", localAudioItem.uri);
                    downloadIntent.putExtra("com.IxriVia.sansinternet.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.IxriVia.sansinternet.extra.AUTOPLAY_INTENT", localPendingIntent);
                    startService(downloadIntent);
                  }
                  getEventKey();
                  getActivityTitleForAnalytics();
                  return true;
                }
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
              }
            }
            break;
          // Group 12 queues the same kind of download without autoplay, through the bound service
          // or a DOWNLOAD intent with AUTOPLAY false.
          case 12: 
            if (this.playlist != null)
            {
              AudioItem localAudioItem = this.playlist.getItem(itemId);
              if ((localAudioItem != null) && (localAudioItem.isCacheable()) && (!localAudioItem.source.isLiveStream()))
              {
                if (this.cacheService != null)
                {
                  this.cacheService.queueDownload(localAudioItem.uri);
                  return true;
                }
                Intent downloadIntent = new Intent("com.IxriVia.sansinternet.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.IxriVia.sansinternet.extra.FROM_URI", localAudioItem.uri);
                downloadIntent.putExtra("com.IxriVia.sansinternet.extra.AUTOPLAY", false);
                startService(downloadIntent);
                return true;
              }
            }
            break;
          case 13: 
            // Group 13 cancels a download, and only through a bound cache service.
            if ((this.playlist != null) && (this.cacheService != null))
            {
              AudioItem localAudioItem = this.playlist.getItem(itemId);
              if (localAudioItem != null)
              {
                this.cacheService.cancelDownload(localAudioItem.uri);
                return true;
              }
            }
            break;
          case 14: 
          case 15: 
            playTrack(itemId);
            getEventKey();
            getActivityTitleForAnalytics();
            return true;
          // Groups 16 and 17 pause or stop, and only when the row is the current track of the list
          // the service holds; any other row falls through.
          case 16: 
            if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
            {
              this.audioService.startIndex = 0;
              this.audioService.setAutoStart(false);
              startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
              return true;
            }
            break;
          case 17: 
            if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
            {
              this.audioService.startIndex = 0;
              this.audioService.setAutoStart(false);
              startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
              return true;
            }
            break;
          // Group 18 rewinds. The current service track seeks to 0 and its stored cache progress
          // is reset. Any other row only has its stored progress reset, which needs a bound cache
          // service. The rows are redrawn when anything changed.
          case 18: 
            if ((this.audioService != null) && (this.playlist != null))
            {
              boolean changed = false;
              if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
              {
                this.audioService.startIndex = 0;
                this.audioService.setAutoStart(false);
                this.audioService.seekTo(0);
                if (this.cacheService != null) {
                  this.cacheService.setProgress(this.playlist.getUrl(itemId), 0);
                }
                changed = true;
              }
              else if (this.cacheService != null)
              {
                this.cacheService.setProgress(this.playlist.getUrl(itemId), 0);
                changed = true;
              }
              if (changed)
              {
                RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
                if (localAdapter != null)
                {
                  localAdapter.notifyDataSetChanged();
                  return true;
                }
              }
            }
            break;
          // Group 19 deletes the cached copy, directly or with a DELETE intent when the cache
          // service isn't bound.
          case 19: 
            if (this.playlist != null)
            {
              AudioItem localAudioItem = this.playlist.getItem(itemId);
              if (localAudioItem != null)
              {
                if (this.cacheService != null)
                {
                  this.cacheService.deleteCached(localAudioItem.uri);
                  return true;
                }
                Intent deleteIntent = new Intent("com.IxriVia.sansinternet.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.IxriVia.sansinternet.extra.FROM_URI", localAudioItem.uri);
                startService(deleteIntent);
                return true;
              }
            }
            break;
          default: 
            return super.onContextItemSelected(paramMenuItem);
          }
          break;
        }
      }
      else if (this.playlist != null)
      {
        AudioItem localAudioItem = this.playlist.getItem(itemId);
        if (localAudioItem != null)
        {
          localAudioItem.source.isLiveStream();
          // The item must be stored before showDialog, because onPrepareDialog for id 3 reads
          // pendingTrackItem to start the lookup.
          this.pendingTrackItem = localAudioItem;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(paramMenuItem);
  }
  
  /**
   * Sets up the screen. It inflates the control bar into its ViewStub, wires the buttons to
   * onClick, creates the list, restores dialog and status state from the bundle, and then obtains
   * a playlist. With the manager idle, a non-expandable list is built synchronously from the
   * resource arrays and shown, while an expandable one is loaded through the manager. With the
   * manager already busy, the result arrives later through PlaylistManagerReceiver, which onStart
   * registers.
   */
  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    
    this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    
    setToolbarTitle(R.string.Audio551280_activity_title);
    
    ViewStub localViewStub = (ViewStub)findViewById(R.id.music_controls);
    if (localViewStub != null)
    {
      localViewStub.setLayoutResource(R.layout.music_controls);
      // View.NO_ID leaves the inflated layout's own root id in place.
      localViewStub.setInflatedId(View.NO_ID);
      // A failed inflation hides the stub instead of leaving an empty control area.
      if (localViewStub.inflate() == null) {
        localViewStub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    ImageButton localImageButton = (ImageButton)findViewById(R.id.prev);
    if (localImageButton != null) {
      localImageButton.setOnClickListener(this);
    }
    localImageButton = (ImageButton)findViewById(R.id.next);
    if (localImageButton != null) {
      localImageButton.setOnClickListener(this);
    }
    localImageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (localImageButton != null) {
      localImageButton.setOnClickListener(this);
    }
    localImageButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (localImageButton != null) {
      localImageButton.setOnClickListener(this);
    }
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.accentColor == -1) {
      this.accentColor = AppLabels.getThemeColor(this);
    }
    boolean restoringTrackInfo;
    if (paramBundle != null)
    {
      // restoringTrackInfo ends true when the info dialog was showing or a lookup was pending at
      // the time of the save.
      restoringTrackInfo = paramBundle.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoringTrackInfo;
      // Lookup and dialog state are restored first, so the playlist decision below knows whether
      // track info was on screen.
      this.lastHtml = paramBundle.getString("LastBad7Html");
      this.pendingTrackItem = paramBundle.getParcelable("GettingTrackInfo");
      if (this.pendingTrackItem != null) {
        restoringTrackInfo = true;
      }
      this.trackInfoTitle = paramBundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = paramBundle.getString("TrackInfoArtist");
      this.trackInfoYear = paramBundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = paramBundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
      this.statusText = paramBundle.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.progressWhenReady = paramBundle.getBoolean("StartProgressWhenActionReady");
      this.needRefresh = paramBundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    Intent localIntent = getIntent();
    // The auto-play extra is read only on first creation, so a recreation after rotation doesn't
    // play the track again.
    if (localIntent != null && paramBundle == null)
    {
      this.autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
      localIntent.getBooleanExtra("fromNotification", false);
    }
    this.refreshPending = false;
    if (!Audio551280_PlaylistManager.isLoading(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio551280_track_types, R.array.Audio551280_track_files);
      if (this.playlistExpandable)
      {
        this.needRefresh = true;
        // The age passed is 86,400,000 ms, one day, normally, and 0 when the track info dialog is
        // showing or being restored.
        loadPlaylist((!this.showingTrackInfo) && (!restoringTrackInfo) ? 86400000L : 0L);
      }
      else
      {
        Playlist.PlaylistExpander localExpander = new Playlist.PlaylistExpander(this);
        localExpander.path = "Audio551280/playlist_993293_503402_551280";
        Playlist.PlaylistExpander loadedExpander = localExpander.fromResources(this, R.array.Audio551280_track_files, R.array.Audio551280_track_titles, R.array.Audio551280_track_descriptions, R.array.Audio551280_track_types);
        loadedExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        loadedExpander.shuffleMode = getSavedShuffleMode();
        loadedExpander.repeatMode = getSavedRepeatMode();
        loadedExpander.playlistId = getClass().getName();
        this.playlist = loadedExpander.build();
        refreshList();
      }
    }
    else
    {
      // When the manager is already busy on a fresh start, the flags are still set, so the menu
      // gets its refresh entry, and a running expansion shows the spinner.
      if (paramBundle == null)
      {
        boolean expandable = Playlist.isExpandable(this, R.array.Audio551280_track_types, R.array.Audio551280_track_files);
        this.playlistExpandable = expandable;
        this.needRefresh = expandable;
      }
      if (Audio551280_PlaylistManager.isExpanding(this)) {
        updateRefreshIcon();
      }
    }
    // The volume keys control playback volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    
    Display localDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (localDisplay != null) {
      this.displayRotation = localDisplay.getRotation();
    }
    // Color.WHITE selects the toolbar theme's text colour until onToolbarSwatchReady supplies a
    // swatch.
    applyThemeColor(Color.WHITE);
  }
  
  /**
   * Dialog 2 is the track info sheet; its view is kept in trackInfoView, so onPrepareDialog and
   * onSaveInstanceState can reach it. Dialog 3 is the indeterminate wait while a lookup runs;
   * cancelling it cancels the task and removes the dialog, so the next one is rebuilt.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    case 2: 
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          // Both OK and cancel clear the flag, so a later recreation doesn't reopen the dialog.
          Audio551280.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          Audio551280.this.showingTrackInfo = false;
        }
      }).create();
    case 3: 
      ProgressDialog localProgressDialog = new ProgressDialog(this);
      localProgressDialog.setMessage(getString(R.string.getting_track_info));
      localProgressDialog.setIndeterminate(true);
      localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          if (Audio551280.this.trackInfoTask != null)
          {
            Audio551280.this.trackInfoTask.cancel(true);
            Audio551280.this.trackInfoTask = null;
            Audio551280.this.pendingTrackItem = null;
            Audio551280.this.removeDialog(3);
          }
        }
      });
      return localProgressDialog;
    default: 
      return super.onCreateDialog(id);
    }
  }
  
  /**
   * Share is forced onto the toolbar when enabled. Refresh is kept only when needRefresh is true,
   * and a spinner requested before the menu existed is applied now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.audio_list_options_menu, paramMenu);
    if (this.shareActionEnabled)
    {
      MenuItem localMenuItem = paramMenu.findItem(R.id.share);
      if (localMenuItem != null)
      {
        localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else
    {
      paramMenu.removeItem(R.id.share);
    }
    if (this.needRefresh)
    {
      this.refreshItem = paramMenu.findItem(R.id.refresh);
      if (this.progressWhenReady) {
        updateRefreshIcon();
      }
    }
    else
    {
      this.refreshItem = null;
      paramMenu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(localMenuInflater, paramMenu, false);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    
    AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  /**
   * Cancels any lookup so its callback no longer targets this activity, drops the service
   * reference, and stops the blink timer.
   */
  @Override
  protected void onDestroy()
  {
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.pendingTrackItem = null;
    this.audioService = null;
    this.blinker.stop();
    super.onDestroy();
  }
  
  /**
   * Handles the options menu. Share prefers the service's now-playing text plus the current item's
   * uri when that item is shareable; otherwise it uses getShareText for our playlist's current
   * item; with nothing found, it uses listening_to with the app label. The shuffle entries change
   * the mode but report unhandled, so super also receives them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    boolean handled;
    switch (paramMenuItem.getItemId())
    {
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh: 
      // The scroll position is saved before the list is rebuilt, so refreshList can restore it
      // afterwards.
      saveListState();
      expandPlaylist();
      getEventKey();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.PlaylistRepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share: 
      String shareText = "";
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String nowPlaying = this.audioService.getNowPlayingText();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
          shareText = getString(R.string.listening_to, nowPlaying);
        }
        AudioItem localAudioItem = this.audioService.getCurrentItem();
        if ((localAudioItem != null) && (localAudioItem.isShareable()))
        {
          if (shareText.length() > 0) {
            shareText = shareText + " ";
          }
          shareText = shareText + localAudioItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        shareText = getShareText(this.playlist.getCurrentItem());
      }
      String text = shareText.length() == 0 ? getString(R.string.listening_to, AppLabels.getLabel(this, this.accentColor)) : shareText;
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, text);
      startActivity(shareIntent);
      handled = true;
      break;
    case R.id.shuffle_mode_off: 
      setPlaylistMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on: 
      setPlaylistMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop: 
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      handled = true;
      break;
    default: 
      handled = false;
      break;
    }
    if (!handled) {
      return super.onOptionsItemSelected(paramMenuItem);
    }
    return true;
  }
  
  @Override
  protected void onPause()
  {
    // Saves the scroll position on every pause, so refreshList can return to the same row.
    super.onPause();
    saveListState();
    this.configChanging = false;
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      // Each optional section (heading, divider, text) is shown only when its value is non-empty.
      // GONE removes empty sections from the layout entirely.
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The scroll is posted because the new text hasn't been laid out yet, and scrolling
            // earlier would be limited by the old content height.
            final ScrollView localScrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (localScrollView != null) {
              localScrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  localScrollView.scrollTo(0, Audio551280.this.trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3)
    {
      final AudioItem localAudioItem = this.pendingTrackItem;
      if (localAudioItem != null)
      {
        if (localAudioItem.source.isLiveStream())
        {
          if (isNewHtml(localAudioItem.uri))
          {
            this.pendingTrackItem = localAudioItem;
            ShoutcastInfoTask localShoutcastInfoTask = new ShoutcastInfoTask(new Audio551280$PlaylistListenerAdapter(this, localAudioItem));
            this.trackInfoTask = localShoutcastInfoTask;
            localShoutcastInfoTask.execute(new String[] { localAudioItem.uri });
            return;
          }
          showTrackInfo(localAudioItem, PlaylistResult.empty());
          return;
        }
        this.pendingTrackItem = localAudioItem;
        // A null result runs the failure runnable. Otherwise the tags fill the dialog, and the
        // item's own title is used when the tag title is empty; the Shoutcast section is cleared.
        PlaylistInfoCallback metadataListener = new PlaylistInfoCallback()
        {
          @Override
          public void onPlaylistInfo(PlaylistInfo info)
          {
            Audio551280.this.trackInfoTask = null;
            Audio551280.this.pendingTrackItem = null;
            if (info == null)
            {
              new Audio551280$TrackInfoFailureRunnable(Audio551280.this).run();
              return;
            }
            String title = info.title;
            Audio551280.this.removeDialog(3);
            Audio551280.this.trackInfoTitle = (title != null) && (title.length() > 0) ? title : localAudioItem.title;
            Audio551280.this.trackInfoAlbum = info.album;
            Audio551280.this.trackInfoArtist = info.artist;
            Audio551280.this.trackInfoYear = info.year;
            Audio551280.this.trackInfoShoutcast = "";
            Audio551280.this.trackInfoDescription = localAudioItem.description;
            Audio551280.this.trackInfoScrollY = 0;
            Audio551280.this.showingTrackInfo = true;
            Audio551280.this.showDialog(2);
          }
        };
        if (localAudioItem.isAsset())
        {
          AssetInfoTask localAssetInfoTask = new AssetInfoTask(metadataListener);
          this.trackInfoTask = localAssetInfoTask;
          try
          {
            String uri = localAudioItem.uri;
            String folder = this.playlist.folder;
            // Asset tracks live under the playlist folder when one is set, e.g. folder "a" and uri
            // "b.mp3" open "a/b.mp3".
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
            localAssetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException localIOException)
          {
            localIOException.printStackTrace();
            this.trackInfoTask = null;
            this.pendingTrackItem = null;
            if (this.mainHandler != null) {
              // The fallback is posted rather than run here, so it runs after the framework has
              // finished showing the dialog being prepared.
              this.mainHandler.post(new Audio551280$ShowTrackInfoRunnable(this, localAudioItem));
            }
            return;
          }
        }
        FileMetadataTask localFileMetadataTask = new FileMetadataTask(metadataListener);
        this.trackInfoTask = localFileMetadataTask;
        localFileMetadataTask.execute(new String[] { localAudioItem.uri });
        return;
      }
      // Without a pending item there is nothing to look up, so the wait dialog is removed on a
      // later turn of the main loop.
      if (this.mainHandler != null) {
        this.mainHandler.post(new Runnable()
        {
          @Override
          public void run()
          {
            Audio551280.this.removeDialog(3);
          }
        });
      }
    }
  }
  
  /**
   * Checks the sub-menu entries that match the saved shuffle and repeat modes each time the menu
   * is shown; repeat defaults to the off entry.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    MenuItem shuffleItem = paramMenu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu localSubMenu = shuffleItem.getSubMenu();
      if (localSubMenu != null)
      {
        MenuItem checkedItem = localSubMenu.findItem(getSavedShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = paramMenu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu localSubMenu = repeatItem.getSubMenu();
      if (localSubMenu != null)
      {
        int itemId = R.id.repeat_mode_off;
        switch (getSavedRepeatMode())
        {
        case ONE_TRACK: 
          itemId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS: 
          itemId = R.id.repeat_mode_all;
          break;
        default: 
          break;
        }
        MenuItem checkedItem = localSubMenu.findItem(itemId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(paramMenu);
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Codes 1 to 3 come from setSoundWithPermission. An empty grantResults array, as when the
    // request was interrupted, or a denial starts nothing; the pending fields are cleared in every
    // case.
    switch (requestCode)
    {
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.permissionRequestCode = -1;
    this.pendingTrackIndex = -1;
  }
  
  /**
   * For expandable lists, a return to the screen re-syncs with the manager: an EXPANDED status
   * expands again, and a SAVED one reloads with the one-day age.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdManager.reset();
      PlaylistStatus localPlaylistStatus = Audio551280_PlaylistManager.getStatus(this);
      if (localPlaylistStatus == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (localPlaylistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle paramBundle)
  {
    super.onRestoreInstanceState(paramBundle);
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that this instance is being kept across a configuration change; onPause resets the
    // flag.
    this.configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * Saves the lookup and dialog state that onCreate restores. GettingTrackInfo is written only
   * while a lookup is pending, so onCreate treats its presence as a lookup to resume. The scroll
   * offset is read from the dialog only while it is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    if (this.pendingTrackItem != null) {
      paramBundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
    }
    paramBundle.putString("LastBad7Html", this.lastHtml);
    paramBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View localView = this.trackInfoView.findViewById(R.id.scrollview);
      if (localView != null)
      {
        this.trackInfoScrollY = localView.getScrollY();
        paramBundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    paramBundle.putString("TrackInfoTitle", this.trackInfoTitle);
    paramBundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    paramBundle.putString("TrackInfoArtist", this.trackInfoArtist);
    paramBundle.putString("TrackInfoYear", this.trackInfoYear);
    paramBundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    paramBundle.putString("TrackInfoDescription", this.trackInfoDescription);
    paramBundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
    paramBundle.putBoolean("NeedRefreshAction", this.needRefresh);
    paramBundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    paramBundle.putString("StatusText", this.statusText);
  }
  
  /**
   * Binds AudioService and registers three local receivers, each only when none is registered, so
   * repeated starts don't register twice. refreshPlaybackUi then draws the idle state until the
   * connection callback redraws it.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    if ((!this.serviceBound) && (!this.serviceBinding))
    {
      // serviceBinding is set before binding so a second onStart, or playTrack, doesn't bind
      // twice.
      this.serviceBinding = true;
      // The player type read above isn't sent; the bind intent carries PLAYER_TYPE 0.
      Intent localIntent = new Intent("com.IxriVia.sansinternet.audio.action.START", null, this, AudioService.class);
      localIntent.putExtra("com.IxriVia.sansinternet.extra.PLAYER_TYPE", 0);
      bindService(localIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
    }
    if (this.audioServiceReceiver == null)
    {
      IntentFilter localIntentFilter = new IntentFilter("com.IxriVia.sansinternet.broadcast.STATE_CHANGED");
      localIntentFilter.addAction("com.IxriVia.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED");
      localIntentFilter.addAction("com.IxriVia.sansinternet.broadcast.POSITION_CHANGED");
      localIntentFilter.addAction("com.IxriVia.sansinternet.broadcast.TRACK_CHANGED");
      localIntentFilter.addAction("com.IxriVia.sansinternet.broadcast.ERROR");
      localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, localIntentFilter);
      }
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter localIntentFilter = new IntentFilter("com.IxriVia.sansinternet.SetRingtoneService.RINGTONE_SET");
      localIntentFilter.addAction("com.IxriVia.sansinternet.SetRingtoneService.ERROR");
      localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, localIntentFilter);
      }
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter localIntentFilter = new IntentFilter("com.IxriVia.sansinternet.Audio551280.PlaylistManager.broadcast.PLAYLIST_LOADED");
      localIntentFilter.addAction("com.IxriVia.sansinternet.Audio551280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntentFilter.addAction("com.IxriVia.sansinternet.Audio551280.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntentFilter.addAction("com.IxriVia.sansinternet.Audio551280.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localIntentFilter.addAction("com.IxriVia.sansinternet.Audio551280.PlaylistManager.broadcast.ERROR");
      localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistReceiver, localIntentFilter);
      }
    }
    refreshPlaybackUi();
  }
  
  /**
   * Mirrors onStart. It saves an expandable list, cancels any cache sync task, unbinds,
   * unregisters the receivers, and drops the cached title and seek bar views, so they are found
   * again after a restart.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    // An expandable playlist is saved on every stop unless a save or an expansion is already
    // running.
    if ((this.playlistExpandable) && (!Audio551280_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    // serviceBinding, not serviceBound, gates unbinding, because a bind that hasn't connected yet
    // must also be released.
    if (this.serviceBinding)
    {
      unbindService(this.serviceConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    if (this.audioServiceReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    this.titleView = null;
    this.seekBar = null;
    // Any refresh spinner is removed; the manager's later broadcast can't reach the unregistered
    // receiver.
    stopRefreshAnimation();
  }
  
  @Override
  protected void onToolbarSwatchReady(int toolbarSwatchColor, int statusBarSwatchColor)
  {
    // Color.WHITE means the swatch gave no toolbar color, so only the text and icon colors are
    // applied.
    if (toolbarSwatchColor != Color.WHITE)
    {
      this.toolbarColor = toolbarSwatchColor;
      LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (localLinearLayout != null) {
        localLinearLayout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyThemeColor(statusBarSwatchColor);
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String action = paramIntent.getAction();
      if (!"com.IxriVia.sansinternet.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.IxriVia.sansinternet.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  /**
   * Receives the manager's results. LOADED and EXPANDED adopt the manager's current playlist,
   * reapply the saved modes so persisted modes win over whatever the list carries, sync it into
   * the service, and redraw the list and indicators. LOADED also saves the list and redraws the
   * controls. NOT_LOADED falls back to expandPlaylist, and ERROR with ERROR_EXPANDING stops the
   * spinner.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String action = paramIntent.getAction();
      boolean sameServicePlaylist = true;
      // Decided before playlist is replaced below. It is true when the service is bound and held
      // our old list, or no list at all; in that case the new list is handed over unconditionally
      // after syncServicePlaylist.
      if ("com.IxriVia.sansinternet.Audio551280.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        if ((Audio551280.this.audioService == null) || ((Audio551280.this.audioService.getPlaylist() != null) && (!Audio551280.this.audioService.getPlaylist().isSameAs(Audio551280.this.playlist)))) {
          sameServicePlaylist = false;
        }
        Playlist.PlaylistRepeatMode localRepeatMode = Audio551280.this.getSavedRepeatMode();
        Playlist.PlaylistShuffleMode localShuffleMode = Audio551280.this.getSavedShuffleMode();
        Playlist localPlaylist = Audio551280_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist != null)
        {
          Audio551280.this.playlist = localPlaylist;
          Audio551280.this.playlist.repeatMode = localRepeatMode;
          Audio551280.this.playlist.shuffleMode = localShuffleMode;
          Audio551280.this.syncServicePlaylist(Audio551280.this.playlist);
          Audio551280.this.refreshList();
          Audio551280.this.updateModeIndicators();
          Audio551280.this.savePlaylist();
          if (sameServicePlaylist)
          {
            // audioService is non-null here, because sameServicePlaylist stays true only when a
            // service exists.
            Audio551280.this.audioService.setPlaylist(Audio551280.this.playlist);
            Audio551280.this.audioService.startIndex = 0;
          }
          Audio551280.this.refreshPlaybackUi();
          // A paused track of the freshly loaded list resumes the blinking time.
          if ((Audio551280.this.audioService != null) && (Audio551280.this.isPlaylistActive()) && (Audio551280.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
            Audio551280.this.startBlinking();
          }
        }
        return;
      }
      if ("com.IxriVia.sansinternet.Audio551280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Audio551280.this.expandPlaylist();
        return;
      }
      if ("com.IxriVia.sansinternet.Audio551280.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((Audio551280.this.audioService == null) || ((Audio551280.this.audioService.getPlaylist() != null) && (!Audio551280.this.audioService.getPlaylist().isSameAs(Audio551280.this.playlist)))) {
          sameServicePlaylist = false;
        }
        Playlist.PlaylistRepeatMode localRepeatMode = Audio551280.this.getSavedRepeatMode();
        Playlist.PlaylistShuffleMode localShuffleMode = Audio551280.this.getSavedShuffleMode();
        Playlist localPlaylist = Audio551280_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist != null)
        {
          Audio551280.this.playlist = localPlaylist;
          Audio551280.this.playlist.repeatMode = localRepeatMode;
          Audio551280.this.playlist.shuffleMode = localShuffleMode;
          Audio551280.this.syncServicePlaylist(Audio551280.this.playlist);
          Audio551280.this.refreshList();
          Audio551280.this.updateModeIndicators();
          if (sameServicePlaylist)
          {
            Audio551280.this.audioService.setPlaylist(Audio551280.this.playlist);
            Audio551280.this.audioService.startIndex = 0;
          }
        }
        Audio551280.this.stopRefreshAnimation();
        return;
      }
      if ((!"com.IxriVia.sansinternet.Audio551280.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.IxriVia.sansinternet.Audio551280.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String status = paramIntent.getStringExtra("com.IxriVia.sansinternet.PlaylistManager.extra.STATUS");
        if (status != null) {
          switch (PlaylistStatus.valueOf(status))
          {
          case ERROR_SAVING: 
          case ERROR_LOADING: 
            break;
          case ERROR_EXPANDING: 
            Audio551280.this.stopRefreshAnimation();
            return;
          default: 
            return;
          }
        }
      }
    }
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent) {}
  }
  
  /**
   * Ignores everything unless the service holds this list. STATE_CHANGED maps states to the
   * controls: Preparing shows pause and zeroes progress, Stopped resets and blanks the title,
   * Playing redraws through refreshPlaybackUi, which restarts the progress loop, and Paused shows
   * play and blinks the time. The rows are redrawn after any state change.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String action = paramIntent.getAction();
      if (!Audio551280.this.isPlaylistActive()) {
        return;
      }
      if ("com.IxriVia.sansinternet.broadcast.STATE_CHANGED".equals(action))
      {
        String state = paramIntent.getStringExtra("com.IxriVia.sansinternet.extra.STATE");
        paramIntent.getIntExtra("com.IxriVia.sansinternet.extra.PLAYER_TYPE", 0);
        // valueOf needs the STATE extra to hold an enum name; a missing one throws.
        switch (AudioService.PlaybackState.valueOf(state))
        {
        case Preparing: 
          if (Audio551280.this.audioService != null) {
            Audio551280.this.setTrackTitle(Audio551280.this.audioService.getNowPlayingText());
          }
          Audio551280.this.updatePlayPauseButtons(true);
          Audio551280.this.stopBlinking();
          if (Audio551280.this.seekBar != null) {
            Audio551280.this.seekBar.setProgress(0);
          }
          Audio551280.this.setCurrentTime("0:00");
          break;
        case Stopped: 
          Audio551280.this.resetSeekBar();
          Audio551280.this.updatePlayPauseButtons(false);
          Audio551280.this.stopBlinking();
          // The title is blanked on stop unless it already reads no_track, so that placeholder
          // survives.
          if ((Audio551280.this.statusText != null) && (!Audio551280.this.statusText.equals(Audio551280.this.getString(R.string.no_track)))) {
            Audio551280.this.setTrackTitle("");
          }
          break;
        case Playing: 
          Audio551280.this.refreshPlaybackUi();
          Audio551280.this.updatePlayPauseButtons(true);
          Audio551280.this.stopBlinking();
          break;
        case Paused: 
          Audio551280.this.updatePlayPauseButtons(false);
          Audio551280.this.startBlinking();
          break;
        default: 
          break;
        }
        RecyclerView.Adapter localAdapter = Audio551280.this.recyclerView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.IxriVia.sansinternet.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Audio551280.this.seekBar != null)
        {
          // A missing SEEK_POSITION extra counts as position 0.
          int position = paramIntent.getIntExtra("com.IxriVia.sansinternet.extra.SEEK_POSITION", 0);
          Audio551280.this.seekBar.setProgress(position);
          Audio551280.this.setCurrentTime(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.IxriVia.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = paramIntent.getStringExtra("com.IxriVia.sansinternet.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track. While the service is stopped, new text is blanked unless
        // the title already reads no_track, matching the Stopped handling above.
        if ((text != null) && (text.length() != 0))
        {
          if ((Audio551280.this.audioService != null) && (Audio551280.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Audio551280.this.statusText != null) && (!Audio551280.this.statusText.equals(Audio551280.this.getString(R.string.no_track)))) {
            text = "";
          }
        }
        else
        {
          text = Audio551280.this.getString(R.string.no_track);
        }
        Audio551280.this.setTrackTitle(text);
        return;
      }
      if ((!"com.IxriVia.sansinternet.broadcast.TRACK_CHANGED".equals(action)) && ("com.IxriVia.sansinternet.broadcast.ERROR".equals(action)))
      {
        String message = paramIntent.getStringExtra("com.IxriVia.sansinternet.extra.ERROR_MESSAGE");
        if (message != null) {
          Audio551280.this.setTrackTitle(message);
        }
      }
    }
  }
  
  // Brings the cache states of the playlist items in line with the files on disk and the player state
  final class CacheSyncTask
    extends AsyncTask
  {
    /**
     * Must be set before execute; doInBackground reads the playlist and both services through it.
     */
    Audio551280 activity;
    
    @Override
    protected final Object doInBackground(Object[] paramArrayOfObject)
    {
      Playlist localPlaylist = this.activity.playlist;
      boolean changed = false;
      if ((localPlaylist != null) && (this.activity.cacheService != null))
      {
        boolean storageMounted = ConnectionChecker.isStorageMounted();
        boolean online = ConnectionChecker.isOnline();
        if (this.activity.audioService != null)
        {
          boolean active = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
          // AudioItem.empty() stands in when the service holds another list, so matches finds no
          // current item.
          AudioItem currentItem = active ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.activity.playlist.size();
          changed = false;
          // isCancelled is checked on every item, so onStop's cancel ends the walk early.
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem localAudioItem = this.activity.playlist.getItem(i);
            if (localAudioItem != null)
            {
              String uri = localAudioItem.uri;
              boolean isCurrent = localAudioItem.matches(currentItem);
              if (this.activity.cacheService.containsItem(uri))
              {
                CacheItem localCacheItem = this.activity.cacheService.getItem(uri);
                if (localCacheItem.cached)
                {
                  // A cached entry stays cached only while storage is mounted and the file exists.
                  if (!(storageMounted && this.activity.isCachedFileAvailable(uri)))
                  {
                    this.activity.cacheService.setCached(uri, false);
                    changed = true;
                  }
                }
                else if (localCacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (storageMounted && this.activity.isCachedFileAvailable(uri)) {
                    this.activity.cacheService.setCached(uri, true);
                  } else {
                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState localCacheState = localCacheItem.state;
                if ((online) && (localCacheState == CacheItem.CacheState.QUEUED))
                {
                  if ((localAudioItem.isCacheable()) && (!localAudioItem.source.isLiveStream())) {
                    this.activity.cacheService.queueDownload(localAudioItem.uri);
                  }
                }
                else if (((localCacheState == CacheItem.CacheState.PLAYING) || (localCacheState == CacheItem.CacheState.STREAMING)) && ((!active) || (!isCurrent)))
                {
                  this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              if ((active) && (isCurrent))
              {
                CacheItem.CacheState newState;
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming()) {
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  // A stopped current item keeps whatever state the steps above left it in.
                  if (!this.activity.audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                this.activity.cacheService.setItemStatus(uri, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a service only the disk checks run; playback states are left as they are.
          int count = this.activity.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem localAudioItem = this.activity.playlist.getItem(i);
            if (localAudioItem != null)
            {
              String uri = localAudioItem.uri;
              if (this.activity.cacheService.containsItem(uri))
              {
                CacheItem localCacheItem = this.activity.cacheService.getItem(uri);
                if (localCacheItem.cached)
                {
                  if (storageMounted && this.activity.isCachedFileAvailable(uri)) {
                    continue;
                  }
                  this.activity.cacheService.setCached(uri, false);
                }
                else
                {
                  if (localCacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageMounted && this.activity.isCachedFileAvailable(uri)) {
                    this.activity.cacheService.setCached(uri, true);
                  } else {
                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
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
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(Object paramObject)
    {
      Boolean localBoolean = (Boolean)paramObject;
      // Redraws only when something changed and the task wasn't cancelled; the activity may have
      // stopped by then.
      if ((!isCancelled()) && (localBoolean.booleanValue()) && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter localAdapter = this.activity.recyclerView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
      }
    }
  }
}
