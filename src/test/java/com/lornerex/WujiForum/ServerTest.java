/*
 * Base for tests that run screens against a forum server started inside the JVM for each test.
 * Before each test it starts the server on a free port, points WujiForum.ttUrl at it and resets
 * the static user and display settings, so no test sees another's values. After each test it stops
 * the server and clears the proxy properties. Its helpers open screens and click views, then idle
 * the main looper.
 */
package com.lornerex.WujiForum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.ForumServer;

/** Runs the screens against the forum server's stand-in, started in this JVM. */
abstract class ServerTest {
	final Context app = RuntimeEnvironment.getApplication();
	ForumServer server;

	@Before
	public void startServer() throws IOException {
		server = ForumServer.start(0);
		WujiForum.ttUrl = server.base() + "/3G/";
		WujiForum.username = "alice";
		WujiForum.password = "secret";
		WujiForum.plmode = 1;
		WujiForum.order = 0;
		WujiForum.nopic = 0;
		// The AsyncTasks still run on a background thread; the test waits for it.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			Thread t = new Thread(task);
			t.start();
			try {
				// Joining blocks the test thread until doInBackground is done. The task's result
				// step is then queued on the main looper, where idle() runs it.
				t.join();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts an activity with extras given as name, value pairs, and lets its loads finish. */
	static <T extends Activity> T open(Class<T> type, Object... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
		// Extras come as name, value pairs. An Integer value becomes an int extra, and anything
		// else is cast to String.
		for (int i = 0; i < extras.length; i += 2) {
			if (extras[i + 1] instanceof Integer)
				intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
			else
				intent.putExtra((String) extras[i], (String) extras[i + 1]);
		}
		return open(type, intent);
	}

	static <T extends Activity> T open(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	static View row(Activity a, int position) {
		ListView list = a.findViewById(android.R.id.list);
		// Builds the row view from the adapter, so any position works whether or not it is on
		// screen.
		return list.getAdapter().getView(position, null, list);
	}

	/** The text of a TextView in a list row. */
	static CharSequence text(Activity a, int position, int id) {
		return ((TextView) row(a, position).findViewById(id)).getText();
	}

	static int rows(Activity a) {
		return ((ListView) a.findViewById(android.R.id.list)).getAdapter().getCount();
	}
}
