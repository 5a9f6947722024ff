/*
 * Runs each request on the IntentService worker thread, reading the item, folder and type extras
 * keyed under PREFIX. It inserts a MediaStore row first, copies the source track into that row,
 * and only then makes the row the default sound. Any IOException or RuntimeException deletes the
 * row that was inserted. Either way, the outcome is broadcast locally as PREFIX plus
 * "RINGTONE_SET" or "ERROR".
 */
package com.IxriVia.sansinternet;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to shared storage (Ringtones, Notifications or Alarms), registers it in the
 * MediaStore and makes it the default sound of that type. Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.IxriVia.sansinternet.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type counts as a ringtone, and any type other than notification or alarm is
		// stored under Ringtones.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = "ERROR";
		Uri uri = null;
		try {
			String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
					: (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
			ContentValues values = new ContentValues();
			// The file name is whatever follows the last '/'. For example, "sub/quiet_morning.ogg"
			// gives "quiet_morning.ogg". A uri with no slash is used whole, because lastIndexOf
			// returns -1 and -1 + 1 is 0.
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, item.uri.substring(item.uri.lastIndexOf('/') + 1));
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			// The row is created before copying so that openOutputStream has a target. uri is
			// declared outside the try so that the catch can remove a row that was only partly
			// written.
			uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// The source is an asset (prefixed with the folder when the folder is non-empty), an
			// http or https address matched without regard to case, or otherwise a local file
			// path.
			InputStream in = item.isAsset() ? getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri)
					: item.uri.matches("(?i)https?://.*") ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
			OutputStream out = getContentResolver().openOutputStream(uri);
			try {
				byte[] buffer = new byte[16384];
				// Copies 16 KB at a time until read no longer returns a positive count.
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			// The default is set only after the whole copy succeeded, so a failed copy never
			// becomes the active sound.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = "RINGTONE_SET";
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			if (uri != null) {
				getContentResolver().delete(uri, null, null);
			}
		}
		// The action is the full PREFIX plus the result, so a receiver must listen for both full
		// names. The DEFAULT category is added to the answer.
		Intent answer = new Intent(PREFIX + result);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}

}
