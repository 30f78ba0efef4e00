/*
 * Tests the reading screens (the thread list, the post list and the single-post view) against the
 * forum server that ServerTest starts. Each test seeds threads and replies directly on the server
 * and opens a screen with extras through open(), which waits for its loads. It then reads rows
 * from the list adapter, button states, started intents and toasts. Behaviour that depends on
 * settings is chosen through the static WujiForum fields, such as plmode and password, or through
 * the BUID preference. Both lists hold twenty rows per page.
 */
package com.lornerex.WujiForum;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest extends ServerTest {
	private int thread(String user, String fid, String title) {
		// Each seeded thread gets the same first post and no picture, and the server's new thread
		// id is returned.
		return server.newThread(user, fid, title, "第一帖", null, null);
	}

	private void replies(int tid, int count) {
		// Replies come from bob and carry no score and no picture. Each one adds one to the
		// thread's reply count.
		for (int i = 0; i < count; i++)
			server.newReply("bob", tid, "回复" + i, false, 0, null, null);
	}

	private static String author(Activity a, int position) {
		return text(a, position, R.id.author).toString();
	}

	/** The titles that a thread list shows, without their counters. */
	private static List<String> titles(Object... extras) {
		ThreadListActivity a = open(ThreadListActivity.class, extras);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < rows(a); i++)
			titles.add(text(a, i, R.id.title).toString().replaceAll(" \\[.*", ""));
		return titles;
	}

	@Test
	public void threadListPagesTwentyAtATimeWithCountsScoresAndDates() {
		for (int i = 1; i <= 20; i++)
			thread("bob", "47", "主题" + i);
		// Created last, the hot thread heads page one. With 21 threads in total, the oldest one,
		// 主题1, is pushed to page two.
		int hot = thread("alice", "47", "热帖");
		replies(hot, 51);
		// The scored reply brings the total to 52 replies and a score sum of 3, which is shown as
		// (+3) ahead of the title.
		server.newReply("bob", hot, "好", true, 3, null, null);
		ThreadListActivity a = open(ThreadListActivity.class, "fid", 47, "title", "作品展示");
		assertEquals("作品展示", a.getTitle().toString());
		assertEquals(20, rows(a));
		Spanned title = (Spanned) text(a, 0, R.id.title);
		assertEquals("(+3)热帖 [52/0]", title.toString());
		int at = title.toString().indexOf("52");
		// Only the reply count 52 is coloured red. The second count, after the slash, carries no
		// colour span.
		assertEquals(Color.RED, title.getSpans(at, at + 2, ForegroundColorSpan.class)[0].getForegroundColor());
		assertEquals(0, title.getSpans(at + 3, at + 4, ForegroundColorSpan.class).length);
		assertTrue(text(a, 0, R.id.info).toString().startsWith("alice  发表于:20"));
		assertTrue(text(a, 0, R.id.info2).toString().startsWith("bob  回复于:20"));
		assertTrue(a.findViewById(R.id.rightBtn).isEnabled());
		assertFalse(a.findViewById(R.id.leftBtn).isEnabled());

		// Page two holds only the oldest thread, so the right button is off and the left one is
		// on.
		click(a, R.id.rightBtn);
		assertEquals("主题1 [0/0]", text(a, 0, R.id.title).toString());
		assertFalse(a.findViewById(R.id.rightBtn).isEnabled());
		assertTrue(a.findViewById(R.id.leftBtn).isEnabled());
		thread("bob", "47", "新帖");
		// Refresh reloads the current page. With 22 threads, page two now holds two rows, 主题2 and
		// 主题1.
		click(a, R.id.reflashBtn);
		assertEquals(2, rows(a));
		click(a, R.id.leftBtn);
		assertEquals("新帖 [0/0]", text(a, 0, R.id.title).toString());
		click(a, R.id.backBtn);
		assertTrue(a.isFinishing());
	}

	@Test
	public void emptyLaterPageKeepsListButEmptyFirstPageCloses() {
		for (int i = 0; i < 20; i++)
			thread("bob", "47", "主题" + i);
		ThreadListActivity a = open(ThreadListActivity.class, "fid", 47, "title", "作品展示");
		// With exactly twenty threads the right button is still enabled. The empty second page
		// only raises the network-error toast and leaves page one's rows in place.
		click(a, R.id.rightBtn);
		assertEquals(app.getString(R.string.s_neterror), ShadowToast.getTextOfLatestToast());
		assertEquals(20, rows(a));
		assertFalse(a.isFinishing());
		thread("bob", "47", "新帖");
		// The refresh shows the new thread at the top, so the failed move did not advance the
		// page.
		click(a, R.id.reflashBtn);
		assertEquals("新帖 [0/0]", text(a, 0, R.id.title).toString());

		// An empty first page closes the list straight away.
		assertTrue(open(ThreadListActivity.class, "fid", 48, "title", "器材讨论").isFinishing());
	}

	@Test
	public void searchesAndSpecialListsAskForTheirLists() {
		int portrait = thread("bob", "50", "人像作品");
		thread("alice", "47", "镜头测评");
		server.newReply("alice", portrait, "赞", false, 0, null, null);
		// A k_ keyword searches thread titles. The results show in italic and offer no new-thread
		// button.
		ThreadListActivity a = open(ThreadListActivity.class, "keyword", "k_镜头", "title", "搜索主题:镜头");
		Spanned title = (Spanned) text(a, 0, R.id.title);
		assertEquals(1, rows(a));
		assertEquals("镜头测评 [0/0]", title.toString());
		assertEquals(Typeface.ITALIC, title.getSpans(0, 2, StyleSpan.class)[0].getStyle());
		assertFalse(a.findViewById(R.id.newthreadBtn).isEnabled());

		// u_alice lists the thread alice started, and a_alice lists the thread she replied to.
		assertEquals(Arrays.asList("镜头测评"), titles("keyword", "u_alice", "title", ""));
		assertEquals(Arrays.asList("人像作品"), titles("keyword", "a_alice", "title", ""));
		// Lists 201 and 202 hold both threads in opposite orders. 201 puts the newer thread first,
		// while 202 puts the older one first, which is also the one with the latest reply. Lists
		// 301 and 302 give the same threads as u_ and a_ do for alice, the configured user.
		assertEquals(Arrays.asList("镜头测评", "人像作品"), titles("fid", 201, "title", ""));
		assertEquals(Arrays.asList("人像作品", "镜头测评"), titles("fid", 202, "title", ""));
		assertEquals(Arrays.asList("镜头测评"), titles("fid", 301, "title", ""));
		assertEquals(Arrays.asList("人像作品"), titles("fid", 302, "title", ""));
		assertFalse(open(ThreadListActivity.class, "fid", 302, "title", "").findViewById(R.id.newthreadBtn).isEnabled());
		assertTrue(open(ThreadListActivity.class, "fid", 50, "title", "").findViewById(R.id.newthreadBtn).isEnabled());
	}

	@Test
	public void newThreadNeedsCredentialsThenOpensEditorForTheForum() {
		thread("bob", "47", "主题");
		ThreadListActivity a = open(ThreadListActivity.class, "fid", 47, "title", "作品展示");
		// An empty password is enough to block the editor: the toast asks for credentials and no
		// activity starts.
		WujiForum.password = "";
		click(a, R.id.newthreadBtn);
		assertEquals(app.getString(R.string.s_must), ShadowToast.getTextOfLatestToast());
		assertNull(next(a));
		WujiForum.password = "secret";
		click(a, R.id.newthreadBtn);
		Intent i = next(a);
		assertEquals(NewThreadActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(47, i.getIntExtra("fid", 0));
		// The forum title travels to the editor under the ftitle extra.
		assertEquals("作品展示", i.getStringExtra("ftitle"));
	}

	@Test
	public void threadOpensPostListThatPagesAndReverses() {
		int tid = thread("alice", "47", "长帖");
		// The first reply is scored -2. With 44 more, the thread has 46 posts, which makes pages
		// of 20, 20 and 6.
		server.newReply("bob", tid, "差", true, -2, null, null);
		replies(tid, 44);
		ThreadListActivity list = open(ThreadListActivity.class, "fid", 47, "title", "作品展示");
		list.getListView().performItemClick(null, 0, 0);
		Intent i = next(list);
		assertEquals(PostListActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(tid, i.getIntExtra("tid", 0));
		assertEquals(47, i.getIntExtra("fid", 0));
		// maxpage 2 is the zero-based index of the last of three pages, matching the [1/3] title
		// below.
		assertEquals(2, i.getIntExtra("maxpage", 0));

		PostListActivity a = open(PostListActivity.class, i);
		assertEquals("[1/3]长帖", a.getTitle().toString());
		assertEquals(20, rows(a));
		assertTrue(author(a, 0).startsWith("[楼主]alice 发表于:20"));
		// Row 1 is floor 2, with its -2 score shown before the poster's name. The first post is
		// marked as the opener.
		assertTrue(author(a, 1).startsWith("[2#](-2)bob 发表于:20"));
		assertFalse(a.findViewById(R.id.leftBtn).isEnabled());
		assertTrue(a.findViewById(R.id.pageBtn).isEnabled());

		click(a, R.id.rightBtn);
		assertEquals("[2/3]长帖", a.getTitle().toString());
		assertTrue(author(a, 0).startsWith("[21#]"));
		// The page dialog counts pages from zero, so item 2 jumps to page three, which holds
		// floors 41 to 46.
		click(a, R.id.pageBtn);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
		idle();
		assertEquals("[3/3]长帖", a.getTitle().toString());
		assertEquals(6, rows(a));
		assertFalse(a.findViewById(R.id.rightBtn).isEnabled());
		click(a, R.id.leftBtn);
		assertTrue(author(a, 0).startsWith("[21#]"));
		// Reversal runs over the whole thread while the page index stays the same. Reversed, page
		// two holds floors 26 down to 7.
		click(a, R.id.orderBtn);
		assertTrue(author(a, 0).startsWith("[26#]"));
		// Refresh keeps both the page and the reversed order.
		click(a, R.id.reflashBtn);
		assertEquals("[2/3]长帖", a.getTitle().toString());
		assertTrue(author(a, 0).startsWith("[26#]"));
		// With the server gone, the move fails and the title still shows page two.
		server.stop();
		click(a, R.id.rightBtn);
		assertEquals("[2/3]长帖", a.getTitle().toString());
	}

	@Test
	public void postClickFollowsClickSettingAndRefusesHiddenPosters() {
		int tid = thread("alice", "47", "主题");
		server.newReply("bob", tid, "第一行\n第二行", false, 0, null, null);
		PostListActivity a = open(PostListActivity.class, "tid", tid, "fid", 47, "title", "主题");
		ListView lv = a.getListView();
		// plmode decides what tapping a post does: 0 opens a reply quoting it, 1 opens the post
		// view, and 2 does nothing.
		WujiForum.plmode = 0;
		lv.performItemClick(null, 1, 1);
		Intent i = next(a);
		assertEquals(NewPostActivity.class.getName(), i.getComponent().getClassName());
		// The quote wraps the post body with the poster's name and ends in a newline. The body's
		// own line break is kept.
		assertEquals("[quote=bob]第一行\n第二行[/quote]\n", i.getStringExtra("quote"));
		WujiForum.plmode = 1;
		lv.performItemClick(null, 1, 1);
		assertEquals(PostShowActivity.class.getName(), next(a).getComponent().getClassName());
		WujiForum.plmode = 2;
		lv.performItemClick(null, 1, 1);
		assertNull(next(a));

		// Each row map carries the poster's uid. Putting that uid in BUID marks the poster as
		// hidden, and tapping a hidden poster's post only shows a toast.
		String bob = ((Map<?, ?>) lv.getItemAtPosition(1)).get("uid").toString();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("BUID", bob).commit();
		WujiForum.plmode = 0;
		lv.performItemClick(null, 1, 1);
		assertEquals(app.getString(R.string.s_hide_tip), ShadowToast.getTextOfLatestToast());
		assertNull(next(a));
	}

	/** Opens a post's context menu as a long press does. */
	private static AlertDialog menu(PostListActivity a, int position) {
		ListView lv = a.getListView();
		// getChildAt indexes the visible rows, so it matches the list position only while the list
		// sits at the top.
		lv.showContextMenuForChild(lv.getChildAt(position));
		idle();
		// Robolectric shows the context menu as a dialog, which is fetched as the latest one.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void choose(AlertDialog menu, int entry) {
		shadowOf(menu).clickOnItem(entry);
		idle();
	}

	private List<String> entries(AlertDialog menu) {
		List<String> entries = new ArrayList<>();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
			entries.add(menu.getListView().getAdapter().getItem(i).toString());
		return entries;
	}

	/**
	 * Joins the labels in List.toString form so they can be compared with entries(...).toString().
	 */
	private String strings(int... ids) {
		List<String> s = new ArrayList<>();
		for (int id : ids)
			s.add(app.getString(id));
		return s.toString();
	}

	@Test
	public void contextMenuQuotesShowsAndListsThePostersThreadsAndReplies() {
		int tid = thread("alice", "47", "主题");
		replies(tid, 1);
		PostListActivity a = open(PostListActivity.class, "tid", tid, "fid", 47, "title", "主题");
		// For a visible poster the menu has seven entries in this order, and the later choices use
		// these indices.
		assertEquals(strings(R.string.s_quote, R.string.s_showpost, R.string.s_hideit, R.string.s_user_topic,
				R.string.s_user_topic2, R.string.s_user_only, R.string.s_cancel), entries(menu(a, 1)).toString());
		choose(menu(a, 1), 0);
		assertEquals("[quote=bob]回复0[/quote]\n", next(a).getStringExtra("quote"));
		choose(menu(a, 1), 1);
		// Showing a post titles its view with the thread title plus the floor label.
		assertEquals("主题[2楼]", next(a).getStringExtra("title"));
		choose(menu(a, 1), 3);
		Intent i = next(a);
		assertEquals(ThreadListActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("u_bob", i.getStringExtra("keyword"));
		assertEquals("bob的主题", i.getStringExtra("title"));
		choose(menu(a, 1), 4);
		i = next(a);
		assertEquals("a_bob", i.getStringExtra("keyword"));
		assertEquals("bob的回复", i.getStringExtra("title"));
		// The last entry, cancel, starts nothing.
		choose(menu(a, 1), 6);
		assertNull(next(a));
	}

	private static String content(Activity a, int position) {
		// Post bodies are loaded into a WebView as HTML, so the content is read from its last
		// loadDataWithBaseURL call.
		return shadowOf((WebView) row(a, position).findViewById(R.id.info)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void contextMenuHidesPosterAndShowsOnlyOnePostersPosts() {
		int tid = thread("alice", "47", "主题");
		server.newReply("bob", tid, "鲍勃一", false, 0, null, null);
		server.newReply("carol", tid, "卡罗尔", false, 0, null, null);
		server.newReply("bob", tid, "鲍勃二", false, 0, null, null);
		PostListActivity a = open(PostListActivity.class, "tid", tid, "fid", 47, "title", "主题");
		// Entry 5 keeps only the chosen poster's posts, here bob's two. A refresh brings all four
		// back.
		choose(menu(a, 1), 5);
		assertEquals(2, rows(a));
		assertTrue(content(a, 0).contains("鲍勃一") && content(a, 1).contains("鲍勃二"));
		click(a, R.id.reflashBtn);
		assertEquals(4, rows(a));

		// Entry 2 hides bob. After a refresh both of his posts show the blocked notice, while
		// carol's post remains.
		choose(menu(a, 1), 2);
		click(a, R.id.reflashBtn);
		String blocked = app.getString(R.string.s_beblock);
		assertTrue(content(a, 1).contains(blocked) && content(a, 3).contains(blocked));
		assertTrue(content(a, 2).contains("卡罗尔"));
		AlertDialog hidden = menu(a, 1);
		// A hidden poster's menu offers only reopening and cancel. Reopening clears BUID to empty.
		assertEquals(strings(R.string.s_openit, R.string.s_cancel), entries(hidden).toString());
		choose(hidden, 0);
		click(a, R.id.reflashBtn);
		assertTrue(content(a, 1).contains("鲍勃一"));
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("BUID", ""));
	}

	@Test
	public void postViewShowsPostQuotesAndSavesItsPicture() throws Exception {
		int tid = thread("alice", "47", "有图");
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		// The reply carries a 40 by 30 PNG. Its post id, pid, is kept because the saved file is
		// named after it.
		int pid = server.newReply("bob", tid, "看图", false, 0, "p.png", png.toByteArray());
		PostListActivity list = open(PostListActivity.class, "tid", tid, "fid", 47, "title", "有图");
		list.getListView().performItemClick(null, 0, 0);
		// The first post has no picture, so its view disables saving.
		assertFalse(open(PostShowActivity.class, next(list)).findViewById(R.id.saveBtn).isEnabled());
		list.getListView().performItemClick(null, 1, 1);
		PostShowActivity a = open(PostShowActivity.class, next(list));
		assertEquals("有图[2楼]", a.getTitle().toString());
		assertTrue(((TextView) a.findViewById(R.id.author)).getText().toString().startsWith("[2#]bob"));
		assertTrue(shadowOf((WebView) a.findViewById(R.id.info)).getLastLoadDataWithBaseURL().data.contains("看图"));

		// The proxy properties send the picture download through the local server's port, and
		// stopServer clears them afterwards.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + URI.create(server.base()).getPort());
		click(a, R.id.saveBtn);
		assertEquals(app.getString(R.string.s_savepic_ok), ShadowToast.getTextOfLatestToast());
		// A successful save inserts one MediaStore row named after the post id.
		assertEquals("" + pid, shadowOf(app.getContentResolver()).getInsertStatements().get(0)
				.getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
		server.stop();
		// With the server stopped, the same save ends in the error toast.
		click(a, R.id.saveBtn);
		assertEquals(app.getString(R.string.s_savepic_error), ShadowToast.getTextOfLatestToast());

		// Quoting from the post view also requires a password before the reply editor opens.
		WujiForum.password = "";
		click(a, R.id.quoteBtn);
		assertEquals(app.getString(R.string.s_must), ShadowToast.getTextOfLatestToast());
		WujiForum.password = "secret";
		click(a, R.id.quoteBtn);
		Intent i = next(a);
		assertEquals(NewPostActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("[quote=bob]看图[/quote]\n", i.getStringExtra("quote"));
		click(a, R.id.backBtn);
		assertTrue(a.isFinishing());
	}

	private static boolean key(Activity a, int code, boolean down) {
		// Builds a down or up event for the code and dispatches it to the matching handler. It
		// then idles and returns whether the activity consumed the event.
		KeyEvent e = new KeyEvent(down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, code);
		boolean consumed = down ? a.onKeyDown(code, e) : a.onKeyUp(code, e);
		idle();
		return consumed;
	}

	/** Menu collapses the bottom bar and brings it back. */
	private static void menuToggles(Activity a) {
		View bar = a.findViewById(R.id.tweet_bottom_bar);
		// The menu press must be consumed. The bar collapses to zero height, and a second press
		// restores it.
		assertTrue(key(a, KeyEvent.KEYCODE_MENU, true));
		assertEquals(0, bar.getHeight());
		key(a, KeyEvent.KEYCODE_MENU, true);
		assertTrue(bar.getHeight() > 0);
	}

	@Test
	public void volumeKeysMoveThroughListsAndPostViewAndMenuTogglesBars() {
		int tid = thread("alice", "47", "主题");
		thread("bob", "47", "主题二");
		replies(tid, 2);
		ThreadListActivity threads = open(ThreadListActivity.class, "fid", 47, "title", "");
		PostListActivity posts = open(PostListActivity.class, "tid", tid, "fid", 47, "title", "");
		// Both lists hold at least two rows, so volume down moves the selection from 0 to 1 and
		// volume up moves it back to 0. The key-up events for both keys are consumed as well.
		for (Activity a : new Activity[] { threads, posts }) {
			ListView lv = a.findViewById(android.R.id.list);
			assertTrue(key(a, KeyEvent.KEYCODE_VOLUME_DOWN, true));
			assertEquals(1, lv.getSelectedItemPosition());
			assertTrue(key(a, KeyEvent.KEYCODE_VOLUME_UP, true));
			assertEquals(0, lv.getSelectedItemPosition());
			assertTrue(key(a, KeyEvent.KEYCODE_VOLUME_UP, false) && key(a, KeyEvent.KEYCODE_VOLUME_DOWN, false));
			menuToggles(a);
		}
		posts.getListView().performItemClick(null, 0, 0);
		PostShowActivity show = open(PostShowActivity.class, next(posts));
		// Robolectric's WebView renders nothing, so its content has no height to page down through.
		WebView w = show.findViewById(R.id.info);
		// The view is scrolled one view height plus 100 down. Each volume-up moves up by one view
		// height and stops at the top: first from height+100 to 100, then to 0 rather than below
		// it.
		w.scrollTo(0, w.getMeasuredHeight() + 100);
		assertTrue(key(show, KeyEvent.KEYCODE_VOLUME_UP, true));
		assertEquals(100, w.getScrollY());
		assertTrue(key(show, KeyEvent.KEYCODE_VOLUME_UP, true));
		assertEquals(0, w.getScrollY());
		assertTrue(key(show, KeyEvent.KEYCODE_VOLUME_DOWN, true) && key(show, KeyEvent.KEYCODE_VOLUME_DOWN, false));
		menuToggles(show);
	}
}
