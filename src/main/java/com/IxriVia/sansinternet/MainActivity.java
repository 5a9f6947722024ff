/*
 * Builds its menu at creation from the activities the package manifest declares, leaving itself
 * out. It keeps the ActivityInfo list parallel to the titles, so a tap at position n opens
 * screens[n] by class name.
 */
package com.IxriVia.sansinternet;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: lists the audio screens that the manifest declares and opens the one tapped.
 * The screens name it in R.array.activity_000_classes as their parent.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

	private final List<ActivityInfo> screens = new ArrayList<ActivityInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		List<String> titles = new ArrayList<String>();
		try {
			// GET_ACTIVITIES fills the activities array. The app's own package is always
			// installed, so NameNotFoundException is treated as a broken state.
			ActivityInfo[] activities = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities;
			for (ActivityInfo info : activities) {
				// The comparison is by fully qualified class name, so only this exact class is
				// left out of the list.
				if (!info.name.equals(getClass().getName())) {
					screens.add(info);
					titles.add(getString(info.labelRes));
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// setClassName with this context uses the app's own package and the activity's fully
		// qualified name from the manifest.
		startActivity(new Intent().setClassName(this, screens.get(position).name));
	}

}
