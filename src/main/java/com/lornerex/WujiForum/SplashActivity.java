/*
 * Shows the splash layout for 2000 ms, then starts WujiForum and finishes itself. Meanwhile
 * onCreate creates a photo temp directory on external storage when it is missing, and records its
 * path in the static dirName.
 */
package com.lornerex.WujiForum;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;

import java.io.File;

public class SplashActivity extends Activity {
	static String dirName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		Handler handler = new Handler();
		handler.postDelayed(new splashhandler(), 2000);
			File SDFile = Environment.getExternalStorageDirectory();
			dirName = SDFile.getAbsolutePath() + "/lornerex/forum/phototemp/";
			File MyDir = new File(dirName);
			if (!MyDir.exists()) {
				MyDir.mkdirs();
			}
	}

	class splashhandler implements Runnable {
		public void run() {
			startActivity(new Intent(getApplication(), WujiForum.class));
			// Finishing removes the splash from the back stack, so Back from WujiForum does not
			// return here.
			SplashActivity.this.finish();
		}
	}
}
