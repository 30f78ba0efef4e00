/*
 * Shows one thread's posts a page at a time. onCreate reads the thread id, forum id, last page
 * index and title from the intent, then starts a GetPostList task. The task fetches through
 * ForumCore and passes the rows to listBind, which sets the paging buttons, masks posts by hidden
 * authors and installs a PostListAdapter. Paging, refresh, sort and the author filter all reload
 * through that task and share curpage, temporder and onlyuid. Hidden authors are a comma-separated
 * uid list under the preference key BUID, which ishidden reads and block changes.
 */
package com.lornerex.WujiForum;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class PostListActivity extends ListActivity {
	private int tid;
	private int fid;
	private String title;
	/**
	 * Either 0 or 1. It is XORed with WujiForum.order, so flipping it reverses the sort for this
	 * screen only: order 1 with temporder 1 sends 0.
	 */
	private int temporder = 0;
	/**
	 * Zero-based page index sent to the fetch and shown one-based in the title.
	 */
	private int curpage = 0;
	/** The page that the list shows, to which curpage returns when a later page comes back empty. */
	private int shownpage = 0;
	/**
	 * Set by onListItemClick and onCreateContextMenu for the row last touched. block reads it to
	 * decide whether to remove or add that author, so the context menu must be built before its
	 * item is handled.
	 */
	private boolean ishide = false;
	/**
	 * Zero-based index of the last page. Page 0 to maxpage are offered, so 4 means five pages.
	 */
	public int maxpage = 0;
	/**
	 * Quoted text handed to NewPostActivity. The new-post button clears it so a fresh post carries
	 * no quote.
	 */
	public String quote = "";
	/**
	 * Author filter for reloads. Nonzero only after the only-this-user menu item, and the refresh
	 * button resets it to 0.
	 */
	private int onlyuid = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.postlist);

		Intent intent = getIntent();
		tid = intent.getIntExtra("tid", 0);
		fid = intent.getIntExtra("fid", 0);
		maxpage = intent.getIntExtra("maxpage", 0);
		title = getIntent().getExtras().getString("title");

		// First load always asks for page 0 in the global order with no author filter, whatever
		// temporder and onlyuid hold.
		new GetPostList().execute("" + tid, "" + 0, WujiForum.order + "",
				WujiForum.nopic + "", "0", "0");

		registerForContextMenu(this.getListView());

		View.OnClickListener handler = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.rightBtn:
					// curpage moves before the result is known. listBind moves it back to
					// shownpage if the new page is empty.
					curpage += 1;
					new GetPostList().execute("" + tid, "" + curpage,
							(WujiForum.order ^ temporder) + "",
							WujiForum.nopic + "", "0", onlyuid + "");
					break;

				case R.id.leftBtn:
					curpage -= 1;
					new GetPostList().execute("" + tid, "" + curpage,
							(WujiForum.order ^ temporder) + "",
							WujiForum.nopic + "", "0", onlyuid + "");
					break;

				case R.id.reflashBtn:
					// Refresh drops any author filter and, like the filter item, passes "1" as the
					// fifth argument where paging passes "0".
					onlyuid = 0;
					new GetPostList().execute("" + tid, "" + curpage,
							(WujiForum.order ^ temporder) + "",
							WujiForum.nopic + "", "1", onlyuid + "");
					break;

				case R.id.orderBtn:
					temporder = 1 - temporder;
					new GetPostList().execute("" + tid, "" + curpage,
							(WujiForum.order ^ temporder) + "",
							WujiForum.nopic + "", "0", onlyuid + "");
					break;

				case R.id.newpostBtn:
					quote = "";
					newpost();
					break;

				case R.id.backBtn:
					finish();
					break;

				case R.id.pageBtn:
					// Dialog item i is labelled page i+1, and the chosen index is stored unchanged
					// as the zero-based curpage.
					String[] pages = new String[maxpage + 1];

					String page_style = getResources().getString(
							R.string.s_page_style);

					for (int i = 0; i <= maxpage; i++) {
						pages[i] = String.format(page_style, i + 1);

					}
					AlertDialog.Builder builder = new AlertDialog.Builder(
							PostListActivity.this);
					builder.setTitle(R.string.s_page_tip);
					builder.setItems(pages,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int item) {

									curpage = item;

									new GetPostList().execute("" + tid, ""
											+ curpage,
											(WujiForum.order ^ temporder) + "",
											WujiForum.nopic + "", "0",
											onlyuid + "");

								}
							});
					AlertDialog alert = builder.create();
					alert.show();
					break;

				default:
					break;
				}

			}
		};

		findViewById(R.id.leftBtn).setOnClickListener(handler);
		findViewById(R.id.pageBtn).setOnClickListener(handler);
		findViewById(R.id.rightBtn).setOnClickListener(handler);
		findViewById(R.id.reflashBtn).setOnClickListener(handler);
		findViewById(R.id.newpostBtn).setOnClickListener(handler);
		findViewById(R.id.backBtn).setOnClickListener(handler);
		findViewById(R.id.orderBtn).setOnClickListener(handler);

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		@SuppressWarnings("unchecked")
		Map<String, Object> item = (Map<String, Object>) l
				.getItemAtPosition(position);

		// Posts by hidden authors are not opened or quoted. Their toast is suppressed when plmode
		// is 2.
		ishide = ishidden((Integer) item.get("uid"));

		if (!ishide) {

			// plmode 0 starts a reply quoting the tapped post, and plmode 1 opens the post on its
			// own screen.
			if (WujiForum.plmode == 0) {
				quote = item.get("quote").toString();
				newpost();
			} else if (WujiForum.plmode == 1) {
				openpost(position);
			}
		} else {
			if (WujiForum.plmode != 2)
				Toast.makeText(this, R.string.s_hide_tip, Toast.LENGTH_LONG)
						.show();
		}
	}

	// 音量键滚动屏幕
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP: {
			ListView listView = getListView();
			int selectedPosition = listView.getSelectedItemPosition();

			// In touch mode there is no keyboard selection, so the first visible row stands in as
			// the current position.
			if (selectedPosition == AdapterView.INVALID_POSITION
					|| listView.isInTouchMode()) {
				selectedPosition = listView.getFirstVisiblePosition();
			}

			if (selectedPosition > 0) {
				listView.setSelection(selectedPosition - 1);
			}
			return true;
		}

		case KeyEvent.KEYCODE_VOLUME_DOWN: {
			ListView listView = getListView();
			int selectedPosition = listView.getSelectedItemPosition();

			if (selectedPosition == AdapterView.INVALID_POSITION
					|| listView.isInTouchMode()) {
				selectedPosition = listView.getFirstVisiblePosition();
			}

			if (selectedPosition < listView.getCount()) {
				listView.setSelection(selectedPosition + 1);
			}
			return true;
		}

		case KeyEvent.KEYCODE_MENU:
			LinearLayout barlo = (LinearLayout) findViewById(R.id.tweet_bottom_bar);
			// The Menu key toggles the bottom button bar between its natural height and zero
			// height instead of opening an options menu.
			if (barlo.getHeight() == 0)
				barlo.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			else
				barlo.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, 0));
			return true;

		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// The volume keys are consumed on key-up as well as key-down, so neither event falls
		// through to the default handling.
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	private void openpost(int position) {

		@SuppressWarnings("unchecked")
		Map<String, Object> item = (Map<String, Object>) getListView()
				.getItemAtPosition(position);

		// Builds the same HTML header as PostListAdapter. The score tag is prepended before the
		// floor tag, so the result reads floor, score, then gray name and date.
		String info = "<font color=gray>";
		String name = item.get("username").toString();
		info += name;

		// pubdate holds seconds since the epoch, so it is scaled by 1000 to the milliseconds that
		// Date expects.
		String pd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(new Date(Long.parseLong(item.get("pubdate").toString())
						* 1000));

		info += "  发表于:" + pd + "</font>";

		int score = (Integer) item.get("score");
		if (score > 0) {
			info = "<font color=Fuchsia><small>(+" + score + ")</small></font>"
					+ info;
		} else if (score < 0) {
			info = "<font color=blue><small>(" + score + ")</small></font>"
					+ info;
		}

		int step = (Integer) item.get("step");

		// Floors above 1 show as, for example, "[3#]". Floor 1 or lower gets the fixed
		// opening-post label.
		if (step > 1)
			info = "<font color=red>[" + step + "#]</font>" + info;
		else
			info = "<font color=red>[楼主]</font>" + info;

		// The wrapped body has its image max-width rule stripped before it goes to
		// PostShowActivity.
		String cont = WujiForum.wrap("" + item.get("pagetext")).replace(
				"img{max-width:100%}", "");
		String pic = "" + item.get("uploadfp");
		String quote = "" + item.get("quote");

		int pid = (Integer) item.get("pid");

		Intent intent = new Intent(this, PostShowActivity.class);

		Bundle b = new Bundle();
		b.putString("info", info);
		b.putString("cont", cont);
		b.putString("pic", pic);
		b.putString("quote", quote);
		b.putString("title", title + "[" + step + "楼]");
		b.putInt("tid", tid);
		b.putInt("pid", pid);
		intent.putExtras(b);

		startActivity(intent);
	}

	/**
	 * Menu item ids, offset from Menu.FIRST. ITEM3 serves both to hide and to unhide, depending on
	 * ishide.
	 */
	private static final int ITEM1 = Menu.FIRST;
	private static final int ITEM2 = Menu.FIRST + 1;
	private static final int ITEM3 = Menu.FIRST + 2;
	private static final int ITEM4 = Menu.FIRST + 3;
	private static final int ITEM5 = Menu.FIRST + 4;
	private static final int ITEM6 = Menu.FIRST + 5;
	private static final int ITEM7 = Menu.FIRST + 6;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		@SuppressWarnings("unchecked")
		Map<String, Object> item = (Map<String, Object>) getListView()
				.getItemAtPosition(info.position);

		ishide = ishidden((Integer) item.get("uid"));

		menu.setHeaderTitle(R.string.s_op);

		// A hidden author's row offers only unhide and cancel.
		if (ishide) {
			menu.add(0, ITEM3, 0, R.string.s_openit);
		} else {
			menu.add(0, ITEM1, 0, R.string.s_quote);
			menu.add(0, ITEM2, 0, R.string.s_showpost);
			menu.add(0, ITEM3, 0, R.string.s_hideit);

			menu.add(0, ITEM5, 0, R.string.s_user_topic);
			menu.add(0, ITEM6, 0, R.string.s_user_topic2);
			menu.add(0, ITEM7, 0, R.string.s_user_only);
		}

		menu.add(0, ITEM4, 0, R.string.s_cancel);

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		@SuppressWarnings("unchecked")
		Map<String, Object> post = (Map<String, Object>) getListView()
				.getItemAtPosition(info.position);

		// Read from the row the menu was opened on, via the position in the menu info.
		int uid = (Integer) post.get("uid");

		String keyword = post.get("username").toString();

		switch (item.getItemId()) {
		case ITEM1:
			quote = post.get("quote").toString();
			newpost();
			break;
		case ITEM2:
			openpost(info.position);
			break;
		case ITEM3:
			block(uid);
			break;
		case ITEM4:
			break;
		case ITEM5:
			Intent intent = new Intent(this, ThreadListActivity.class);
			Bundle b = new Bundle();

			String s = getResources().getString(R.string.s_search_user);
			String sTitle = String.format(s, keyword);

			// The two user searches differ only in the "u_" or "a_" prefix on the username and in
			// the title format.
			b.putString("keyword", "u_" + keyword);
			b.putString("title", sTitle);
			intent.putExtras(b);
			startActivity(intent);

			break;
		case ITEM6:
			Intent intent2 = new Intent(this, ThreadListActivity.class);
			Bundle b2 = new Bundle();
			String s2 = getResources().getString(R.string.s_search_user2);
			String sTitle2 = String.format(s2, keyword);

			b2.putString("keyword", "a_" + keyword);
			b2.putString("title", sTitle2);
			intent2.putExtras(b2);
			startActivity(intent2);
			break;

		case ITEM7:
			// Filtering by one author restarts from page 0 and keeps the filter for later paging
			// until refresh clears it.
			onlyuid = uid;
			curpage = 0;
			new GetPostList().execute("" + tid, "" + 0,
					(WujiForum.order ^ temporder) + "",
					WujiForum.nopic + "", "1", onlyuid + "");
			break;

		}
		return true;
	}

	/**
	 * Wrapping both the stored list and the uid in commas makes only whole entries match. With
	 * "5,12", uid 12 matches ",12," but uid 1 does not match ",1,".
	 */
	private boolean ishidden(int uid) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		String buid = sp.getString("BUID", "");

		buid = "," + buid + ",";
		return buid.indexOf("," + uid + ",") >= 0;

	}

	/**
	 * Toggles the author in the stored list and commits at once, so ishidden sees the change on
	 * the next bind.
	 */
	private void block(int uid) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		String buid = sp.getString("BUID", "");

		if (ishide) {
			// A trailing comma is added so the last entry also has commas on both sides. Then the
			// entry is replaced and the extra character dropped: removing 12 from "5,12" gives
			// "5,12,", then "5,", then "5".
			buid = buid + ",";
			buid = buid.replaceAll("," + uid + ",", ",");
			buid = buid.substring(0, buid.length() - 1);
		} else {
			buid = buid + "," + uid;

		}
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("BUID", buid);
		editor.commit();
	}

	private void newpost() {
		// Posting needs both stored credentials. Without them only a toast is shown.
		if (WujiForum.username.equals("") || WujiForum.password.equals("")) {
			Toast.makeText(this, R.string.s_must, Toast.LENGTH_LONG).show();
		} else {
			Intent intent = new Intent(this, NewPostActivity.class);
			Bundle b = new Bundle();
			b.putInt("tid", tid);
			b.putInt("fid", fid);
			b.putString("title", title);
			// Quotes arrive with '~' as a line separator, which is turned into real newlines for
			// the editor.
			b.putString("quote", quote.replace('~', '\n'));
			intent.putExtras(b);
			startActivity(intent);
		}
	}

	private void listBind(ArrayList<Map<String, Object>> alist) {
		// An empty result on the first page closes the screen. On a later page the current list and
		// its page are kept.
		if (alist.size() == 0) {
			Toast.makeText(this, "没有相关内容!", Toast.LENGTH_LONG).show();
			if (curpage == 0) {
				this.finish();
			} else {
				curpage = shownpage;
				return;
			}
		}
		// Only a non-empty page becomes the shown page that later empty results fall back to.
		shownpage = curpage;

		// With maxpage 2 and curpage 2, next is disabled and previous enabled, and the picker
		// stays enabled because there is more than one page.
		if (curpage < maxpage)
			this.findViewById(R.id.rightBtn).setEnabled(true);
		else
			this.findViewById(R.id.rightBtn).setEnabled(false);

		if (curpage > 0)
			this.findViewById(R.id.leftBtn).setEnabled(true);
		else
			this.findViewById(R.id.leftBtn).setEnabled(false);

		if (maxpage > 0)
			this.findViewById(R.id.pageBtn).setEnabled(true);
		else
			this.findViewById(R.id.pageBtn).setEnabled(false);

		// Hidden authors' rows are kept, so floors and positions stay intact, but their body is
		// replaced with the blocked notice before the adapter renders it.
		for (int i = 0; i < alist.size(); i++) {
			if (ishidden((Integer) alist.get(i).get("uid")))
				alist.get(i).put("pagetext",
						getResources().getString(R.string.s_beblock));
		}

		PostListAdapter la = new PostListAdapter(this, alist, R.layout.postitem,
				new String[] { "author", "info" }, new int[] { R.id.author,
						R.id.info });

		setListAdapter(la);
	}

	private class GetPostList extends
			AsyncTask<String, Void, ArrayList<Map<String, Object>>> {
		/**
		 * Each task owns its dialog. It is shown before the fetch and dismissed after binding.
		 */
		private ProgressDialog Dialog = new ProgressDialog(
				PostListActivity.this);

		@Override
		protected void onPreExecute() {

			Dialog.setMessage("正在从网络更新数据,请稍候...");
			Dialog.show();
		}

		@Override
		protected ArrayList<Map<String, Object>> doInBackground(
				String... params) {

			ArrayList<Map<String, Object>> alist = null;

			try {
				ForumCore fc = new ForumCore(PostListActivity.this);
				// The six string parameters are parsed back to ints in order: thread id, page,
				// order, nopic flag, the refresh flag and the author uid.
				alist = fc.getPostList(Integer.parseInt(params[0]),
						Integer.parseInt(params[1]),
						Integer.parseInt(params[2]),
						Integer.parseInt(params[3]), Integer
								.parseInt(params[4]), Integer
								.parseInt(params[5]));

			} catch (Exception e) {
				Log.v("aList", e.getMessage());
				// Cancelling a failed fetch makes AsyncTask skip onPostExecute.
				this.cancel(true);
			}

			return alist;
		}

		@Override
		protected void onPostExecute(ArrayList<Map<String, Object>> alist) {
			listBind(alist);
			// Page numbers are shown one-based, so curpage 0 with maxpage 4 gives "[1/5]" before
			// the thread title.
			String thetitle = "[" + (curpage + 1) + "/" + (maxpage + 1) + "]"
					+ title;
			setTitle(thetitle);
			Dialog.dismiss();
		}
	}

}
