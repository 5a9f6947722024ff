/*
 * Runs the start-up shared by the audio screens. onCreate sets the layout through the abstract
 * setContentView, then shows or hides the action bar and turns on Up when isParentReachable allows
 * it. onPostCreate passes the subclass its toolbar colours and posts onDelayedAdLoad to run later.
 * Up goes to the first name in getParentClassNamesArray, and subclasses steer each step by
 * overriding the boolean hooks.
 */
package com.IxriVia.sansinternet;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: sets the screen's content view, the action bar with Up to the
 * parent the screen names, and hands the screen its toolbar colours and the delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Tells whether a screen's parent can be opened. */
	public static class ParentChecker {

		/** True when the first parent class the screen names is an activity of this app. */
		public boolean isReachable(Activity activity, String style) {
			// The cast means only AndromoActivity screens can be checked; a null or empty array
			// means there is no parent.
			String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
			if (parents == null || parents.length == 0) {
				return false;
			}
			try {
				// getActivityInfo throws NameNotFoundException when no activity of that class name
				// is declared in this app's package, so returning normally proves the parent
				// exists.
				activity.getPackageManager().getActivityInfo(new ComponentName(activity, parents[0]), 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}
	}

	/** Sets the screen's layout; called from onCreate. */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	public abstract String[] getParentClassNamesArray();

	protected boolean isToolbarEnabled() {
		return true;
	}

	/** True when the screen colours the status bar itself from the theme. */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Defaults to false, which leaves the Up arrow off and makes onOptionsItemSelected pass home
	 * presses to the superclass.
	 */
	protected boolean isParentReachable() {
		return false;
	}

	/** A detail screen goes back on Up; any other opens its parent. */
	protected boolean isDetailActivity() {
		return false;
	}

	/** The colours of the toolbar and the status bar, from the theme; Color.WHITE if none. */
	protected void onToolbarSwatchReady(int toolbarSwatchColor, int statusBarSwatchColor) {
	}

	/** Called once the screen is shown, to load its ads. */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ConnectionChecker.init(this);
		setContentView();
		// The bar is looked up only after setContentView has run; a screen without one skips both
		// bar steps.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (!isToolbarEnabled()) {
				actionBar.hide();
			}
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
		if (getHandleCustomWindowColor()) {
			getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		int toolbarColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
		// A colorPrimary that resolves to 0 falls back to Color.WHITE, and the status bar colour
		// passed here is always white.
		onToolbarSwatchReady(toolbarColor != 0 ? toolbarColor : Color.WHITE, Color.WHITE);
		// Posting to the decor view runs the ad load on a later pass of the main loop, after
		// onPostCreate and the rest of start-up have returned.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	/** The screens' menu after they inflated their own; this base adds no items of its own. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
		// inflater and addBaseItems are not read; the result is the superclass's answer for the
		// menu alone.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			// A non-detail screen opens its parent with CLEAR_TOP, which closes the screens above
			// an existing parent instance; either way this screen then finishes.
			if (!isDetailActivity()) {
				startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
