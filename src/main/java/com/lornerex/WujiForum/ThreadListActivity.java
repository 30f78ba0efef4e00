/*
 * Shows one page of a forum's thread list, or of a search or user list, and lets the user page
 * through it. onCreate turns the intent extras into a list key, fidStr. The first load and each
 * later button press start a GetThreadList task with that key and curpage. The task fetches the
 * page off the main thread through ForumCore and hands the rows to listBind, which sets the paging
 * buttons and installs a ThreadListAdapter. Tapping a row opens PostListActivity for that thread,
 * and the static keyword is read by ThreadListAdapter to highlight matches in titles.
 */
package com.lornerex.WujiForum;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

public class ThreadListActivity extends ListActivity {
	private int fid;
	private String fidStr;
	private String ftitle;
	public int curpage = 0;
	/** The page that the list shows, to which curpage returns when a later page comes back empty. */
	private int shownpage = 0;
	/**
	 * Search text with its two-character prefix as sent by WujiForum ("k_" or "u_"), or null when
	 * the activity was opened for a forum. It is static so ThreadListAdapter can read it, and each
	 * onCreate overwrites it.
	 */
	public static String keyword;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.threadlist);
		
		fid = getIntent().getIntExtra("fid", 0);
		keyword = getIntent().getExtras()
				.getString("keyword");// 得到Bundle里面的数据

		// The new-thread button stays off for a search and for the special lists 201, 202, 301 and
		// 302; only the plain forum branch turns it back on.
		findViewById(R.id.newthreadBtn).setEnabled(false);
		if (keyword != null)
		{
			// A keyword takes precedence over fid: the prefixed text, such as "k_java", is
			// URL-encoded whole and used as the list key.
			fidStr = URLEncoder.encode(keyword);
		}
		else if (fid == 201)
			fidStr = "lt";
		else if (fid == 202)
			fidStr = "lp";
		else if (fid == 301)
		{
			// Lists 301 and 302 are keyed by the stored username with a prefix, which is why
			// WujiForum refuses to open fids above 300 without a username.
			fidStr = URLEncoder.encode("u_" + WujiForum.username);
		}
		else if (fid == 302)
			fidStr = URLEncoder.encode("a_" + WujiForum.username);
		else 
		{
			findViewById(R.id.newthreadBtn).setEnabled(true);
			fidStr = fid+"";
		}
			
		ftitle = getIntent().getExtras()
				.getString("title");// 得到Bundle里面的数据
		setTitle(ftitle);

		// The first load asks for page 0, matching the initial curpage.
		new GetThreadList().execute(fidStr, "0");

		View.OnClickListener handler = new View.OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.leftBtn:
					// curpage moves before the load; if the new page comes back empty, listBind
					// puts it back to shownpage.
					curpage--;
					new GetThreadList().execute(fidStr, curpage+"");
					break;
				case R.id.rightBtn:
					curpage++;
					new GetThreadList().execute(fidStr, curpage+"");
					break;
				case R.id.reflashBtn:
					new GetThreadList().execute(fidStr, curpage+"");
					break;
				case R.id.newthreadBtn:
					newThread();
					break;
				case R.id.backBtn:
					finish();
					break;
				}
			}
		};

		findViewById(R.id.leftBtn).setOnClickListener(handler);
		findViewById(R.id.rightBtn).setOnClickListener(handler);
		findViewById(R.id.reflashBtn).setOnClickListener(handler);
		findViewById(R.id.newthreadBtn).setOnClickListener(handler);
		findViewById(R.id.backBtn).setOnClickListener(handler);

	}
	
	private void newThread()
	{

		// Posting needs both stored credentials; an empty username or password only shows a toast
		// and opens nothing.
		if (WujiForum.username.equals("")||WujiForum.password.equals(""))
		{
			Toast.makeText(this, R.string.s_must, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(ThreadListActivity.this,
				NewThreadActivity.class);
		Bundle b = new Bundle();
		b.putInt("fid", fid);
		b.putString("ftitle", ftitle);
		intent.putExtras(b);
		startActivity(intent);
	}
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(ThreadListActivity.this,
				PostListActivity.class);
		Bundle b = new Bundle();
		Map<String, Object> item = (Map<String, Object>) l
				.getItemAtPosition(position);
		int tid = (Integer) item.get("tid");
		// Replies come in pages of 20, so 45 replies gives maxpage 45 / 20 = 2 by integer
		// division.
		int maxpage = ((Integer) item.get("replycount")) / 20;
		b.putInt("tid", tid);
		b.putInt("fid", fid);
		b.putInt("maxpage", maxpage);
		String title = item.get("title").toString();
		b.putString("title", title);
		intent.putExtras(b);
		startActivity(intent);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			// The menu key toggles the bottom bar by switching its height between 0 and
			// wrap-content.
			LinearLayout barlo = (LinearLayout) findViewById(R.id.tweet_bottom_bar);
			if (barlo.getHeight() == 0)
				barlo.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			else
				barlo.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, 0));
			handled = true;
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			// Volume keys move the list selection by one row. In touch mode nothing is selected,
			// so the move starts from the first visible row.
			ListView mylistv = getListView();
			int selectedPosition1 = mylistv.getSelectedItemPosition();
			if (selectedPosition1 == AdapterView.INVALID_POSITION || mylistv.isInTouchMode()) {
				selectedPosition1 = mylistv.getFirstVisiblePosition();
			}
			if (selectedPosition1 > 0) {
				mylistv.setSelection(selectedPosition1 - 1);
				handled = true;
				break;
			}
			handled = true;
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			ListView mylistv2 = getListView();
			int selectedPosition2 = mylistv2.getSelectedItemPosition();
			if (selectedPosition2 == AdapterView.INVALID_POSITION || mylistv2.isInTouchMode()) {
				selectedPosition2 = mylistv2.getFirstVisiblePosition();
			}
			if (selectedPosition2 < mylistv2.getCount()) {
				mylistv2.setSelection(selectedPosition2 + 1);
				handled = true;
				break;
			}
			handled = true;
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Volume key releases are consumed as well, so neither half of a volume press is passed to
		// the superclass.
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			handled = true;
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			handled = true;
			break;
		default:
			handled = super.onKeyUp(keyCode, event);
			break;
		}
		return handled;
	}

	private void listBind(ArrayList<Map<String, Object>> alist) {

		// An empty page shows a network error. On a later page the old list and its page stay; on
		// page 0 the activity closes.
		if (alist.size() == 0) {
			Toast.makeText(this, R.string.s_neterror, Toast.LENGTH_LONG).show();
			if (curpage != 0) {
				curpage = shownpage;
				return;
			}
			finish();
		}
		// Records the page now bound, the value a later empty page falls back to. Example: at page
		// 2, pressing right sets curpage to 3; an empty result restores curpage to 2 and keeps the
		// old list.
		shownpage = curpage;

		// A full page has 20 rows and fewer means there is no next page: 20 rows enable the right
		// button, 19 disable it.
		if (alist.size() < 20)
			findViewById(R.id.rightBtn).setEnabled(false);
		else
			findViewById(R.id.rightBtn).setEnabled(true);

		if (curpage > 0)
			findViewById(R.id.leftBtn).setEnabled(true);
		else
			findViewById(R.id.leftBtn).setEnabled(false);

		
		ThreadListAdapter listAdapter = new ThreadListAdapter(this, alist,
				R.layout.threaditem, new String[] { "title", "info", "info2" },
				new int[] { R.id.title, R.id.info, R.id.info2 });
		setListAdapter(listAdapter);

	}

	private class GetThreadList extends
			AsyncTask<String, Void, ArrayList<Map<String, Object>>> {

		/**
		 * One progress dialog per task, shown before the fetch and dismissed after the rows are
		 * bound.
		 */
		private ProgressDialog Dialog = new ProgressDialog(ThreadListActivity.this);

		protected void onPreExecute() {
			Dialog.setMessage(getResources().getString(R.string.s_wating));
			Dialog.show();
		}

		@Override
		protected ArrayList<Map<String, Object>> doInBackground(
				String... params) {
			ArrayList<Map<String, Object>> threadList;
			// params[0] is the list key and params[1] the page number as text, parsed here.
			try {
				ForumCore fc = new ForumCore(ThreadListActivity.this);
				threadList = fc
						.getThreadList(params[0], Integer.parseInt(params[1]));
			} catch (Exception e) {
				// On any exception the task is cancelled and returns null; AsyncTask then calls
				// onCancelled rather than onPostExecute.
				cancel(true);
				return null;
			}

			return threadList;
		}

		@Override
		protected void onPostExecute(ArrayList<Map<String, Object>> alist) {
			// Runs on the main thread, so listBind may touch views.
			ThreadListActivity.this.listBind(alist);
			Dialog.dismiss();
		}
	}

}
