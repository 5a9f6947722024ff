/*
 * Fetches the status page from the stream's own host on a background thread and hands the parsed
 * statistics to the listener. errorCode is written in doInBackground and read in onPostExecute. It
 * starts as ERROR_UNREADABLE and changes to ERROR_NOT_A_STATUS_PAGE only after the body has been
 * read, so a null result shows which step failed.
 */
package com.IxriVia.sansinternet;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (/7.html) of a live stream's Shoutcast server.
 */
public class ShoutcastInfoTask extends InfoTask<String> {

	/** The status page could not be read. */
	static final int ERROR_UNREADABLE = -1;
	/** The page is not a Shoutcast status page. */
	static final int ERROR_NOT_A_STATUS_PAGE = -3;

	/**
	 * Gets the statistics on the main thread. When the status page fails, onError gets the stream's
	 * address and the error code first, then onResult gets PlaylistResult.empty().
	 */
	public interface PlaylistListener {
		void onResult(PlaylistResult result);

		void onError(String html, int errorCode);
	}

	private final PlaylistListener listener;
	private String streamUrl;
	private int errorCode;

	public ShoutcastInfoTask(PlaylistListener listener) {
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(String... urls) {
		streamUrl = urls[0];
		Uri stream = Uri.parse(streamUrl);
		errorCode = ERROR_UNREADABLE;
		try {
			URL page = new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html");
			HttpURLConnection connection = (HttpURLConnection) page.openConnection();
			// Shoutcast servers answer the status page to browsers only.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				// Any answer other than 200 yields null while the error is still ERROR_UNREADABLE.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				// Reading stops early when the task is cancelled, and whatever was read is still
				// parsed.
				for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
					body.write(buffer, 0, n);
				}
				in.close();
				errorCode = ERROR_NOT_A_STATUS_PAGE;
				return PlaylistResult.parse(body.toString("UTF-8"));
			} finally {
				// Runs on every path, including the early return for a non-200 answer.
				connection.disconnect();
			}
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		if (result == null) {
			listener.onError(streamUrl, errorCode);
			// onError comes first; the shared empty result is then passed on, so onResult never
			// receives null.
			result = PlaylistResult.empty();
		}
		listener.onResult((PlaylistResult) result);
	}

}
