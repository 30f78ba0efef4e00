/*
 * Tests the editors for new threads and replies, and the emoticon picker, against the forum server
 * started by ServerTest. Each test fills the editor's fields, clicks submit, and checks the toast
 * and whether the screen finished. It then reads the result back from the server through a
 * ForumCore. Before each test the splash screen runs, which creates the photo folder, and bob's
 * thread in forum 50 is seeded for the reply tests to answer. Posts are sent as alice, the user
 * name ServerTest sets.
 */
package com.lornerex.WujiForum;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.MediaScanner;

@RunWith(RobolectricTestRunner.class)
public class WritingTest extends ServerTest {
	private final ForumCore core = new ForumCore(app);
	private int tid;

	@Before
	public void splashAndThread() {
		Robolectric.buildActivity(SplashActivity.class).setup();
		tid = server.newThread("bob", "50", "人像", "第一帖", null, null);
	}

	private ArrayList<Map<String, Object>> posts() {
		// Returns the seeded thread's posts, with the first post at index 0 and the replies after
		// it.
		return core.getPostList(tid, 0, 0, 0, 0, 0);
	}

	private NewPostActivity reply(int fid, String quote) {
		return open(NewPostActivity.class, "tid", tid, "fid", fid, "title", "人像", "quote", quote);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void newThreadIsSentAndListedButEmptyTitleIsRefused() {
		NewThreadActivity a = open(NewThreadActivity.class, "fid", 47, "ftitle", "作品展示");
		assertEquals("发帖 : 作品展示", a.getTitle().toString());
		type(a, R.id.info, "正文 & 100%");
		click(a, R.id.submit);
		// An empty title is refused, while the typed body is kept.
		assertEquals("标题不能为空", toast());
		assertFalse(a.isFinishing());
		assertEquals("正文 & 100%", ((EditText) a.findViewById(R.id.info)).getText().toString());

		type(a, R.id.title, "新主题");
		click(a, R.id.submit);
		assertEquals("发表成功", toast());
		assertTrue(a.isFinishing());
		Map<String, Object> listed = core.getThreadList("47", 0).get(0);
		assertEquals("新主题", listed.get("title"));
		assertEquals("alice", listed.get("username"));
		int created = (Integer) listed.get("tid");
		// The body reaches the server unchanged, ampersand and percent sign included.
		assertEquals("正文 & 100%", core.getPostList(created, 0, 0, 0, 0, 0).get(0).get("pagetext"));

		server.stop();
		NewThreadActivity offline = open(NewThreadActivity.class, "fid", 47, "ftitle", "作品展示");
		type(offline, R.id.title, "标题");
		type(offline, R.id.info, "内容");
		click(offline, R.id.submit);
		// With the server down, the submit fails with an error toast and the editor stays open for
		// a retry.
		assertTrue(toast().startsWith("意外错误,提交失败"));
		assertFalse(offline.isFinishing());
	}

	@Test
	public void replyStartsAfterQuoteAndIsSentButEmptyBodyIsRefused() {
		NewPostActivity a = reply(50, "[quote=bob]第一帖[/quote]\n");
		EditText info = a.findViewById(R.id.info);
		assertEquals("回复 : 人像", a.getTitle().toString());
		// The quote is loaded into the body with the caret at its end, so typing goes after it.
		assertEquals(info.length(), info.getSelectionStart());
		info.append("同意");
		click(a, R.id.submit);
		assertEquals("回复成功", toast());
		assertTrue(a.isFinishing());
		Map<String, Object> post = posts().get(1);
		// The quote's trailing newline is stored as <br/>, and the reply becomes post 2 of the
		// thread.
		assertEquals("[quote=bob]第一帖[/quote]<br/>同意", post.get("pagetext"));
		assertEquals(2, post.get("step"));
		assertEquals("alice", post.get("username"));

		a = reply(50, "");
		click(a, R.id.submit);
		assertEquals("内容不能为空", toast());
		assertFalse(a.isFinishing());
		// The empty reply was never sent, so the thread still has two posts.
		assertEquals(2, posts().size());
	}

	@Test
	public void scoreIsOfferedInForums47And50AndSentWithTheReply() {
		// Scoring is offered in forums 47 and 50 only; forum 48 disables the button.
		assertFalse(reply(48, "").findViewById(R.id.scoreBtn).isEnabled());
		NewPostActivity plain = reply(47, "");
		assertTrue(plain.findViewById(R.id.scoreBtn).isEnabled());
		type(plain, R.id.info, "不评分");
		// A reply sent without a chosen score is stored with score 0.
		click(plain, R.id.submit);

		NewPostActivity a = reply(50, "");
		ImageView mark = a.findViewById(R.id.imagescore);
		for (int item : new int[] { 1, 7 }) {
			click(a, R.id.scoreBtn);
			AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			assertEquals(11, d.getListView().getAdapter().getCount());
			shadowOf(d).clickOnItem(item);
			idle();
			// The dialog offers eleven scores. Item 1 shows icon g4 and item 7 shows icon b2, and
			// the later choice replaces the earlier one.
			assertEquals(item == 1 ? R.drawable.g4 : R.drawable.b2, shadowOf(mark.getDrawable()).getCreatedFromResId());
		}
		type(a, R.id.info, "差");
		click(a, R.id.submit);
		assertEquals(0, posts().get(1).get("score"));
		assertEquals(-2, posts().get(2).get("score"));
		// The reply goes out with the last chosen score, -2, which is also the thread's score sum.
		assertEquals(-2, core.getThreadList("50", 0).get(0).get("sumscore"));
	}

	/** The picture that the stand-in serves for a post, or null. */
	private BufferedImage uploaded(Map<String, Object> post) throws IOException {
		String path = post.get("uploadfp").toString();
		// An empty uploadfp means the post has no picture. Otherwise the picture is fetched under
		// /forum/.
		return path.isEmpty() ? null : ImageIO.read(new URL(server.base() + "/forum/" + path));
	}

	private static File jpeg(String path, int width, int height) throws IOException {
		File f = new File(path);
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", f);
		return f;
	}

	/** Plays the gallery's part: answers the pick that photoBtn starts. */
	private static void pick(Activity a, int result, Uri picture) {
		click(a, R.id.photoBtn);
		// The photo button asks for content with ACTION_GET_CONTENT, and the test answers with the
		// given result and picture Uri.
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(a).receiveResult(pick, result, new Intent().setData(picture));
	}

	private BufferedImage submitThread(Activity a, String title) throws IOException {
		type(a, R.id.title, title);
		type(a, R.id.info, "看图");
		click(a, R.id.submit);
		// The new thread is the first one listed in forum 47, and its first post carries any
		// picture.
		int created = (Integer) core.getThreadList("47", 0).get(0).get("tid");
		return uploaded(core.getPostList(created, 0, 0, 0, 0, 0).get(0));
	}

	@Test
	public void galleryPictureIsShrunkPreviewedAndUploadedButCancelDropsIt() throws IOException {
		Uri picture = Uri.fromFile(jpeg(app.getCacheDir() + "/big.jpg", 1600, 1200));
		NewThreadActivity a = open(NewThreadActivity.class, "fid", 47, "ftitle", "作品展示");
		LinearLayout mess = a.findViewById(R.id.mess);
		pick(a, Activity.RESULT_OK, picture);
		assertNotNull(mess.findViewById(R.id.att));
		// A cancelled pick removes the preview, so the thread goes out without a picture.
		pick(a, Activity.RESULT_CANCELED, null);
		assertNull(mess.findViewById(R.id.att));
		assertNull(submitThread(a, "无图"));

		a = open(NewThreadActivity.class, "fid", 47, "ftitle", "作品展示");
		pick(a, Activity.RESULT_OK, picture);
		BufferedImage sent = submitThread(a, "有图");
		// A 1600 by 1200 picture is sent at 800 by 600, with both sides halved.
		assertEquals(800, sent.getWidth());
		assertEquals(600, sent.getHeight());

		a = open(NewThreadActivity.class, "fid", 47, "ftitle", "作品展示");
		pick(a, Activity.RESULT_OK, Uri.fromFile(jpeg(app.getCacheDir() + "/exact.jpg", 800, 600)));
		// A picture that is already 800 by 600 keeps a live preview bitmap.
		assertFalse(((BitmapDrawable) ((ImageView) a.findViewById(R.id.att)).getDrawable()).getBitmap().isRecycled());
	}

	@Test
	public void cameraPictureIsUploadedWithTheReply() throws IOException {
		// MediaScanner is registered as the provider for the MediaStore authority before the
		// camera is used.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		NewPostActivity a = reply(50, "");
		click(a, R.id.cameraBtn);
		Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The capture output Uri points inside the photo folder that the splash screen created.
		assertTrue(out.getPath().startsWith(SplashActivity.dirName));
		// Writing a 300 by 400 JPEG to that path plays the camera's part.
		jpeg(out.getPath(), 300, 400);
		shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
		assertNotNull(a.findViewById(R.id.att));
		type(a, R.id.info, "拍的");
		click(a, R.id.submit);
		BufferedImage sent = uploaded(posts().get(1));
		assertEquals(300, sent.getWidth());
		// That picture is uploaded at its own size, 300 by 400.
		assertEquals(400, sent.getHeight());
	}

	@Test
	public void emoticonIsInsertedAtTheCaretOnlyWhenBodyHasFocus() {
		NewPostActivity a = reply(50, "引文\n");
		EditText info = a.findViewById(R.id.info);
		a.findViewById(R.id.submit).requestFocus();
		click(a, R.id.emotionBtn);
		assertEquals("焦点不在内容框内，只能在内容框插入表情！", toast());
		// With focus outside the body the picker is not opened; only a toast appears.
		assertNull(shadowOf(a).getNextStartedActivityForResult());

		info.requestFocus();
		// The caret sits after the two characters 引文, before the newline.
		info.setSelection(2);
		click(a, R.id.emotionBtn);
		Intent open = shadowOf(a).getNextStartedActivityForResult().intent;
		EmotionActivity grid = open(EmotionActivity.class, open);
		GridView g = grid.findViewById(R.id.gridview);
		assertEquals(30, g.getAdapter().getCount());
		// Tapping grid item 2 returns its code and finishes the picker. The test hands that result
		// back to the editor, which inserts :cry: at the caret.
		g.performItemClick(null, 2, 2);
		assertTrue(grid.isFinishing());
		shadowOf(a).receiveResult(open, shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());
		assertEquals("引文:cry:\n", info.getText().toString());
	}

	@Test
	public void backClosesEditorsWithoutSending() {
		for (Activity a : new Activity[] { open(NewThreadActivity.class, "fid", 50, "ftitle", ""), reply(50, "") }) {
			type(a, R.id.info, "不发了");
			click(a, R.id.backBtn);
			assertTrue(a.isFinishing());
		}
		// Back sends nothing: forum 50 still has only the seeded thread, and that thread has only
		// its first post.
		assertEquals(1, core.getThreadList("50", 0).size());
		assertEquals(1, posts().size());
	}
}
