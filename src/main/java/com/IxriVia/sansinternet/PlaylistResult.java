/*
 * Holds the numbers from a Shoutcast status page. parse builds a result from the page text, and
 * empty() hands out one shared instance whose counters are all 0 and whose description is "",
 * standing for "no statistics".
 */
package com.IxriVia.sansinternet;

/**
 * The statistics on a Shoutcast server's status page (7.html) for a live stream.
 */
public class PlaylistResult {

	/**
	 * Built by the default constructor, so every counter is 0 and the description is "".
	 */
	private static final PlaylistResult EMPTY = new PlaylistResult();

	/** Non-zero when the server's source is up. */
	public int online;
	public int currentListeners;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	private String description = "";

	/** The one result that stands for no statistics; callers compare with it by reference. */
	public static PlaylistResult empty() {
		return EMPTY;
	}

	/** The song now playing, "" if none. */
	public String getDescription() {
		return description;
	}

	/**
	 * Parses the body of a status page: current listeners, status, peak, max, unique listeners,
	 * bitrate and song, comma separated inside the page's body. Null if it isn't one.
	 */
	static PlaylistResult parse(String page) {
		// Example: "<html><body>5,1,9,100,4,128,Evening Show</body></html>" loses its tags and
		// becomes "5,1,9,100,4,128,Evening Show". The limit of 7 keeps any commas in the song name
		// inside the last field, so "Song, Part 2" stays whole.
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// A page with fewer than six commas, such as an ordinary HTML page, is not a status page.
		if (fields.length < 7) {
			return null;
		}
		try {
			PlaylistResult result = new PlaylistResult();
			result.currentListeners = Integer.parseInt(fields[0].trim());
			result.online = Integer.parseInt(fields[1].trim());
			result.peakListeners = Integer.parseInt(fields[2].trim());
			result.maxListeners = Integer.parseInt(fields[3].trim());
			result.uniqueListeners = Integer.parseInt(fields[4].trim());
			result.bitrate = Integer.parseInt(fields[5].trim());
			result.description = fields[6].trim();
			return result;
		} catch (NumberFormatException e) {
			return null;
		}
	}

}
