/*
 * Stand-in for the ad service the screens call: it loads and shows no ads, and keeps the
 * screens' ad area empty and out of the way.
 */
package com.IxriVia.sansinternet;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {

	private AdManager() {
	}

	/** Would load an ad into the layout; the stand-in leaves it empty and hidden. */
	public static void attach(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.setVisibility(View.GONE);
		}
	}

	/** Would reload the ads; there are none. */
	public static void reset() {
	}

}
