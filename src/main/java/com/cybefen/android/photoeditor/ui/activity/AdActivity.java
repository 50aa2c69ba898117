package com.cybefen.android.photoeditor.ui.activity;

import android.app.Activity;

/**
 * Stand-in for the ad network's base activity: the ad service is not rebuilt here, so initAd()
 * shows no ad and leaves the layout as it is.
 */
public class AdActivity extends Activity {
	/**
	 * Empty on purpose of the code as shown: callers may invoke it at any point and nothing
	 * changes.
	 */
	protected void initAd() {
	}
}
