/*
 * Shows one forum post: an HTML-formatted author line in a TextView and the post body in a
 * zoomable WebView, both taken from intent extras. onCreate stores the picture path, title, quote
 * text and the tid and pid ids in fields, and the button handlers and key handlers read them
 * later. The quote button opens NewPostActivity, the save button downloads the post's picture into
 * the device gallery, and the back button closes the screen. Volume keys page through the WebView,
 * and the menu key shows or hides the bottom bar.
 */
package com.lornerex.WujiForum;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PostShowActivity extends Activity {
	private WebView infoView;
	private String pic,title,quote;
	private int tid,pid;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String info = getIntent().getExtras().getString("info");
		String cont = getIntent().getExtras().getString("cont");
		pic = getIntent().getExtras().getString("pic");
		title = getIntent().getExtras().getString("title");
		quote = getIntent().getExtras().getString("quote");
		tid = getIntent().getIntExtra("tid",0);
		pid = getIntent().getIntExtra("pid",0);
		setTitle(title);
		setContentView(R.layout.postshow);
		// A blank or whitespace-only picture path disables the save button, so savepic is reached
		// only for posts that carry a picture.
		if (pic.trim().equals("")){
			findViewById(R.id.saveBtn).setEnabled(false);
		}
		TextView authorView = (TextView) findViewById(R.id.author);
		authorView.setText(Html.fromHtml(info));
		authorView.setTextSize(WujiForum.author_size);
		infoView = (WebView) findViewById(R.id.info);
		infoView.setBackgroundColor(Color.TRANSPARENT); // 背景透明
		authorView.setBackgroundColor(Color.TRANSPARENT); // 背景透明
		WebSettings webSettings = infoView.getSettings();
		webSettings.setDefaultFontSize(WujiForum.web_size);
		webSettings.setSupportZoom(true); 
		webSettings.setBuiltInZoomControls(true); 
		try {
			// Relative links and images in the post body resolve against the given base URL; any
			// loading exception is swallowed.
			infoView.loadDataWithBaseURL("http://www.lornerex.com/3G/", cont,
					"text/html", "utf8","");
		} catch (Exception e) {
		}
		// A single listener serves all three buttons and dispatches on the clicked view's id.
		View.OnClickListener handler = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()){
				case R.id.quoteBtn:
					newpost();
					break;
				case R.id.saveBtn:
					savepic(pic);
					break;
				case R.id.backBtn:
					finish();
					break;
				default:
					break;
				}
			}

		};
		findViewById(R.id.quoteBtn).setOnClickListener(handler);
		findViewById(R.id.saveBtn).setOnClickListener(handler);
		findViewById(R.id.backBtn).setOnClickListener(handler);
	}
	/**
	 * Fetches the picture path relative to the forum root and reads exactly Content-Length bytes.
	 * It decodes them to a Bitmap and inserts it into the media store. An unknown length (-1) or
	 * any exception shows the error toast instead.
	 */
	private void savepic(String picpath){
		try {
			URL url = new URL(
					"http://www.lornerex.com/forum/"+picpath);
			HttpURLConnection conn = (HttpURLConnection) url
					.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			int length = conn.getContentLength();
			if (length != -1) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] temp = new byte[512];
				int readLen = 0;
				int destPos = 0;
				// Each read is capped at the bytes still expected, so a length of 1200 gives reads
				// of 512, 512, then 176. The loop also ends early if read returns 0 or -1.
				while (destPos < length
						&& (readLen = is.read(temp, 0, Math.min(temp.length, length - destPos))) > 0) {
					out.write(temp, 0, readLen);
					destPos += readLen;
				}
				byte[] imgData = out.toByteArray();
				Bitmap bitmap = BitmapFactory.decodeByteArray(imgData
						, 0, imgData.length);
				// The post id becomes the image title, for example "0" when no pid extra was
				// given.
				MediaStore.Images.Media.insertImage(getContentResolver(),bitmap,pid+"",null);
				Toast.makeText(PostShowActivity.this, R.string.s_savepic_ok, Toast.LENGTH_LONG)
						.show();
			}else{
				Toast.makeText(PostShowActivity.this, R.string.s_savepic_error, Toast.LENGTH_LONG)
				.show();
			}
			is.close();
			conn.disconnect();
		} catch (Exception e) {
			Toast.makeText(PostShowActivity.this,R.string.s_savepic_error, Toast.LENGTH_LONG).show();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		float zoom = infoView.getScale();
		// getContentHeight is unscaled, so it is multiplied by the zoom to compare with the view's
		// pixel height.
		int th = (int) (infoView.getContentHeight() * zoom);
		int dh = infoView.getMeasuredHeight();
		int sy = infoView.getScrollY();
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			// Scrolls down one view height, clamped so the last page ends at the content bottom.
			// For example, with th 3000, dh 800 and sy 2000, desc is 2800, which passes 3000, so
			// it becomes 2200.
			if (th - sy > dh) {
				int desc = sy + dh;
				if (desc + dh > th)
					desc = th - dh;
				infoView.scrollTo(0, desc);
			}
			ret = true;
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (sy > 0) {
				// Scrolls up one view height, clamped at 0; with sy 500 and dh 800 the result is
				// 0.
				int desc = sy - dh;
				if (desc < 0)
					desc = 0;
				infoView.scrollTo(0, desc);
			}
			ret = true;
			break;
		case KeyEvent.KEYCODE_MENU:
			LinearLayout barlo = (LinearLayout) findViewById(R.id.tweet_bottom_bar);
			// A zero height means the bar is hidden, so it is expanded to wrap its content;
			// otherwise it collapses to height 0.
			if (barlo.getHeight() == 0) {
				barlo.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			} else {
				barlo.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						0));
			}
			ret = true;
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Volume releases are consumed too, matching onKeyDown, which turns their presses into
		// scrolling.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	private void newpost(){
		// Quoting needs a non-empty stored username and password; otherwise only a toast is shown.
		if (WujiForum.username.equals("") || WujiForum.password.equals("")) {
			Toast.makeText(PostShowActivity.this, R.string.s_must,
					Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, NewPostActivity.class);
		Bundle b = new Bundle();
		b.putInt("tid", tid);
		b.putString("title", title);
		// The quote text uses '~' as a line separator, so each '~' becomes a newline for the reply
		// editor.
		b.putString("quote", quote.replace('~','\n'));
		intent.putExtras(b);
		startActivity(intent);
	}
}
