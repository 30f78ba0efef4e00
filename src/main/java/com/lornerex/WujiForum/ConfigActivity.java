/*
 * Shows the app's settings screen: the list is made transparent, background and scroll cache hint
 * alike, then filled from the preferences XML resource.
 */
package com.lornerex.WujiForum;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceActivity;

public class ConfigActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.s_set);
		getListView().setBackgroundColor(Color.TRANSPARENT);
		getListView().setCacheColorHint(Color.TRANSPARENT);
		addPreferencesFromResource(R.xml.preferences);
		
	}
}
