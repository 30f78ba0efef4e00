/*
 * Builds every row of the post list once, in the constructor, and serves those prebuilt rows by
 * position. Each row pairs an HTML header (floor, score, author, date) in a TextView with a
 * WebView holding the wrapped post body. getView ignores convertView, so each row keeps its own
 * WebView and loaded page. The from and to mappings go to SimpleAdapter, but getView does not use
 * them.
 */
package com.lornerex.WujiForum;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class PostListAdapter extends SimpleAdapter {

	/**
	 * Holds one view per element, in list order. Index i is the row for position i.
	 */
	private ArrayList<View> viewCache = new ArrayList<View>();
	ArrayList<Map<String, Object>> elements;
	Context ctx;

	public PostListAdapter(Context context, ArrayList<Map<String, Object>> mylist,
			int resource, String[] from, int[] to) {
		super(context, mylist, resource, from, to);

		// 预先生成所有帖子条目的界面，放入viewCache中备用
		for (int i = 0; i < mylist.size(); i++) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Rows are inflated without a parent, since getView returns them directly.
			View tmpView = inflater.inflate(R.layout.postitem, null);

			ViewHolder vh = new ViewHolder();
			vh.authorView = (TextView) tmpView.findViewById(R.id.author);
			vh.infoView = (WebView) tmpView.findViewById(R.id.info);

			tmpView.setTag(vh);

			Map<String, Object> item = mylist.get(i);

			String info = "<font color=gray>";
			String name = item.get("username").toString();

			info += name;

			String pd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
					.format(new Date(Long.parseLong(item.get("pubdate")
							.toString()) * 1000));

			info += "  发表于:" + pd + "</font>";

			int score = (Integer) item.get("score");
			if (score > 0) {
				info = "<font color=Fuchsia><small>(+" + score + ")</small></font>"
						+ info;
			} else if (score < 0) {
				info = "<font color=blue><small>(" + score + ")</small></font>"
						+ info;
			}

			// Same rule as PostListActivity: floor 1 or lower is labelled as the opening post, and
			// higher floors as "[n#]".
			int step = (Integer) item.get("step");

			if (step > 1) {
				info = "<font color=red>[" + step + "#]</font>" + info;
			} else {
				info = "<font color=red>[楼主]</font>" + info;
			}

			vh.authorView.setText(Html.fromHtml(info));

			vh.authorView.setTextSize(WujiForum.author_size);
			vh.authorView.setBackgroundColor(Color.TRANSPARENT);

			vh.infoView.setMinimumHeight(200);
			String cont = WujiForum.wrap("" + item.get("pagetext"));

			try {
				// The base URL lets relative links and images in the post body resolve. Load
				// failures are ignored, leaving the WebView empty.
				vh.infoView.loadDataWithBaseURL("http://www.forum.example/3G/", cont,
						"text/html", "utf8", "");
			} catch (Exception e) {
			}

			vh.infoView.setBackgroundColor(Color.TRANSPARENT);
			// The WebView is neither focusable nor clickable, so taps reach the list and trigger
			// its item click and context menu.
			vh.infoView.setFocusable(false);
			vh.infoView.setClickable(false);

			vh.infoView.getSettings().setDefaultFontSize(WujiForum.web_size);
			viewCache.add(tmpView);

		}
		elements = mylist;
		ctx = context;
	}

	@Override
	public int getCount() {
		return elements.size();
	}

	@Override
	public Object getItem(int position) {
		return elements.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Returns the prebuilt row for the position, so the position must be below the constructor
		// list's size.
		return viewCache.get(position);
	}

	static class ViewHolder {
		TextView authorView;
		WebView infoView;
	}
}
