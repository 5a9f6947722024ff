/*
 * Runs an audio playlist screen: a RecyclerView of tracks above player controls (play, pause,
 * previous, next, shuffle, repeat and a seek bar), with playback handled by a bound AudioService.
 * Loading, expanding and saving the playlist are sent as intents to Audio551134_PlaylistManager.
 * Its local broadcasts reach PlaylistManagerReceiver, which installs the playlist, reconciles it
 * with the service's copy and refreshes the list. AudioServiceReceiver turns playback broadcasts
 * into UI updates, but only while the service holds this activity's playlist. Track context menus
 * set ringtone, notification or alarm sounds after write-settings and storage permission steps,
 * and can also share, show track info or manage cached downloads. Shuffle and repeat modes live in
 * shared preferences and are mirrored into both the local and the service playlists.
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

public class Audio551134
		extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * File name handed to the playlist manager by the load, expand and save intents, and by the
	 * reload intent built for downloads, so every path reads and writes the same file.
	 */
	private static final String PLAYLIST_FILENAME = "Audio551134_playlist.json";
	/**
	 * Serves as the expander path for every playlist built here, and as the asset folder prefix
	 * when onPrepareDialog opens an asset track for metadata.
	 */
	private static final String PLAYLIST_KEY = "Audio551134/playlist_993293_503402_551134";
	/**
	 * Per-screen cache file that cacheConnection merges into the shared cache once the cache
	 * service connects.
	 */
	private static final String CACHE_FILENAME = "Audio551134_cache.dat";

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult; it is kept
	 * apart from 1–3, which are used as permission request codes.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Codes 1–3 serve two purposes: they pick the sound type in setRingtoneWithPermission, and
	 * they are the request codes of the storage permission request, so onRequestPermissionsResult
	 * can map each back to a RingtoneManager type.
	 */
	private static final int REQUEST_WRITE_RINGTONE = 1;
	private static final int REQUEST_WRITE_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_WRITE_ALARM_SOUND = 3;

	/**
	 * Ids of the managed dialogs. onCreateDialog builds each one once, and onPrepareDialog fills
	 * it in every time it is shown.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Preparing this progress dialog is what starts the metadata fetch for pendingTrackItem.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context-menu group ids. The item id of every entry is the track position, so
	 * onContextItemSelected switches on the group and uses the item id as the playlist index.
	 */
	private static final int plContextGroupRingtone = 1;
	private static final int plContextGroupNotificationSound = 2;
	private static final int plContextGroupAlarmSound = 3;
	private static final int plContextGroupShare = 4;
	private static final int plContextGroupTrackInfo = 6;
	private static final int plContextGroupDownload = 11;
	private static final int plContextGroupQueue = 12;
	private static final int plContextGroupDequeue = 13;
	private static final int plContextGroupSelect = 14;
	private static final int plContextGroupPlay = 15;
	private static final int plContextGroupPause = 16;
	private static final int plContextGroupStop = 17;
	private static final int plContextGroupResetProgress = 18;
	private static final int plContextGroupDelete = 19;

	private static boolean enabledFlag = true;
	/**
	 * Shared by all instances, and used only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Stays -1 until onCreate resolves it through AppLabels; it is later passed to
	 * AppLabels.getLabel for the fallback share text.
	 */
	int themeColor = -1;

	private LocalBroadcastManager broadcastManager;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh animation was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts the animation once the item exists. Saved and restored across
	 * instance state.
	 */
	private boolean progressWhenReady;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item altogether.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the playlist comes from the manager (load or expand) and not straight from
	 * resources. It decides whether onStop saves and whether onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Reset to false in onCreate. When true, track 0 is played once a playlist and the service are
	 * both available, in refreshPlaylistAdapter or onServiceConnected.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	/**
	 * This activity's playlist. onServiceConnected can replace it with the service's own instance
	 * when isSameAs reports the two as the same playlist.
	 */
	private Playlist playlist;
	/**
	 * -1 means no pending request. pendingRequestCode holds the request code and pendingTrackIndex
	 * the track index.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both colours are overwritten by applyToolbarTheme. Playback controls use activeColor;
	 * shuffle and repeat indicators use inactiveColor when off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	private int toolbarSwatch;
	/**
	 * serviceBinding is set before each bindService, so onStart does not bind twice. onStop
	 * unbinds only when serviceBinding is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioCacheController cacheHandle;
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private View trackInfoView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last text passed to setTrackTitle. Several places compare it with the no_track string to
	 * decide whether the title needs replacing, and it is saved in instance state.
	 */
	private String statusText;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean timeBlinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the main thread. It is used to change
	 * dialogs from fetch callbacks.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed
	 * once by whichever of refreshPlaylistAdapter or onServiceConnected first has both a playlist
	 * and the service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * The trackInfo fields hold the track-info dialog's content. showTrackInfo fills them,
	 * onPrepareDialog renders them, and they are saved and restored with instance state.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set before the progress dialog is shown and cleared
	 * when the fetch finishes or is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running metadata fetch. Cancelling the progress dialog or destroying the activity cancels
	 * it.
	 */
	InfoTask trackInfoTask;
	/**
	 * Compared with a live stream's uri in isNewBadHtml: when the two are equal, the Shoutcast
	 * fetch is skipped and an empty result is shown. Being volatile, it lets reads see writes made
	 * on other threads.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;

	/**
	 * Builds "title (album, artist, year) uri" inside the listening_to string. Example: title
	 * "Song", no album, artist "Band", year "1999", shareable uri "u" gives "Song (Band, 1999) u".
	 * A null track gives an empty argument.
	 */
	private String buildNowPlayingText(AudioItem track)
	{
		String nowPlayingText;

		if (track == null)
		{
			nowPlayingText = "";
		}
		else
			{
				nowPlayingText = track.title;

				// Without a title, only the uri (or "") is used, and neither the metadata nor the
				// share uri is appended.
				if (nowPlayingText == null || nowPlayingText.length() <= 0)
				{
					if (track.uri != null && track.uri.length() > 0)
					{
						nowPlayingText = track.uri;
					}
					else
						{
							nowPlayingText = "";
						}
				}
				else
					{
						String album = track.album;
						String artist = track.artist;
						String year = track.year;
						boolean gotAlbum = album != null && album.length() > 0;
						boolean gotArtist = artist != null && artist.length() > 0;
						boolean gotYear = year != null && year.length() > 0;

						// Parentheses appear only when at least one field is present. Present
						// fields are joined with ", " in the order album, artist, year.
						if (gotAlbum || gotArtist || gotYear)
						{
							nowPlayingText += " (";
							if (gotAlbum)
							{
								nowPlayingText += album;
								if (gotArtist)
								{
									nowPlayingText += ", " + artist;
								}
								if (gotYear)
								{
									nowPlayingText += ", " + year;
								}
							}
							else if (gotArtist)
							{
								nowPlayingText += artist;
								if (gotYear)
								{
									nowPlayingText += ", " + year;
								}
							}
							else if (gotYear)
							{
								nowPlayingText += year;
							}
							nowPlayingText += ")";
						}

						// A shareable track gets its uri appended after a space, so shared text
						// carries a link to the stream.
						if (track.isShareable())
						{
							if (nowPlayingText.length() > 0)
							{
								nowPlayingText += " ";
							}

							nowPlayingText += track.uri;
						}
					}
			}

		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * If storage permission is already held, the sound is set at once. Otherwise the user sees a
	 * rationale dialog first, or is asked directly. Every branch that ends without a permission
	 * request clears the pending pair.
	 */
	private void setRingtoneWithPermission(final int requestCode, final int trackIndex)
	{
		// pendingRequestCode receives the request code (REQUEST_WRITE_RINGTONE, _NOTIFICATION_SOUND
		// or _ALARM_SOUND) and pendingTrackIndex receives the track index. onActivityResult and
		// onRequestPermissionsResult read them back.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The request code reuses pendingRequestCode, which is 1, 2 or 3, so
								// onRequestPermissionsResult can tell which sound to set from the
								// code alone.
								ActivityCompat.requestPermissions(Audio551134.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
				{
					// With no rationale to show, the system prompt appears directly, and its
					// answer reaches onRequestPermissionsResult under requestCode.
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
				}
		}
		else
			{
				int type;

				// Any other code falls through with no action, and the pending pair is still
				// cleared below.
				switch (requestCode)
				{
					case REQUEST_WRITE_RINGTONE:
					{
						type = RingtoneManager.TYPE_RINGTONE;
						setRingtoneOrSound(trackIndex, type);
						break;
					}
					case REQUEST_WRITE_NOTIFICATION_SOUND:
					{
						type = RingtoneManager.TYPE_NOTIFICATION;
						setRingtoneOrSound(trackIndex, type);
						break;
					}
					case REQUEST_WRITE_ALARM_SOUND:
					{
						type = RingtoneManager.TYPE_ALARM;
						setRingtoneOrSound(trackIndex, type);
						break;
					}
				}

				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
	}

	/**
	 * Asks the manager service to load the saved playlist file if it is no older than
	 * maxAgeMillis. onCreate passes 86400000 (24 × 60 × 60 × 1000, one day), or 0 while a
	 * track-info dialog is being restored. The outcome arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void startPlaylistLoad(long maxAgeMillis)
	{
		Intent intent = new Intent("com.IxriVia.sansinternet.Audio551134.PlaylistManager.action.LOAD", null, this, Audio551134_PlaylistManager.class);
		intent.putExtra("com.IxriVia.sansinternet.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.IxriVia.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private boolean isNewBadHtml(String url)
	{
		// A null lastBadHtml makes any non-null url count as new; a null url is never new.
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Runs when a fetch finishes. It clears the task and pending item at once, then on the main
	 * thread swaps the progress dialog for the info dialog. Artist, album and year are blanked, so
	 * onPrepareDialog hides those sections.
	 */
	void showTrackInfo(final AudioItem item, final PlaylistResult result)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Compares by reference with the empty() sentinel: a null or empty result
					// yields the item title alone and no Shoutcast section.
					if (result != null && result != PlaylistResult.empty())
					{
						String lineSeparator = System.getProperty("line.separator");
						// A non-empty server description is placed under the title after a blank
						// line.
						trackInfoTitle = result.getDescription().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getDescription() : item.title;
						// Five lines: online or offline (any nonzero online counts as online),
						// current and unique listeners, peak, maximum and bitrate.
						trackInfoShoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
								+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator
								+ getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator
								+ getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator
								+ getString(R.string.metadata_bitrate, result.bitrate);
					}
					else
						{
							trackInfoTitle = item.title;
							trackInfoShoutcast = "";
						}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// Reset so a newly opened dialog starts at the top, not at a scroll position
					// restored earlier.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL and unknown modes get the standard icon in inactiveColor. SHUFFLE keeps the
	 * current drawable and only recolours it to activeColor. Nothing happens if the indicator view
	 * is missing.
	 */
	private void updateShuffleIcon(Playlist.PlaylistShuffleMode mode)
	{
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			int iconColor;

			switch (mode)
			{
				case SEQUENTIAL:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iconColor = inactiveColor;
					break;
				}
				case SHUFFLE:
				{
					iconColor = activeColor;
					break;
				}
				default:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the local playlist, then the service's playlist, then the icon,
	 * preferences and an optional toast. Choosing SHUFFLE reorders the local list immediately.
	 */
	private void setShuffleMode(Playlist.PlaylistShuffleMode mode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.PlaylistShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// The service copy is reshuffled only when there is no local playlist or hasSameOrder
			// reports that the orders differ.
			if (mode == Playlist.PlaylistShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				// Read back by getShuffleMode. commit writes synchronously, so the next read
				// already sees the new mode.
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * OFF shows the plain repeat icon in inactiveColor, ONE_TRACK shows the repeat-one icon in
	 * activeColor, and ALL_TRACKS shows the plain icon in activeColor.
	 */
	private void updateRepeatIcon(Playlist.PlaylistRepeatMode mode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			int iconColor;

			switch (mode)
			{
				case OFF:
				{
					iconColor = inactiveColor;
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					break;
				}
				case ONE_TRACK:
				{
					iconColor = activeColor;
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					break;
				}
				case ALL_TRACKS:
				{
					iconColor = activeColor;
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					break;
				}
				default:
				{
					iconColor = inactiveColor;
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Order: the service, the local playlist, the icon, the REPEAT_MODE preference (read back by
	 * getRepeatMode), then an optional toast. With no service bound, only the local state and the
	 * preference change.
	 */
	private void setRepeatMode(Playlist.PlaylistRepeatMode mode, String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	private boolean canWriteSettings()
	{
		boolean canWrite;

		// Before API 23 the write-settings permission is granted at install time, so there is
		// nothing to check at runtime.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		else
			{
				canWrite = true;
			}

		return canWrite;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener onYesClick, DialogInterface.OnCancelListener onCancel)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// OK and Cancel share one listener, which tells them apart by its which argument
		// (BUTTON_POSITIVE or BUTTON_NEGATIVE). Back or touch-outside cancellation goes to
		// onCancel.
		builder.setMessage(message).setPositiveButton(android.R.string.ok, onYesClick).setNegativeButton(android.R.string.cancel, onYesClick).setOnCancelListener(onCancel).create().show();
	}

	/**
	 * Saves the pending pair and asks the user before opening the system write-settings screen.
	 * onActivityResult picks up the pending pair when that screen returns. Declining or cancelling
	 * clears the pair.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// A package: URI opens the settings screen for this app alone, not the
						// list of all apps.
						intent.setData(Uri.parse("package:com.IxriVia.sansinternet"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Shows exactly one of play or pause. isPlaying counts only when the service holds this
	 * playlist, so playback of another playlist leaves the play button visible here. Buttons are
	 * looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean currentPlaylistPlaying = isPlaying && isCurrentPlaylistPlaying();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (currentPlaylistPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
				{
					playButton.setVisibility(View.VISIBLE);
				}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (currentPlaylistPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
				{
					pauseButton.setVisibility(View.GONE);
				}
		}
	}

	/**
	 * Called from CacheSyncTask's background thread as well, so it reads only the cache service
	 * and the file system.
	 */
	private boolean isCachedFileAvailable(String uri)
	{
		// An unbound cache service, or a null or empty uri, counts as unavailable. Otherwise the
		// file on disk is checked.
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getCachedPath(uri)).exists();
	}

	// Copies the current service playlist position and state into a freshly loaded playlist.
	private void syncServicePlaylist(Playlist loadedPlaylist)
	{
		// With no service or no loaded playlist there is nothing to reconcile.
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// If the service playlist already matches the current local one, the index copy is
				// skipped and only the player state is carried over.
				if (!servicePlaylist.matches(playlist))
				{
					// When the service is playing an unrelated playlist, the method returns early
					// and the service keeps its own playlist.
					if (!servicePlaylist.isSameAs(loadedPlaylist))
					{
						return;
					}

					// The service index is trusted only if its item is the service's current item.
					// Otherwise the current item is looked up in the loaded list, first with
					// indexOf and then by uri. Example: service index 3 is stale, the current item
					// is found at loaded index 5, so 5 is used.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem curItem = audioService.getCurrentItem();
						if (curItem != null)
						{
							index = loadedPlaylist.indexOf(curItem);
							if (index == -1)
							{
								index = loadedPlaylist.indexOfUri(curItem.uri);
							}
						}
						else
							{
								index = -1;
							}
					}

					// An index of -1 or out of range leaves the loaded playlist's own current
					// index unchanged.
					if (loadedPlaylist.isValidIndex(index))
					{
						loadedPlaylist.setCurrentIndex(index);
					}
				}

				loadedPlaylist.playerState = audioService.getState();
			}

			// Reached when the service playlist was null or is related. In both cases the service
			// adopts the loaded playlist, starting from index 0.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	private boolean isCurrentPlaylistPlaying()
	{
		// Despite the name, this checks only that the service holds the same playlist (isSameAs),
		// not that audio is running.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Writes to the activity's private preferences, not the file used by getPrefs. It stores the
	 * first fully visible row (0 when no row is fully visible), plus the player state and current
	 * index when a playlist exists. refreshPlaylistAdapter scrolls back to listIndex.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null)
				{
					ed.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}

					ed.commit();
				}
			}
		}
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// One Toast is reused, so repeated shuffle or repeat taps replace the text instead of
			// queueing several toasts.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its label for error messages. Any other value throws
	 * IllegalArgumentException, and the callers here pass only the three supported types.
	 */
	private String getRingtoneTypeName(int ringToneType)
	{
		int id;

		switch (ringToneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				id = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				id = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				id = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringToneType);
			}
		}

		return getString(id);
	}

	private void applyToolbarTheme(int playerButtonColor)
	{
		// Color.WHITE means "derive the colour from the toolbar theme", so that exact colour cannot
		// be forced through this parameter. If no toolbar theme resolves, the colours keep their
		// initial values.
		if (playerButtonColor == Color.WHITE)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				activeColor = ThemeUtils.getToolbarColor(ThemeUtils.resolveTheme(this, toolbarTheme));
			}
		}
		else
			{
				activeColor = playerButtonColor;
			}

		// Inactive starts as a copy of active. When a toolbar theme resolves, getInactiveColor
		// derives it from that theme and the active colour.
		inactiveColor = activeColor;

		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarTheme), activeColor);
		}

		// Play, pause, previous and next buttons and the three text labels take activeColor.
		// Shuffle and repeat take inactiveColor until updateShuffleIcon and updateRepeatIcon
		// recolour them for their mode.
		ImageView v = (ImageView) findViewById(R.id.play);
		if (v != null)
		{
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.pause);
		if (v != null)
		{
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
		{
			tv.setTextColor(activeColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
		{
			tv.setTextColor(activeColor);
		}
		v = (ImageView) findViewById(R.id.prev);
		if (v != null)
		{
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.next);
		if (v != null)
		{
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.indicator_shuffle);
		if (v != null)
		{
			v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.indicator_repeat);
		if (v != null)
		{
			v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null)
		{
			tv.setTextColor(activeColor);
		}
	}

	/**
	 * Puts the progress layout in place of the refresh item's icon. If the menu has not been built
	 * yet, progressWhenReady is set so onCreateOptionsMenu starts the animation later.
	 */
	private void startRefreshAnimation()
	{
		boolean shouldStartProgress = true;

		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			shouldStartProgress = false;
		}

		progressWhenReady = shouldStartProgress;
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			// Clearing the action view brings back the normal refresh icon; the pending flag is
			// dropped too, so a menu rebuilt later won't start the animation again.
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}

		progressWhenReady = false;
	}

	/**
	 * Builds an empty playlist shell from PLAYLIST_KEY and the stored modes and gives it to the
	 * manager through its static setter. It then starts EXPAND with the four resource arrays and
	 * asks for a save afterwards. PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING stops the
	 * spinner.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.IxriVia.sansinternet.Audio551134.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio551134_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = PLAYLIST_KEY;
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		// The class name is the playlist id here and in onCreate's resource build, so playlists
		// from both paths carry the same id.
		expander.playlistId = getClass().getName();
		Playlist tmpPlaylist = expander.build();
		// The shell must be set before startService, because the intent carries only resource ids
		// and the file name.
		Audio551134_PlaylistManager.setCurrentPlaylist(tmpPlaylist);

		intent.putExtra("com.IxriVia.sansinternet.PlaylistManager.extra.FILES_RES_ID", R.array.Audio551134_track_files);
		intent.putExtra("com.IxriVia.sansinternet.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio551134_track_titles);
		intent.putExtra("com.IxriVia.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio551134_track_descriptions);
		intent.putExtra("com.IxriVia.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio551134_track_types);
		intent.putExtra("com.IxriVia.sansinternet.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.IxriVia.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * The first call creates the adapter, with this activity as click and context-menu listener;
	 * later calls only swap its playlist. The list then scrolls to the row saved by
	 * savePlaylistState, and a pending autoplay is run.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio551134);
			recyclerView.setAdapter(adapter);
		}
		else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Runs only with a bound service. Otherwise onServiceConnected consumes autoPlayTrack and
		// autoPlayPending.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean playlistChanged = !playlist.isSameAs(servicePlaylist);
				// && binds tighter than ||, so the track plays if the service is stopped, or
				// paused on a different playlist. A playing service is never interrupted. Example:
				// paused on this same playlist, nothing plays, yet autoPlayTrack is still cleared.
				if (audioService.isStopped() || audioService.isPaused() && playlistChanged)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
				{
					// Nothing is pending, so the method returns early; autoPlayPending is already
					// false.
					if (!autoPlayPending)
					{
						return;
					}
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean playlistChanged = !playlist.isSameAs(servicePlaylist);
					if (audioService.isStopped() || audioService.isPaused() && playlistChanged)
					{
						playTrack(0);
					}
				}

			autoPlayPending = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		// A preferences file separate from getPreferences, holding PLAYLIST_MODE and REPEAT_MODE.
		return getSharedPreferences("com.IxriVia.sansinternet.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Returns the stored mode, defaulting to SEQUENTIAL. valueOf throws IllegalArgumentException
	 * if the stored name matches no constant. The playlist, service and SEQUENTIAL fallbacks apply
	 * only when the preferences object is null.
	 */
	private Playlist.PlaylistShuffleMode getShuffleMode()
	{
		Playlist.PlaylistShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistShuffleMode.SEQUENTIAL.name());
			mode = Playlist.PlaylistShuffleMode.valueOf(modeName);
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else
				if (audioService != null)
				{
					mode = audioService.getShuffleMode();
				}
				else
					{
						mode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
					}
		}

		return mode;
	}

	/**
	 * Same lookup as getShuffleMode for the REPEAT_MODE key, defaulting to OFF; an unknown stored
	 * name throws from valueOf.
	 */
	private Playlist.PlaylistRepeatMode getRepeatMode()
	{
		Playlist.PlaylistRepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String modeName = prefs.getString("REPEAT_MODE", Playlist.PlaylistRepeatMode.OFF.name());
			mode = Playlist.PlaylistRepeatMode.valueOf(modeName);
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else
				if (audioService != null)
				{
					mode = audioService.getRepeatMode();
				}
				else
					{
						mode = Playlist.PlaylistRepeatMode.OFF;
					}
		}

		return mode;
	}

	/**
	 * Re-finds the seek bar on each call. When the service holds this playlist, it copies
	 * duration, position and title into the controls. Otherwise it resets everything to the
	 * no-track state.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no view is cached, no status is set, or
					// no_track is showing, so error messages set through setTrackTitle are not
					// overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String displayText;
					// A position of -1 means the service can't report one, so the bar and label
					// show zero.
					if (position != -1)
					{
						seekBar.setProgress(position);
						displayText = TimeFormatter.format(position);
					}
					else
						{
							seekBar.setProgress(0);
							displayText = "0:00";
						}
					setCurrentTimeText(displayText);

					int duration = audioService.getDuration();
					displayText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
					setTotalTimeText(displayText);

					if (audioService.isPlaying())
					{
						// Starts the once-a-second progressUpdater, which reposts itself only
						// while playback continues.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
					{
						seekBar.setProgress(0);
					}

				// Replaced on every refresh. A drag seeks the service only while it holds this
				// playlist, but the time label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isCurrentPlaylistPlaying())
							{
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
				{
					seekBar.setEnabled(false);
					seekBar.setProgress(0);
					updatePlayPauseButtons(false);
					setCurrentTimeText("0:00");
					setTotalTimeText("0:00");
					setTrackTitle(getString(R.string.no_track));
					stopBlinking();

					// The list is notified so rows redraw against the reset playback state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
		}
	}

	/**
	 * Caches the view after the first lookup; a missing view is skipped.
	 */
	private void setCurrentTimeText(String displayText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(displayText);
		}
	}

	private void setTotalTimeText(String displayText)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(displayText);
		}
	}

	/**
	 * The intent carries only the file name. The playlist itself travels through the manager's
	 * static setCurrentPlaylist, which must be set before the service starts.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.IxriVia.sansinternet.Audio551134.PlaylistManager.action.SAVE", null, this, Audio551134_PlaylistManager.class);

		intent.putExtra("com.IxriVia.sansinternet.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		Audio551134_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Stops the timer and forces the label visible, so it is not left hidden halfway through a
	 * blink.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tick flips the current-time label between visible and invisible. It is started when
	 * playback pauses and stopped by stopBlinking.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and time label from the service. It reposts itself one second later
	 * only while playing, so the loop ends on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					String displayText;
					int position = audioService.getCurrentPosition();

					if (position != -1)
					{
						seekBar.setProgress(position);
						displayText = TimeFormatter.format(position);
					}
					else
						{
							seekBar.setProgress(position);
							displayText = "0:00";
						}

					setCurrentTimeText(displayText);

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * On connect it takes the service from the binder's reference, refreshes the UI and starts
	 * blinking if paused on this playlist. It then reconciles playlists, runs any pending autoplay
	 * and redraws the mode icons.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			LocalBinder binder = (LocalBinder) service;
			audioService = (AudioService) binder.service.get();
			serviceBound = true;

			refreshPlaybackUi();

			if (audioService != null)
			{
				if (isCurrentPlaylistPlaying())
				{
					if (audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}

				if (playlist != null && audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					// An empty service simply receives this playlist, without auto-starting.
					if (servicePlaylist == null || servicePlaylist.size() == 0)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
					}
					else if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}

					// Autoplay is consumed here when the playlist arrived before the service
					// connected.
					if (autoPlayTrack >= 0)
					{
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else
						{
							if (autoPlayPending)
							{
								playTrack(0);
								autoPlayPending = false;
							}
						}
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; the audioService reference is kept until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			LocalBinder binder = (LocalBinder) service;
			audioCacheService = (AudioCacheService) binder.service.get();
			cacheBound = true;
			// Switches to the shared cache file, then merges this screen's own file into it.
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.mergeCache(CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			// Only the flag and handle are reset; audioCacheService is not cleared.
			cacheHandle = null;
		}
	};

	/**
	 * Selects the track locally, then looks the item up through the adapter, so nothing plays
	 * before an adapter exists. With a service present, the service adopts this playlist and
	 * receives a PLAY intent carrying the index. The service is bound with the same intent if it
	 * isn't bound yet.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.IxriVia.sansinternet.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// Dropped so the next setTrackTitle looks the view up again.
				trackTitleView = null;
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
					{
						refreshPlaybackUi();
					}
			}
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id is the row position, which onContextItemSelected uses as the playlist
	 * index. Track info is offered only for a non-null item; the sound and share entries depend on
	 * their enabled flags.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				AudioItem item = playlist.getItem(position);
				if (item != null)
				{
					menu.setHeaderTitle(item.title);
					menu.add(plContextGroupTrackInfo, position, 0, R.string.audio_context_menu_track_info);
				}
				else
					{
						menu.setHeaderTitle(R.string.audio_context_menu_title);
					}

				if (ringtoneEnabled)
				{
					// The ringtone entry is offered only when hasTelephony returns true, the same
					// condition setRingtoneOrSound applies to TYPE_RINGTONE.
					if (hasTelephony())
					{
						menu.add(plContextGroupRingtone, position, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationEnabled)
				{
					menu.add(plContextGroupNotificationSound, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled)
				{
					menu.add(plContextGroupAlarmSound, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled)
				{
					menu.add(plContextGroupShare, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * An item id of -1 goes straight to super. Cases that break out still return true, and only
	 * unknown groups reach super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int itemId = menuItem.getItemId();

		if (itemId != -1)
		{
			boolean handled = false;
			int groupId = menuItem.getGroupId();

			switch (groupId)
			{
				case plContextGroupSelect:
				case plContextGroupPlay:
				{
					playTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case plContextGroupPause:
				{
					// Pause and stop act only when the service holds this playlist and the item is
					// selectable; otherwise they break and still report true.
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isSelectable(itemId))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
					break;
				}
				case plContextGroupStop:
				{
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isSelectable(itemId))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
					break;
				}
				// If this playlist is in the service, the player seeks to 0 and the stored
				// progress is zeroed. Otherwise only the stored progress is zeroed, which needs
				// the cache service.
				case plContextGroupResetProgress:
				{
					if (audioService != null && playlist != null)
					{
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isSelectable(itemId))
						{
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUrl(itemId), 0);
							}
							handled = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUrl(itemId), 0);
							handled = true;
						}
						if (handled)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				}
				// The download carries a PendingIntent that plays the track when it finishes, and
				// that intent embeds a second PendingIntent to reload the playlist file. Each gets
				// a fresh request code from IdGenerator, because PendingIntents with the same
				// request code and equal intents would be shared.
				case plContextGroupDownload:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(itemId);
						if (item != null && item.isCacheable() && !item.source.isLiveStream())
						{
							int downloadId = IdGenerator.next();
							Playlist sourcePlaylist = playlist;
							String title = item.title;
							Intent playIntent = new Intent("com.IxriVia.sansinternet.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.IxriVia.sansinternet.extra.TRACK_INDEX", itemId);
							playIntent.putExtra("com.IxriVia.sansinternet.extra.PLAYER_TYPE", 0);

							if (sourcePlaylist != null)
							{
								playIntent.putExtra("com.IxriVia.sansinternet.extra.PLAYLIST_ID", sourcePlaylist.id);
							}
							String prefix = Audio551134_PlaylistManager.getPrefix();
							playIntent.putExtra("com.IxriVia.sansinternet.extra.PLAYLIST_MANAGER_PREFIX", prefix);
							if (title != null && !title.isEmpty())
							{
								playIntent.putExtra("com.IxriVia.sansinternet.extra.TITLE", title);
							}

							Intent loadIntent = Audio551134_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							int loadId = IdGenerator.next();
							PendingIntent loadPI = PendingIntent.getService(this, loadId, loadIntent, 0);
							playIntent.putExtra("com.IxriVia.sansinternet.extra.PLAYLIST_LOAD_INTENT", loadPI);

							PendingIntent playPI = PendingIntent.getService(this, downloadId, playIntent, 0);
							if (playPI != null)
							{
								// A bound cache service downloads directly. Otherwise an explicit
								// DOWNLOAD intent starts AudioCacheService with autoplay set.
								if (audioCacheService != null)
								{
									audioCacheService.download(item.uri, false, true, playPI);
								}
								else
									{
										Intent cacheIntent = new Intent("com.IxriVia.sansinternet.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.IxriVia.sansinternet.extra.FROM_URI", item.uri);
										cacheIntent.putExtra("com.IxriVia.sansinternet.extra.AUTOPLAY", true);
										cacheIntent.putExtra("com.IxriVia.sansinternet.extra.AUTOPLAY_INTENT", playPI);
										startService(cacheIntent);
									}

								getEventName();
								getActivityTitleForAnalytics();
							}
							else
								{
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									return true;
								}
						}
					}
					break;
				}
				// Deletes the cached file through the bound service, or through a DELETE intent
				// when the service isn't bound.
				case plContextGroupDelete:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(itemId);
						if (item != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCached(item.uri);
							}
							else
								{
									Intent deleteIntent = new Intent("com.IxriVia.sansinternet.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									deleteIntent.putExtra("com.IxriVia.sansinternet.extra.FROM_URI", item.uri);
									startService(deleteIntent);
								}
							return true;
						}
					}
					break;
				}
				// Queues the track without autoplay. Live streams and tracks that can't be cached
				// are skipped, and the case breaks out.
				case plContextGroupQueue:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(itemId);
						if (item != null && item.isCacheable() && !item.source.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.queueDownload(item.uri);
							}
							else
								{
									Intent cacheIntent = new Intent("com.IxriVia.sansinternet.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.IxriVia.sansinternet.extra.FROM_URI", item.uri);
									cacheIntent.putExtra("com.IxriVia.sansinternet.extra.AUTOPLAY", false);
									startService(cacheIntent);
								}
							return true;
						}
					}
					break;
				}
				case plContextGroupDequeue:
				{
					// Cancelling needs the bound cache service; there is no intent fallback.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem item = playlist.getItem(itemId);
						if (item != null)
						{
							audioCacheService.cancelDownload(item.uri);
							return true;
						}
					}
					break;
				}
				case plContextGroupTrackInfo:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(itemId);
						if (item != null)
						{
							item.source.isLiveStream();
							// Remembered for onPrepareDialog, which starts the fetch when the
							// progress dialog is shown.
							pendingTrackItem = item;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					return true;
				}
				case plContextGroupRingtone:
				{
					if (ringtoneEnabled)
					{
						// With write-settings allowed, the flow goes on to the storage-permission
						// step. Otherwise it detours through the settings screen and resumes in
						// onActivityResult.
						if (canWriteSettings())
						{
							setRingtoneWithPermission(REQUEST_WRITE_RINGTONE, itemId);
						}
						else
							{
								requestWriteSettingsPermission(REQUEST_WRITE_RINGTONE, itemId);
							}
						return true;
					}
					break;
				}
				case plContextGroupNotificationSound:
				{
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(REQUEST_WRITE_NOTIFICATION_SOUND, itemId);
						}
						else
							{
								requestWriteSettingsPermission(REQUEST_WRITE_NOTIFICATION_SOUND, itemId);
							}
						return true;
					}
					break;
				}
				case plContextGroupAlarmSound:
				{
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(REQUEST_WRITE_ALARM_SOUND, itemId);
						}
						else
							{
								requestWriteSettingsPermission(REQUEST_WRITE_ALARM_SOUND, itemId);
							}
						return true;
					}
					break;
				}
				case plContextGroupShare:
				{
					if (shareEnabled)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(itemId);
							if (item != null)
							{
								String shareText = buildNowPlayingText(item);
								// If the built text is empty, the app label is used instead.
								if (shareText.length() == 0)
								{
									shareText = getString(R.string.listening_to, AppLabels.getLabel(this, themeColor));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
				}
				default:
				{
					return super.onContextItemSelected(menuItem);
				}
			}

			return true;
		}

		return super.onContextItemSelected(menuItem);
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int viewId = v.getId();
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					// Play hands the service this playlist and resumes at the current index (0
					// with no playlist), with player type 0. Unlike playTrack, it never binds.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.IxriVia.sansinternet.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.IxriVia.sansinternet.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev)
			{
				// While the service holds this playlist, the service moves. Otherwise only the
				// local selection moves and the list redraws, with no playback.
				if (isCurrentPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
					{
						if (playlist != null)
						{
							playlist.previous();

							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
						else
							{
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
					}
			}
			else if (viewId == R.id.next)
			{
				if (isCurrentPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
					{
						if (playlist != null)
						{
							playlist.next(Playlist.AdvanceReason.MANUAL);

							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
						else
							{
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
					}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// Toggles between two modes; any mode other than SEQUENTIAL switches to
				// SEQUENTIAL.
				if (getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
					{
						setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				Playlist.PlaylistRepeatMode mode = getRepeatMode();

				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
				switch (mode)
				{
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
					default:
					{
						break;
					}
				}
			}
		}
	}

	/**
	 * Checks, in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and telephony for the ringtone type. It then hands the item, folder and type to
	 * SetRingtoneService. Each failed check shows its own toast.
	 */
	private void setRingtoneOrSound(int trackIndex, final int ringToneType)
	{
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null)
				{
					if (item.source.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringToneType)), Toast.LENGTH_LONG).show();
						return;
					}

					// Notification and alarm sounds are allowed on any device. The ringtone type
					// also needs hasTelephony to return true.
					if (hasTelephony() || ringToneType != RingtoneManager.TYPE_RINGTONE)
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.IxriVia.sansinternet.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.IxriVia.sansinternet.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.IxriVia.sansinternet.SetRingtoneService.RINGTONE_TYPE", ringToneType);
						startService(intent);
					}
					else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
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
		}
		else
			{
				Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringToneType)), Toast.LENGTH_LONG).show();
			}
	}

	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Returns true when no TelephonyManager is available too, so only a manager reporting
		// PHONE_TYPE_NONE gives false.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Handles local broadcasts from the audio service. All of them are ignored unless the service
	 * holds this playlist, and each action returns once handled.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isCurrentPlaylistPlaying())
			{
				return;
			}

			if ("com.IxriVia.sansinternet.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.IxriVia.sansinternet.extra.STATE");

				intent.getIntExtra("com.IxriVia.sansinternet.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					case Playing:
					{
						// A full refresh restarts the progress loop and brings the duration up to
						// date.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}

					// While preparing, the pause button shows and the time resets, so the user can
					// cancel before audio starts.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}

					case Stopped:
					{
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();

						// The title is blanked on stop, unless it already shows no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}

					case Paused:
					{
						// While paused, the current time blinks until stopBlinking runs.
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;
					}

					default:
					{
						break;
					}
				}

				// The list redraws after every state change, so rows follow the playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}

				return;
			}

			if ("com.IxriVia.sansinternet.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int pos = intent.getIntExtra("com.IxriVia.sansinternet.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
				return;
			}

			if ("com.IxriVia.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.IxriVia.sansinternet.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. When the service is stopped and no_track isn't
				// showing, the text is blanked, as in the Stopped branch.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					text = "";
				}
				setTrackTitle(text);
				return;
			}

			if ("com.IxriVia.sansinternet.broadcast.TRACK_CHANGED".equals(action))
			{
				return;
			}

			if ("com.IxriVia.sansinternet.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.IxriVia.sansinternet.extra.ERROR_MESSAGE");
				// The service's error text takes the title slot; a null message leaves the title
				// alone.
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Handles manager broadcasts. LOADED and EXPANDED install the manager's current playlist, and
	 * NOT_LOADED falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.IxriVia.sansinternet.Audio551134.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced: true when the service has no playlist
				// or holds the old local one. The service is then pointed at the new object.
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
				Playlist tmpPlaylist = Audio551134_PlaylistManager.getCurrentPlaylist();
				if (tmpPlaylist != null)
				{
					playlist = tmpPlaylist;
					// The stored modes override whatever the loaded file contained.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Only the LOADED branch saves here; the expand intent already asked the
					// manager to save afterwards.
					savePlaylist();

					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlaybackUi();
					if (audioService != null)
					{
						if (isCurrentPlaylistPlaying())
						{
							if (audioService.getState() == AudioService.PlaybackState.Paused)
							{
								if (blinkTimer != null)
								{
									blinkTimer.start();
								}
							}
						}
					}
				}
			}
			else if ("com.IxriVia.sansinternet.Audio551134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.IxriVia.sansinternet.Audio551134.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
				Playlist tmpPlaylist = Audio551134_PlaylistManager.getCurrentPlaylist();
				if (tmpPlaylist != null)
				{
					playlist = tmpPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.IxriVia.sansinternet.Audio551134.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.IxriVia.sansinternet.Audio551134.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusValue = intent.getStringExtra("com.IxriVia.sansinternet.PlaylistManager.extra.STATUS");

				if (statusValue != null)
				{
					// Only ERROR_EXPANDING needs handling, and it stops the spinner. valueOf
					// throws for a status name it doesn't recognise.
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
						{
							break;
						}
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.IxriVia.sansinternet.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.IxriVia.sansinternet.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reconciles cache records with files on disk and with the current playback state in the
	 * background. It returns whether anything changed, so onPostExecute redraws the list. The
	 * activity field must be set before execution.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio551134 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean hasUpdates = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Connectivity is read once per run and applied to every row.
				boolean isConnectedWifi = ConnectionChecker.isWifi();
				boolean isOnline = ConnectionChecker.isOnline();

				if (activity.audioService != null)
				{
					boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When another playlist is in the service, an empty item is used so that no
					// row matches.
					AudioItem curItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int itemCount = activity.playlist.size();
					for (int ix = 0; ix < itemCount; ++ix)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem item = activity.playlist.getItem(ix);
						if (item != null)
						{
							String url = item.uri;
							boolean isCurItem = item.matches(curItem);
							boolean matchesCurrentItem = isSamePlaylist && isCurItem;

							if (activity.audioCacheService.containsItem(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);

								if (cacheItem.cached)
								{
									// A record stays cached only when on Wi-Fi and the file
									// exists. Off Wi-Fi, fileExists is false, so every cached
									// record here is flagged uncached.
									boolean fileExists = isConnectedWifi && activity.isCachedFileAvailable(url);
									if (!fileExists)
									{
										activity.audioCacheService.setCached(url, false);
										hasUpdates = true;
									}
								}
								else
									{
										// A DOWNLOADED record not yet flagged cached is promoted
										// when the file is found on Wi-Fi, and reset to NONE
										// otherwise.
										if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
										{
											boolean fileExists = isConnectedWifi && activity.isCachedFileAvailable(url);
											if (fileExists)
											{
												activity.audioCacheService.setCached(url, true);
											}
											else
												{
													activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
												}
											hasUpdates = true;
										}
									}

								// The state is read from the CacheItem fetched earlier in this
								// iteration.
								CacheItem.CacheState state = cacheItem.state;
								if (isOnline && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.source.isLiveStream())
									{
										activity.audioCacheService.queueDownload(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									if (!matchesCurrentItem)
									{
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										hasUpdates = true;
									}
								}
							}
							// The current item's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged otherwise.
							if (matchesCurrentItem)
							{
								AudioCacheService s = activity.audioCacheService;
								boolean updated = true;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										s.setItemStatus(url, CacheItem.CacheState.STREAMING);
									}
									else
										{
											s.setItemStatus(url, CacheItem.CacheState.PLAYING);
										}
								}
								else if (activity.audioService.isPaused())
								{
									s.setItemStatus(url, CacheItem.CacheState.PAUSED);
								}
								else
									{
										updated = false;
									}
								if (updated)
								{
									hasUpdates = true;
								}
							}
						}
					}
				}
				else
					{
						// With no service bound, only the file checks run; no playback states are
						// set.
						int itemCount = activity.playlist.size();
						for (int ix = 0; ix < itemCount; ++ix)
						{
							if (isCancelled())
							{
								break;
							}

							AudioItem item = activity.playlist.getItem(ix);
							if (item != null)
							{
								String url = item.uri;
								if (activity.audioCacheService.containsItem(url))
								{
									CacheItem cacheItem = activity.audioCacheService.getItem(url);

									if (cacheItem.cached)
									{
										boolean fileExists = isConnectedWifi && activity.isCachedFileAvailable(url);
										if (!fileExists)
										{
											activity.audioCacheService.setCached(url, false);
											hasUpdates = true;
										}
									}
									else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean fileExists = isConnectedWifi && activity.isCachedFileAvailable(url);
										if (fileExists)
										{
											activity.audioCacheService.setCached(url, true);
										}
										else
											{
												activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
											}
										hasUpdates = true;
									}
								}
							}
						}
					}
			}

			return new Boolean(hasUpdates);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean hasUpdates = (Boolean) result;
			// A cancelled run leaves the UI alone.
			if (!isCancelled() && hasUpdates && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio551134_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	private static String getEventName()
	{
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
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
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS:
			{
				// The permission is checked again rather than taken from resultCode, and both
				// pending values must still be set before the storage step continues.
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					{
						setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
					}
				}
				else
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Each granted code sets its own sound type. A denial does nothing, and the pending pair
		// is cleared afterwards whatever the result.
		switch (requestCode)
		{
			case REQUEST_WRITE_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// pendingTrackIndex holds the track index saved by setRingtoneWithPermission. The
					// sound type comes from the request code, not from the stored pair.
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_WRITE_NOTIFICATION_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_WRITE_ALARM_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// On return, an expandable playlist is refreshed: status EXPANDED re-expands it, and SAVED
		// reloads it with a one-day maximum age. Other statuses leave it as it is.
		if (playlistExpandable)
		{
			AdManager.reset();

			PlaylistStatus status = Audio551134_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else
				if (status == PlaylistStatus.SAVED)
				{
					startPlaylistLoad(86400000L);
				}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The scroll position and current track are saved each time the screen leaves the
		// foreground.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Saves the track-info dialog contents, the pending fetch and the refresh flags, which
		// onCreate restores under the same keys.
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read only while the info dialog is showing and its view exists.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		// Binds to AudioService with the START action unless already bound or binding, then
		// registers the three local receivers and refreshes the UI.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.IxriVia.sansinternet.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.IxriVia.sansinternet.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created only when null. onStop nulls them, so each onStart registers
		// exactly one of each.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.IxriVia.sansinternet.broadcast.STATE_CHANGED");
			filter.addAction("com.IxriVia.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.IxriVia.sansinternet.broadcast.POSITION_CHANGED");
			filter.addAction("com.IxriVia.sansinternet.broadcast.TRACK_CHANGED");
			filter.addAction("com.IxriVia.sansinternet.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.IxriVia.sansinternet.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.IxriVia.sansinternet.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.IxriVia.sansinternet.Audio551134.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.IxriVia.sansinternet.Audio551134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.IxriVia.sansinternet.Audio551134.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.IxriVia.sansinternet.Audio551134.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.IxriVia.sansinternet.Audio551134.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		// Saves unless the manager is already saving or expanding, then cancels the cache sync,
		// unbinds, unregisters the receivers and drops cached views.
		super.onStop();

		if (playlistExpandable && !Audio551134_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared so lookups after the next start find the views again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy()
	{
		// Cancels a running fetch and drops the service reference before the activity goes away.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		blinkTimer.stop();

		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio551134_activity_title);

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own root id instead of giving it a new one.
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
		{
			themeColor = AppLabels.getThemeColor(this);
		}

		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
			{
				// A pending fetch counts as restoring track info, so the load below uses a maximum
				// age of 0.
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			{
				restoringTrackInfo = false;
			}

		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null)
		{
			// Read only on fresh creation, so a configuration change does not replay the autoplay.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// If the manager isn't already loading: an expandable playlist is loaded from its saved
		// file, and any other playlist is built straight from the resource arrays and shown.
		if (!Audio551134_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio551134_track_types, R.array.Audio551134_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Example: a fresh start with no dialog passes 86400000 ms (one day); a restore
				// with a pending fetch passes 0.
				startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else
				{
					Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
					expander.path = PLAYLIST_KEY;
					Playlist.PlaylistExpander loader = expander.fromResources(this, R.array.Audio551134_track_files,
							R.array.Audio551134_track_titles, R.array.Audio551134_track_descriptions,
							R.array.Audio551134_track_types);
					loader.loadMode = Playlist.LoadMode.AUTOMATIC;
					loader.shuffleMode = getShuffleMode();
					loader.repeatMode = getRepeatMode();
					loader.playlistId = getClass().getName();
					playlist = loader.build();
					refreshPlaylistAdapter();
				}
		}
		else
			{
				// While the manager is busy, its broadcast will deliver the playlist, so only the
				// flags are recomputed and the spinner is shown if it is expanding.
				if (savedInstanceState == null)
				{
					needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio551134_track_types, R.array.Audio551134_track_files);
				}
				if (Audio551134_PlaylistManager.isExpanding(this))
				{
					startRefreshAnimation();
				}
			}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
		{
			displayRotation = defaultDisplay.getRotation();
		}

		// Color.WHITE tells applyToolbarTheme to derive the colours from the toolbar theme.
		applyToolbarTheme(Color.WHITE);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When enabled, share is always shown in the toolbar; otherwise the item is removed.
		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
			{
				menu.removeItem(R.id.share);
			}

		// The refresh item is kept only when needRefreshAction is set, and a deferred animation
		// starts now that the item exists.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
			{
				refreshMenuItem = null;
				menu.removeItem(R.id.refresh);
			}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			// Saves the scroll position first, so the list can return to it after the playlist is
			// re-expanded.
			case R.id.refresh:
			{
				savePlaylistState();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}
			case R.id.share:
			{
				String shareText = "";
				// Prefers the service's now-playing text (unless it is no_track) plus a shareable
				// uri, then the local current item, then the app label.
				if (audioService != null && audioService.hasTrack())
				{
					String status = audioService.getNowPlayingText();
					if (status != null && status.length() > 0 && !status.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, status);
					}
					AudioItem curItem = audioService.getCurrentItem();
					if (curItem != null && curItem.isShareable())
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += curItem.uri;
					}
				}
				else
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						shareText = buildNowPlayingText(playlist.getCurrentItem());
					}

				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, AppLabels.getLabel(this, themeColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);

				handled = true;
				break;
			}

			// The shuffle items leave handled false, so super.onOptionsItemSelected decides the
			// return value.
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.repeat_mode_off:
			{
				// The repeat items count as handled only when a playlist exists.
				if (playlist != null)
				{
					setRepeatMode(Playlist.PlaylistRepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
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

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}

			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}

			return false;
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
		// reflects the preferences and not the playlist.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.PlaylistShuffleMode playerMode = getShuffleMode();
				int itemId = playerMode == Playlist.PlaylistShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				menuItem = subMenu.findItem(itemId);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
					{
						itemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						itemId = R.id.repeat_mode_all;
						break;
					}
					default:
					{
						break;
					}
				}

				menuItem = subMenu.findItem(itemId);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int primaryColor)
	{
		// Color.WHITE means no swatch. The control bar then keeps its background, but the colours
		// are still applied.
		if (swatch != Color.WHITE)
		{
			toolbarSwatch = swatch;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarSwatch);
			}
		}
		// A primaryColor of Color.WHITE makes applyToolbarTheme use the toolbar theme's colour.
		applyToolbarTheme(primaryColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Each managed dialog is built once per id and reused. Both ways of closing the info
		// dialog clear showingTrackInfo, so a later save won't restore it.
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});

				return builder.create();
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog dlg = new ProgressDialog(this);
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				// Cancelling the progress dialog also cancels the fetch and forgets the pending
				// item.
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dlg;
			}
			default:
			{
				return super.onCreateDialog(id);
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Preparing the progress dialog starts the fetch for its type: Shoutcast for a live
		// stream, AssetInfoTask for an asset and FileMetadataTask for anything else. Preparing the
		// info dialog renders the saved fields.
		switch (id)
		{
			case DIALOG_GETTING_TRACK_INFO:
			{
				if (pendingTrackItem != null)
				{
					InfoTask task;

					if (pendingTrackItem.source.isLiveStream())
					{
						// A live stream whose uri equals lastBadHtml is shown at once with an
						// empty result, without a fetch.
						if (isNewBadHtml(pendingTrackItem.uri))
						{
							final AudioItem item = pendingTrackItem;
							pendingTrackItem = item;
							task = new ShoutcastInfoTask(new TrackInfoFetchCallbacks(this, item));
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						}
						else
							{
								showTrackInfo(pendingTrackItem, PlaylistResult.empty());
							}
					}
					else
						{
							final AudioItem item = pendingTrackItem;
							pendingTrackItem = item;
							final PlaylistInfoCallback listener = new PlaylistInfoCallback()
							{
								@Override
								public void onPlaylistInfo(PlaylistInfo info)
								{
									// A null result clears the fetch state and runs the error
									// runnable; otherwise the result goes to TrackInfoCallback for
									// this item.
									if (info == null)
									{
										trackInfoTask = null;
										pendingTrackItem = null;
										new TrackInfoErrorRunnable(Audio551134.this).run();
									}
									else
										new TrackInfoCallback(Audio551134.this, item).onPlaylistInfo(info);
								}
							};
							if (item.isAsset())
							{
								task = new AssetInfoTask(listener);
								trackInfoTask = task;

								try
								{
									String url = item.uri;

									String folder = PLAYLIST_KEY;
									// Example: uri "a.mp3" is opened as PLAYLIST_KEY + "/a.mp3"
									// from the assets.
									if (folder != null && !"".equals(folder))
									{
										url = folder + "/" + url;
									}

									AssetFileDescriptor afd = getAssets().openFd(url);
									task.execute(new AssetFileDescriptor[]{afd});
								} catch (IOException e)
								{
									e.printStackTrace();
									trackInfoTask = null;
									pendingTrackItem = null;
									if (handler != null)
									{
										handler.post(new Runnable()
										{
											@Override
											public void run()
											{
												removeDialog(DIALOG_GETTING_TRACK_INFO);
												showTrackInfo(item, PlaylistResult.empty());
											}
										});
									}
								}
							}
							else
								{
									task = new FileMetadataTask(listener);
									trackInfoTask = task;
									task.execute(new String[]{item.uri});
								}
						}
				}
				else
					{
						// Without a pending item (for instance, after a restore with nothing
						// pending), the progress dialog is removed in a posted runnable, which
						// runs after the current show has returned.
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
			case DIALOG_TRACK_INFO:
			{
				// Each section is shown with its heading and divider when its field has text, and
				// hidden with them when it is empty.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null)
					{
						// An empty title is replaced by the track_has_no_title string.
						String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
						titleView.setText(title);
					}

					View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeaderView != null)
						{
							artistHeaderView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null)
						{
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null)
						{
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else
						{
							if (artistHeaderView != null)
							{
								artistHeaderView.setVisibility(View.GONE);
							}
							if (artistLineView != null)
							{
								artistLineView.setVisibility(View.GONE);
							}
							if (artistTextView != null)
							{
								artistTextView.setVisibility(View.GONE);
							}
						}

					View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeaderView != null)
						{
							albumHeaderView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null)
						{
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null)
						{
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else
						{
							if (albumHeaderView != null)
							{
								albumHeaderView.setVisibility(View.GONE);
							}
							if (albumLineView != null)
							{
								albumLineView.setVisibility(View.GONE);
							}
							if (albumTextView != null)
							{
								albumTextView.setVisibility(View.GONE);
							}
						}

					View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeaderView != null)
						{
							yearHeaderView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null)
						{
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null)
						{
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else
						{
							if (yearHeaderView != null)
							{
								yearHeaderView.setVisibility(View.GONE);
							}
							if (yearLineView != null)
							{
								yearLineView.setVisibility(View.GONE);
							}
							if (yearTextView != null)
							{
								yearTextView.setVisibility(View.GONE);
							}
						}

					View shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeaderView != null)
						{
							shoutcastHeaderView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null)
						{
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else
						{
							if (shoutcastHeaderView != null)
							{
								shoutcastHeaderView.setVisibility(View.GONE);
							}
							if (shoutcastLineView != null)
							{
								shoutcastLineView.setVisibility(View.GONE);
							}
							if (shoutcastTextView != null)
							{
								shoutcastTextView.setVisibility(View.GONE);
							}
						}

					View descriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeaderView != null)
						{
							descriptionHeaderView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null)
						{
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null)
						{
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll runs after the description has been laid
								// out, which restores the saved offset.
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
							if (descriptionHeaderView != null)
							{
								descriptionHeaderView.setVisibility(View.GONE);
							}
							if (descriptionLineView != null)
							{
								descriptionLineView.setVisibility(View.GONE);
							}
							if (descriptionTextView != null)
							{
								descriptionTextView.setVisibility(View.GONE);
							}
						}
				}
				break;
			}
		}
	}

	private void setTrackTitle(String text)
	{
		// statusText is recorded even when the view can't be found, so the text survives save and
		// restore.
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

}
