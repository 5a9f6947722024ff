/*
 * Holds one MediaPlayer for the current track. play builds and prepares a new player, onPrepared
 * starts it and goes foreground, and onCompletion asks the Playlist for the next track or stops.
 * Each state change is stored, copied into the playlist's playerState and broadcast locally, so
 * bound screens and receivers follow one state. A play request for a playlist the service lacks
 * waits in autoStart, pendingPlaylistId and pendingIndex until a manager's load reaches
 * onPlaylistLoaded.
 */
package com.IxriVia.sansinternet;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of the playlist the screens hand it, one MediaPlayer at a time: bundled
 * assets (folder/file), local files and http(s) streams. Screens bind to it for its state and
 * start it with the play, pause, stop, previous and next actions; it answers with local
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Stopped means no player exists, while Playing and Paused mean a prepared one, which
	 * position, duration and seek rely on.
	 */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	static final String ACTION_START = "com.IxriVia.sansinternet.audio.action.START";
	static final String ACTION_PLAY = "com.IxriVia.sansinternet.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.IxriVia.sansinternet.audio.action.PAUSE";
	static final String ACTION_STOP = "com.IxriVia.sansinternet.audio.action.STOP";
	static final String ACTION_PREVIOUS = "com.IxriVia.sansinternet.audio.action.PREVIOUS";
	static final String ACTION_NEXT = "com.IxriVia.sansinternet.audio.action.NEXT";

	static final String EXTRA_TRACK_INDEX = "com.IxriVia.sansinternet.extra.TRACK_INDEX";
	static final String EXTRA_PLAYLIST_ID = "com.IxriVia.sansinternet.extra.PLAYLIST_ID";
	static final String EXTRA_TITLE = "com.IxriVia.sansinternet.extra.TITLE";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.IxriVia.sansinternet.extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_PLAYER_TYPE = "com.IxriVia.sansinternet.extra.PLAYER_TYPE";
	static final String EXTRA_STATE = "com.IxriVia.sansinternet.extra.STATE";
	static final String EXTRA_SEEK_POSITION = "com.IxriVia.sansinternet.extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = "com.IxriVia.sansinternet.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = "com.IxriVia.sansinternet.extra.ERROR_MESSAGE";

	static final String BROADCAST_STATE_CHANGED = "com.IxriVia.sansinternet.broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.IxriVia.sansinternet.broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.IxriVia.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.IxriVia.sansinternet.broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = "com.IxriVia.sansinternet.broadcast.ERROR";

	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 1;

	/** The running service, for the playlist managers' static calls. Main thread only. */
	private static AudioService instance;

	/** Position in ms that the next prepared track starts from. */
	public int startIndex;

	private Playlist playlist;
	private MediaPlayer player;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	private String title;
	/** Play pendingIndex when the playlist pendingPlaylistId arrives through onPlaylistLoaded. */
	private boolean autoStart;
	private String pendingPlaylistId;
	/**
	 * -1 makes play pick the first track in play order.
	 */
	private int pendingIndex = -1;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Android 8 and later show no notification on a channel that doesn't exist; low importance
		// keeps this one silent.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action falls through to START_NOT_STICKY, so the system
		// won't recreate the service after killing it.
		String action = (intent != null) ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			if (intent.hasExtra(EXTRA_TITLE)) {
				title = intent.getStringExtra(EXTRA_TITLE);
			}
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			// The load path is taken only when the playlist differs from the one held and a load
			// intent came with it. Otherwise the index plays on the current playlist, whatever id
			// was sent.
			if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// Another screen's playlist: have its manager load it, then play.
				autoStart = true;
				pendingPlaylistId = playlistId;
				pendingIndex = index;
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					broadcastError(e.toString());
				}
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				// Previous always restarts the track at the playlist's current index after the
				// step back.
				playlist.previous();
				play(playlist.getCurrentIndex(), true);
			}
		} else if (ACTION_NEXT.equals(action)) {
			// Next plays only when the playlist reports a track to move to; otherwise playback
			// goes on unchanged.
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
				play(playlist.getCurrentIndex(), true);
			}
		}
		return START_NOT_STICKY;
	}

	/** Brings the service's list up to date when the same playlist is loaded again. */
	public static void onPlaylistLoaded(final Playlist loaded) {
		update(loaded);
	}

	/** The same for a playlist that was expanded. */
	public static void onPlaylistExpanded(final Playlist expanded) {
		update(expanded);
	}

	private static void update(final Playlist newer) {
		if (newer == null) {
			return;
		}
		// Callers may be on any thread, so the checks run on the main looper, where instance and
		// the service's fields are used. With no running service the update is dropped.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service == null) {
					return;
				}
				// A pending start wins: the awaited playlist is installed and the waiting index is
				// played.
				if (service.autoStart && newer.id.equals(service.pendingPlaylistId)) {
					service.autoStart = false;
					service.setPlaylist(newer);
					service.play(service.pendingIndex);
				} else if (newer.isSameAs(service.playlist) && newer != service.playlist && newer.size() > 0) {
					// Keep the track that plays, wherever it now stands.
					int index = (service.currentItem != null) ? newer.indexOf(service.currentItem) : -1;
					// When the item itself is not found, its uri is tried; if both fail the index
					// stays -1 and no track is current.
					if (index == -1 && service.currentItem != null) {
						index = newer.indexOfUri(service.currentItem.uri);
					}
					// The newer object replaces the held one only when isSameAs accepts it and it
					// is not empty, so an empty reload never clears the queue.
					newer.setCurrentIndex(index);
					service.playlist = newer;
				}
			}
		});
	}

	private void play(int index) {
		play(index, false);
	}

	/**
	 * Plays the track at index, or the first in play order for an invalid one. The paused
	 * current track resumes unless restart is asked.
	 */
	private void play(int index, boolean restart) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		// An invalid index such as -1 resets the playlist to -1 and lets next(MANUAL) choose the
		// track to start from.
		if (!playlist.isValidIndex(index)) {
			playlist.setCurrentIndex(-1);
			playlist.next(Playlist.AdvanceReason.MANUAL);
			index = playlist.getCurrentIndex();
		}
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getItem(index);
		// Resuming needs the very same item object, so a reloaded playlist with equal but new
		// items starts the track over.
		if (!restart && state == PlaybackState.Paused && item == currentItem) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		releasePlayer();
		currentItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				// Assets live under the playlist's folder. Folder music and uri a.mp3 open
				// music/a.mp3, while an empty or null folder opens the uri as it is.
				AssetFileDescriptor afd = getAssets().openFd((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// The descriptor can be closed once setDataSource returns.
				afd.close();
			} else {
				player.setDataSource(item.uri);
			}
			// The state and track broadcasts go out before prepareAsync, so screens show the new
			// track while it prepares.
			setState(PlaybackState.Preparing);
			broadcast(new Intent(BROADCAST_TRACK_CHANGED));
			broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			stop();
			broadcastError(getString(R.string.error_unable_to_play, item.title));
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (startIndex > 0) {
			mp.seekTo(startIndex);
			startIndex = 0;
		}
		mp.start();
		setState(PlaybackState.Playing);
		NotificationCompat.Builder notification = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(title != null ? title : getString(R.string.app_name))
				.setContentText(getNowPlayingText())
				.setOngoing(true);
		// The foreground notification appears only once a track has started; pause and stop remove
		// it.
		startForeground(NOTIFICATION_ID, notification.build());
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Whether another track follows is the playlist's decision; when next returns false,
		// playback stops.
		if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
			play(playlist.getCurrentIndex(), true);
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// The title is read before stop, which clears currentItem.
		String itemTitle = (currentItem != null) ? currentItem.title : "";
		stop();
		broadcastError(getString(R.string.error_unable_to_play, itemTitle));
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void pause() {
		// Only a playing track can pause; a request while Preparing is ignored.
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
			stopForeground(true);
		}
	}

	private void stop() {
		releasePlayer();
		currentItem = null;
		setState(PlaybackState.Stopped);
		stopForeground(true);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		// The player type extra is always 0 here.
		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
	}

	private void broadcastError(String message) {
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void broadcast(Intent intent) {
		// Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
		// to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public void seekTo(int position) {
		// Only a prepared player can seek; in other states the call is ignored and nothing is
		// broadcast.
		if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
			player.seekTo(position);
			broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
		}
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Hands the service a playlist; a pending start of another one is dropped. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		autoStart = false;
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public PlaybackState getState() {
		return state;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public boolean hasTrack() {
		return currentItem != null;
	}

	/** The current track's title, its uri when it has none, or "" with no track. */
	public String getNowPlayingText() {
		if (currentItem == null) {
			return "";
		}
		return currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isStreaming() {
		// True for remote files as well as live streams, since it relies on isShareable.
		return currentItem != null && currentItem.isShareable();
	}

	/** Position in ms, or -1 with no prepared track. */
	public int getCurrentPosition() {
		// Checking the state keeps the player from being asked before it is prepared or after it
		// is released.
		return (state == PlaybackState.Playing || state == PlaybackState.Paused) ? player.getCurrentPosition() : -1;
	}

	/** Duration in ms, or -1 when unknown. */
	public int getDuration() {
		return (state == PlaybackState.Playing || state == PlaybackState.Paused) ? player.getDuration() : -1;
	}

	public Playlist.PlaylistRepeatMode getRepeatMode() {
		// Without a playlist, repeat reads OFF and shuffle reads SEQUENTIAL, and setRepeatMode
		// does nothing.
		return (playlist != null) ? playlist.repeatMode : Playlist.PlaylistRepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.PlaylistRepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.PlaylistShuffleMode getShuffleMode() {
		return (playlist != null) ? playlist.shuffleMode : Playlist.PlaylistShuffleMode.SEQUENTIAL;
	}

	/**
	 * These getters let callers build intents for onStartCommand without the constants.
	 */
	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

}
