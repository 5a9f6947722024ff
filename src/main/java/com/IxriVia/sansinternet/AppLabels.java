/*
 * Static helpers that read the theme's primary colour and the app's label from a context.
 */
package com.IxriVia.sansinternet;

import android.content.Context;

/**
 * The app's name, for texts that speak of the app rather than a track.
 */
public final class AppLabels {

	private AppLabels() {
	}

	/** The theme's primary colour. */
	public static int getThemeColor(Context context) {
		return ThemeUtils.resolveColor(context, R.attr.colorPrimary);
	}

	/** The app's label; a plain text carries no colour, so themeColor doesn't change it. */
	public static String getLabel(Context context, int themeColor) {
		// loadLabel returns a CharSequence from the package manager, and toString drops any
		// styling it carries.
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

}
