/*
 * Drives the main forum screen and the splash screen under Robolectric and checks what they start,
 * show and store. Each test builds a fresh activity, acts on its views or keys, and idles the main
 * looper so posted work and dialogs run. It then inspects the started intents, toasts, dialogs and
 * the static settings on WujiForum. Settings reach the screens through the default shared
 * preferences, which a test edits before opening a screen or calling getconfig. The @Before step
 * installs an active Wi-Fi network, because the screen reads the network type when it starts.
 */
package com.lornerex.WujiForum;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RadioButton;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * These are the same default preferences the screens read. Edits use commit() so that the next
	 * activity or getconfig call sees them at once.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/** Robolectric's own network infos carry no type name, which WujiForum reads. */
	static void network(String typeName) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The info is built connected and available. For a null type name it is still built but
		// never installed.
		NetworkInfo info = ShadowNetworkInfo.newInstance(null, 0, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(info, "mTypeName", typeName);
		// A null type name leaves no active network at all, which is how the missing-network toast
		// is reached.
		shadowOf(cm).setActiveNetworkInfo(typeName == null ? null : info);
	}

	@Before
	public void onWifi() {
		network("WIFI");
	}

	private WujiForum open() {
		// setup() drives the activity through create, start and resume, so each call reads the
		// current preferences anew.
		return Robolectric.buildActivity(WujiForum.class).setup().get();
	}

	private static String title(ExpandableListAdapter a, int group, int child) {
		// A negative child index selects the group row itself. Rows are maps whose "title" entry
		// holds the label, so title(a, 0, -1) is the label of group 0.
		Object item = child < 0 ? a.getGroup(group) : a.getChild(group, child);
		return ((Map<?, ?>) item).get("title").toString();
	}

	private static AlertDialog click(View v) {
		v.performClick();
		// Idling lets the click's dialog be shown before it is fetched. When nothing was shown,
		// the result is null.
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		// Idling after the button lets its listener finish starting an activity or finishing the
		// screen before the test checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launcherSplashCreatesPhotoDirAndOpensMainScreenAfterTwoSeconds() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class, launch).setup();
		assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
		assertTrue(new File(SplashActivity.dirName).isDirectory());
		// Nothing is started until the clock moves, so the hand-over to the main screen is delayed
		// rather than immediate.
		assertNull(shadowOf(c.get()).getNextStartedActivity());
		// Advancing the paused looper by two seconds fires the delayed start.
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		assertEquals(WujiForum.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void forumTreeFollowsPreferencesAndLeavesOutUncheckedEntries() {
		ExpandableListAdapter a = open().getExpandableListAdapter();
		assertEquals(3, a.getGroupCount());
		assertEquals("摄影论坛", title(a, 0, -1));
		assertEquals(3, a.getChildrenCount(0));
		assertEquals("人像摄影", title(a, 0, 1));
		assertEquals("最新回复", title(a, 1, 1));
		assertEquals("我的主题", title(a, 2, 0));

		// Clearing f50 and f200 drops one child from the first group (3 to 2) and one whole group
		// (3 to 2). The shifted indices are checked below.
		prefs.edit().putBoolean("f50", false).putBoolean("f200", false).commit();
		a = open().getExpandableListAdapter();
		assertEquals(2, a.getGroupCount());
		assertEquals(2, a.getChildrenCount(0));
		assertEquals("器材讨论", title(a, 0, 1));
		assertEquals("我的", title(a, 1, -1));
		assertEquals(2, a.getChildrenCount(1));
	}

	@Test
	public void openingForumStartsThreadListButUserListsNeedName() {
		WujiForum act = open();
		ExpandableListView lv = act.getExpandableListView();
		lv.expandGroup(0);
		// With group 0 expanded, flat position 0 is its header and position 1 is its first child,
		// the forum with fid 47.
		lv.performItemClick(null, 1, 0);
		Intent i = shadowOf(act).getNextStartedActivity();
		assertEquals(ThreadListActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(47, i.getIntExtra("fid", 0));
		assertEquals("作品展示", i.getStringExtra("title"));

		lv.collapseGroup(0);
		lv.expandGroup(2);
		// With only group 2 expanded, positions 0 to 2 are the three headers and position 3 is
		// group 2's first child. That is a per-user list that needs a user name, so only a toast
		// follows.
		lv.performItemClick(null, 3, 0);
		assertEquals(app.getString(R.string.s_nouser), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(act).getNextStartedActivity());
	}

	@Test
	public void searchByTopicOrUserStartsThreadListWithPrefixedKeyword() {
		WujiForum act = open();
		AlertDialog d = click(act.findViewById(R.id.searchBtn));
		((EditText) d.findViewById(R.id.keyword)).setText("镜头");
		press(d, AlertDialog.BUTTON_POSITIVE);
		Intent i = shadowOf(act).getNextStartedActivity();
		assertEquals(ThreadListActivity.class.getName(), i.getComponent().getClassName());
		// The topic radio is the default choice, so the keyword goes out with a k_ prefix.
		assertEquals("k_镜头", i.getStringExtra("keyword"));
		assertEquals("搜索主题:镜头", i.getStringExtra("title"));

		d = click(act.findViewById(R.id.searchBtn));
		((EditText) d.findViewById(R.id.keyword)).setText("alice");
		((RadioButton) d.findViewById(R.id.user)).setChecked(true);
		// Checking the user radio switches the prefix to u_ and the title to the user's-threads
		// form.
		press(d, AlertDialog.BUTTON_POSITIVE);
		i = shadowOf(act).getNextStartedActivity();
		assertEquals("u_alice", i.getStringExtra("keyword"));
		assertEquals("alice的主题", i.getStringExtra("title"));
	}

	@Test
	public void aboutShowsUpdateTitleAndRenderedHtml() {
		AlertDialog d = click(open().findViewById(R.id.aboutBtn));
		assertEquals(app.getString(R.string.s_update), shadowOf(d).getTitle().toString());
		String msg = shadowOf(d).getMessage().toString();
		assertTrue(msg.startsWith("WujiForum 1.0"));
		// The message contains no raw <b> tag, which shows the HTML was rendered into styled text.
		assertFalse(msg.contains("<b>"));
	}

	@Test
	public void quitButtonAndBackKeyAskBeforeFinishing() {
		WujiForum act = open();
		AlertDialog d = click(act.findViewById(R.id.quitBtn));
		assertEquals(app.getString(R.string.s_quit_tip), shadowOf(d).getMessage().toString());
		// The negative button dismisses the confirmation and keeps the screen open. The positive
		// button below is what finishes it.
		press(d, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(act.isFinishing());

		// The back key raises the same confirmation without a looper idle, so the dialog is
		// fetched straight away.
		act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		press(d, AlertDialog.BUTTON_POSITIVE);
		assertTrue(act.isFinishing());
	}

	@Test
	public void settingsAreReadBackOnReturnFromConfig() {
		WujiForum act = open();
		act.findViewById(R.id.configBtn).performClick();
		// The config button starts ConfigActivity for a result. Its intent is reused both to build
		// that screen and to deliver the result back.
		Intent config = shadowOf(act).getNextStartedActivityForResult().intent;
		ConfigActivity ca = Robolectric.buildActivity(ConfigActivity.class, config).setup().get();
		ListPreference click = (ListPreference) ca.findPreference("con_click_a");
		assertEquals("查看帖子", click.getEntry());

		prefs.edit().putString("con_username", "alice").putString("con_title_size", "40")
				.putString("con_author_size", "3").putString("con_web_size", "20")
				.putString("con_click_a", "0").putString("con_nopic", "2").putBoolean("con_order", true).commit();
		// Delivering RESULT_OK makes WujiForum reread the preferences. A title size of 40 comes
		// back as 32 and an author size of 3 as 6, while a web size of 20 is kept as given. The
		// "2" picture choice yields nopic 0 here on Wi-Fi.
		shadowOf(act).receiveResult(config, ConfigActivity.RESULT_OK, null);
		assertEquals("alice", WujiForum.username);
		assertEquals(32, WujiForum.title_size);
		assertEquals(6, WujiForum.author_size);
		assertEquals(20, WujiForum.web_size);
		assertEquals(0, WujiForum.plmode);
		assertEquals(1, WujiForum.order);
		assertEquals(0, WujiForum.nopic);

		// A single value that is not a number makes getconfig fall back on the other settings too.
		// Title size, plmode and order return to 16, 1 and 0, although only the web size was
		// changed.
		prefs.edit().putString("con_web_size", "big").commit();
		act.getconfig();
		assertEquals(16, WujiForum.title_size);
		assertEquals(14, WujiForum.web_size);
		assertEquals(1, WujiForum.plmode);
		assertEquals(0, WujiForum.order);
		assertEquals(0, WujiForum.nopic);
	}

	@Test
	public void automaticPicturesAreOffOnMobileAndMissingNetworkIsToasted() {
		// On a mobile network automatic pictures are turned off, giving nopic 1.
		network("MOBILE");
		open();
		assertEquals(1, WujiForum.nopic);

		network(null);
		open();
		assertEquals(app.getString(R.string.s_no_active_network), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void closingEmptiesCacheOnlyWhenSettingIsOn() throws Exception {
		ActivityController<WujiForum> c = Robolectric.buildActivity(WujiForum.class).setup();
		File kept = new File(app.getCacheDir(), "kept");
		assertTrue(kept.createNewFile());
		// With con_clearcache unset, destroying the screen leaves files in the cache directory.
		c.destroy();
		assertTrue(kept.exists());

		// Once the setting is on, the next screen's destroy removes the same file.
		prefs.edit().putBoolean("con_clearcache", true).commit();
		c = Robolectric.buildActivity(WujiForum.class).setup();
		c.destroy();
		assertFalse(kept.exists());
	}

	@Test
	public void menuKeyCollapsesAndRestoresBottomBar() {
		WujiForum act = open();
		View bar = act.findViewById(R.id.tweet_bottom_bar);
		assertTrue(bar.getHeight() > 0);
		act.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		// The idle lets the bar's size change run before its height is read. A second menu press
		// brings the height back above zero.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, bar.getHeight());
		act.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(bar.getHeight() > 0);
	}
}
