/*
 * Builds the new-thread screen for forum fid. It collects a title and body, optionally attaches a
 * gallery or camera picture, and lets the user insert emotion codes at the cursor. Submit sends
 * everything through ForumCore.newThread on a background task. The camera click or gallery result
 * sets originalUri, and getBitMap then reads it and records the JPEG path in photofile, which
 * submit passes on.
 */
package com.lornerex.WujiForum;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Map;

public class NewThreadActivity extends Activity {
	public final static String MIME_TYPE_IMAGE = "image/*";
	public static final int ACTIVITY_GET_IMAGE = 0;
	/**
	 * Request codes for startActivityForResult, matched again in onActivityResult; each differs
	 * from GET_CODE_EMOTION.
	 */
	public static final int ACTIVITY_IMAGE_CAPTURE = 2;
	private static final int GET_CODE_EMOTION = 1;
	private int fid;
	/**
	 * Source for getBitMap: the camera's target file, or the Uri a gallery pick returns.
	 */
	private Uri originalUri;
	/**
	 * Path of the prepared JPEG for upload; reset on every picture result and left empty if
	 * conversion fails.
	 */
	private String photofile = "";
	private EditText infoview;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String ftitle = getIntent().getExtras().getString("ftitle");
		fid = getIntent().getIntExtra("fid", 0);
		setTitle(getString(R.string.s_newthread) + " : " + ftitle);
		setContentView(R.layout.newthread);
		infoview= (EditText)findViewById(R.id.info);
		// One listener handles all five buttons by view id.
		final View.OnClickListener handler = new View.OnClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onClick(final View v) {
				Intent mIntent;
				switch(v.getId()) {
				case R.id.backBtn:
					finish();
					break;
				case R.id.photoBtn:
					mIntent = new Intent(Intent.ACTION_GET_CONTENT);
					mIntent.addCategory(Intent.CATEGORY_OPENABLE);
					// Unlike the reply screen, the picker intent carries a file Uri under
					// SplashActivity.dirName as its data alongside the image type.
					mIntent.setDataAndType(Uri.fromFile(new File(SplashActivity.dirName+"fff.jpg")), MIME_TYPE_IMAGE);
					startActivityForResult(mIntent, NewThreadActivity.ACTIVITY_GET_IMAGE);
					break;
				case R.id.cameraBtn:
					mIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 							         		                 
					// The capture target is named by the current milliseconds and remembered,
					// since onActivityResult takes a Uri from data only for gallery picks.
					File image = new File(SplashActivity.dirName + System.currentTimeMillis() + ".jpg");		        
					originalUri = Uri.fromFile(image);
					mIntent.putExtra(MediaStore.EXTRA_OUTPUT, originalUri); 
					startActivityForResult(mIntent, NewThreadActivity.ACTIVITY_IMAGE_CAPTURE);
					break;
				case R.id.emotionBtn:
					// The picker opens only while the body field has focus, because the code is
					// inserted at its cursor.
					if(!infoview.hasFocus()){
						Toast.makeText(NewThreadActivity.this, "焦点不在内容框内，只能在内容框插入表情！", Toast.LENGTH_LONG).show();
					}else{
						Intent intente = new Intent(NewThreadActivity.this, EmotionActivity.class);
						startActivityForResult(intente, NewThreadActivity.GET_CODE_EMOTION);
					}
					break;
				case R.id.submit:
					EditText titleView = (EditText) findViewById(R.id.title);
					EditText infoView = (EditText) findViewById(R.id.info);
					// Order matters: doInBackground passes these six values positionally to
					// ForumCore.newThread.
					new newThread().execute(
							WujiForum.username,
							WujiForum.password,
							""+fid,
							titleView.getText().toString(),
							infoView.getText().toString(),
							photofile
							);
					break;
				}
			}
		};
		
		findViewById(R.id.submit).setOnClickListener(handler);
		findViewById(R.id.backBtn).setOnClickListener(handler);
		findViewById(R.id.photoBtn).setOnClickListener(handler);
		findViewById(R.id.emotionBtn).setOnClickListener(handler);
		findViewById(R.id.cameraBtn).setOnClickListener(handler);
	}
	
	/**
	 * Shows a progress dialog, creates the thread off the UI thread and reports the result in a
	 * toast.
	 */
	private class newThread extends AsyncTask<String, Void, Map<String, Object>> {
		private ProgressDialog Dialog = new ProgressDialog(NewThreadActivity.this);
		
		@Override
		protected void onPreExecute() {
			Dialog.setMessage("正在向网络提交数据,请稍候...");
			Dialog.show();
		}
		
		@Override
		protected Map<String, Object> doInBackground(final String... params) {
			Map<String, Object> result = null;
			try {
				ForumCore fc = new ForumCore(NewThreadActivity.this);
				result = fc.newThread(params[0], params[1], params[2], params[3], params[4], params[5]);
			} catch (Exception e) {
				// After a failure the task is cancelled, so AsyncTask skips onPostExecute.
				cancel(true);
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(final Map<String, Object> result) {
			Dialog.dismiss();
			// A one-entry map means an error; otherwise a positive tid closes the screen after
			// showing the message.
			if(result.size() == 1){
				String error = result.get("error").toString();
				Toast.makeText(NewThreadActivity.this, "意外错误,提交失败"+error, Toast.LENGTH_LONG).show();
			}else{
				int tid = (Integer) result.get("tid");
				String message = result.get("message").toString();
				Toast.makeText(NewThreadActivity.this, message, Toast.LENGTH_LONG).show();
				if(tid > 0){
					finish();
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch(requestCode){
		case NewThreadActivity.ACTIVITY_GET_IMAGE:
		case NewThreadActivity.ACTIVITY_IMAGE_CAPTURE:
			LinearLayout mainlo = (LinearLayout) findViewById(R.id.mess);
			ImageView attView = (ImageView) findViewById(R.id.att);
			// Any picture result, even a cancelled one, first drops the previous attachment and
			// its preview.
			photofile = "";
			if (attView != null) {
				mainlo.removeView(attView);
			}
			if(resultCode == RESULT_OK) {
				if(requestCode == NewThreadActivity.ACTIVITY_GET_IMAGE) {
					// Camera results reuse the originalUri chosen before launch.
					originalUri = data.getData();
				}
				
				ImageView imageView = new ImageView(this);
				imageView.setId(R.id.att);
				imageView.setImageBitmap(getBitMap());
				// The preview is 100 pixels wide and as tall as the layout is now.
				mainlo.addView(imageView, 100, mainlo.getHeight());
			}
			break;
		case NewThreadActivity.GET_CODE_EMOTION:
			if(resultCode == RESULT_OK){
				int index=infoview.getSelectionStart();
				Editable edit_text=infoview.getText();
				// The chosen emotion code arrives as the result intent's action and goes in at the
				// cursor.
				edit_text.insert(index, data.getAction());
			}
			break;
		}
	}
	
	/**
	 * Writes the chosen picture as JPEG quality 80 to a new file under SplashActivity.dirName and
	 * records its path in photofile. Returns the bitmap for preview, or null on any exception, which
	 * leaves photofile empty.
	 */
	public Bitmap getBitMap() {
		Bitmap bitmapOrg = null;
		try {
	 		
			ContentResolver cr = getContentResolver();
			photofile = SplashActivity.dirName + "uploadpic_" + System.currentTimeMillis() + ".jpg";
			File myFile = new File(photofile);
	 
			int bmpWidth, bmpHeight;
			int newWidth = 800;
			// The size is read first, so that a large photo is decoded at the largest power-of-two
			// reduction that keeps its longer side at least newWidth: 3200x2400 decodes as 1600x1200.
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Reads only the dimensions first, so no pixels are decoded in this pass.
			opts.inJustDecodeBounds = true;
			InputStream is = cr.openInputStream(originalUri);
			BitmapFactory.decodeStream(is, null, opts);
			is.close();
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = 1;
			// Example: a 1000x1600 photo gives 1600/2 = 800 ≥ 800, so inSampleSize becomes 2, then
			// 1600/4 = 400 stops it, and the photo decodes at 500x800.
			while (Math.max(opts.outWidth, opts.outHeight) / (opts.inSampleSize * 2) >= newWidth)
				opts.inSampleSize *= 2;
			is = cr.openInputStream(originalUri);
			bitmapOrg = BitmapFactory.decodeStream(is, null, opts);
			is.close();
	 
			bmpWidth = bitmapOrg.getWidth();
			bmpHeight = bitmapOrg.getHeight();
			// big is the longer side. For example, a decoded 1200x900 gives scale 800/1200 and an
			// 800x600 result.
			int big = bmpWidth;
			if(bmpWidth<bmpHeight) big = bmpHeight;
			// scale so that the longer side is at most newWidth pixels
			float scale = (float) newWidth / big;
			// The 500x800 decode above has scale 1 and is saved without resizing.
			if (scale >= 1) {
				FileOutputStream out = new FileOutputStream(myFile);
				bitmapOrg.compress(Bitmap.CompressFormat.JPEG, 80, out);
				out.close();

				return bitmapOrg;
			}
			
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			// The full-size bitmap is recycled only after the scaled copy has been compressed to
			// the file.
			Bitmap resizeBmp = Bitmap.createBitmap(bitmapOrg, 0, 0, bmpWidth, bmpHeight, matrix, true);
			
			FileOutputStream out = new FileOutputStream(myFile);
			resizeBmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
			bitmapOrg.recycle();
			return resizeBmp;
			
		} catch (Exception e) {
			photofile = "";
			return null;
		}
	}
}
