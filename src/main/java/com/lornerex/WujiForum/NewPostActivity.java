/*
 * Builds the reply screen for thread tid. It fills the body with the quoted text, and lets the
 * user attach a gallery or camera picture, insert an emotion code, and, only when fid is 47 or 50,
 * pick a score. The reply is then sent through ForumCore.newPost on a background task. The click
 * handler and onActivityResult share state. originalUri must be set, by the camera click or the
 * gallery result, before getBitMap reads it. getBitMap fills photofile, which submit sends along
 * with score and scored from the score dialog.
 */
package com.lornerex.WujiForum;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Selection;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Map;

public class NewPostActivity extends Activity {
	public final static String MIME_TYPE_IMAGE = "image/*";
	/**
	 * Request codes for startActivityForResult, matched again in onActivityResult; with
	 * GET_CODE_EMOTION at 1, all three differ.
	 */
	public static final int ACTIVITY_GET_IMAGE = 0;
	public static final int ACTIVITY_IMAGE_CAPTURE = 2;
	private static final int GET_CODE_EMOTION = 1;
	private int fid;
	private int tid;
	/**
	 * Picture that getBitMap reads: the camera's output file set before capture, or the Uri the
	 * gallery returns.
	 */
	private Uri originalUri;
	/**
	 * Path of the resized JPEG sent with the reply; empty when nothing is attached or the last
	 * picture failed to convert.
	 */
	private String photofile = "";
	private EditText infoview;
	private ImageView scoreImgView;
	/**
	 * score runs from 5 down to -5 once chosen; scored is 1 after a choice and 0 otherwise, and
	 * both are sent as strings.
	 */
	private int score = 0,scored = 0;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tid = getIntent().getIntExtra("tid", 0);
		fid = getIntent().getIntExtra("fid", 0);
		String title = getIntent().getExtras().getString("title");
		String quote = getIntent().getExtras().getString("quote");
		
		setContentView(R.layout.newpost);
		setTitle(getString(R.string.s_reply) + " : " + title);
		
		infoview= (EditText)findViewById(R.id.info);
		scoreImgView = (ImageView)findViewById(R.id.imagescore);
		infoview.setText(quote);
		// Puts the cursor after the quoted text so the user types below the quote.
		Editable etext = infoview.getText(); 
		int position = quote.length();
		Selection.setSelection(etext, position); 
		// scoring is only available in forums 47 and 50
		if(fid == 47 || fid == 50){
			findViewById(R.id.scoreBtn).setEnabled(true);
		}else{
			findViewById(R.id.scoreBtn).setEnabled(false);
		}
		
		// One listener serves all six buttons, dispatching on the clicked view's id.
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
					mIntent.setType(NewPostActivity.MIME_TYPE_IMAGE);
					startActivityForResult(mIntent, NewPostActivity.ACTIVITY_GET_IMAGE);
					break;
				case R.id.cameraBtn:
					mIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 							         		                 
					// The camera writes to a file under SplashActivity.dirName named by the
					// current milliseconds; its Uri is kept here because onActivityResult takes a
					// Uri from data only for gallery results.
					File image = new File(SplashActivity.dirName + System.currentTimeMillis() + ".jpg");		        
					originalUri = Uri.fromFile(image);
					mIntent.putExtra(MediaStore.EXTRA_OUTPUT, originalUri); 
					startActivityForResult(mIntent, NewPostActivity.ACTIVITY_IMAGE_CAPTURE);
					break;
				case R.id.emotionBtn:
					// The emotion code is inserted at the body's cursor, so the picker opens only
					// while the body field has focus.
					if(!infoview.hasFocus()){
						Toast.makeText(NewPostActivity.this, "焦点不在内容框内，只能在内容框插入表情！", Toast.LENGTH_LONG).show();
					}else{
						Intent intente = new Intent(NewPostActivity.this, EmotionActivity.class);
						startActivityForResult(intente, NewPostActivity.GET_CODE_EMOTION);
					}
					break;
				case R.id.scoreBtn:
					final String[] items = getResources().getStringArray(R.array.score);
					AlertDialog.Builder builder = new AlertDialog.Builder(NewPostActivity.this);
					builder.setTitle(R.string.s_score_tip);
					builder.setItems(items, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int item) {
					    	// Item i sets score to 5 minus i, so item 0 gives 5 and item 10 gives
					    	// -5; any other index shows g0 and clears scored.
					    	switch(item){
					    		case 0:	
					    			score = 5;scored = 1;scoreImgView.setImageResource(R.drawable.g5);break;
					    		case 1:	
					    			score = 4;scored = 1;scoreImgView.setImageResource(R.drawable.g4);break;
					    		case 2:	
					    			score = 3;scored = 1;scoreImgView.setImageResource(R.drawable.g3);break;
					    		case 3:	
					    			score = 2;scored = 1;scoreImgView.setImageResource(R.drawable.g2);break;
					    		case 4:	
					    			score = 1;scored = 1;scoreImgView.setImageResource(R.drawable.g1);break;
					    		case 5:	
					    			score = 0;scored = 1;scoreImgView.setImageResource(R.drawable.g0);break;
					    		case 6:	
					    			score = -1;scored = 1;scoreImgView.setImageResource(R.drawable.b1);break;
					    		case 7:	
					    			score = -2;scored = 1;scoreImgView.setImageResource(R.drawable.b2);break;
					    		case 8:	
					    			score = -3;scored = 1;scoreImgView.setImageResource(R.drawable.b3);break;
					    		case 9:	
					    			score = -4;scored = 1;scoreImgView.setImageResource(R.drawable.b4);break;
					    		case 10:	
					    			score = -5;scored = 1;scoreImgView.setImageResource(R.drawable.b5);break;
					    		default:
					    			score = 0;scored = 0;scoreImgView.setImageResource(R.drawable.g0);
					    	}
					    }
					});
					AlertDialog alert = builder.create();
					alert.show();		
					break;
				case R.id.submit:
					// Arguments are positional: doInBackground hands them in this order to
					// ForumCore.newPost, with tid, scored and score converted to strings.
					new newPost().execute(
							WujiForum.username,
							WujiForum.password,
							""+tid,
							((EditText) findViewById(R.id.info)).getText().toString(),
							photofile,
							scored+"",
							score+""
							);
					break;
				}
			}
		};
		
		findViewById(R.id.submit).setOnClickListener(handler);
		findViewById(R.id.backBtn).setOnClickListener(handler);
		findViewById(R.id.photoBtn).setOnClickListener(handler);
		findViewById(R.id.emotionBtn).setOnClickListener(handler);
		findViewById(R.id.scoreBtn).setOnClickListener(handler);
		findViewById(R.id.cameraBtn).setOnClickListener(handler);
	}
	
	/**
	 * Shows a progress dialog on the UI thread, posts in the background, then reports the server's
	 * answer in a toast.
	 */
	private class newPost extends AsyncTask<String, Void, Map<String, Object>> {
		private ProgressDialog Dialog = new ProgressDialog(NewPostActivity.this);
		
		@Override
		protected void onPreExecute() {
			Dialog.setMessage("正在向网络提交数据,请稍候...");
			Dialog.show();
		}
		
		@Override
		protected Map<String, Object> doInBackground(final String... params) {
			Map<String, Object> result = null;
			try {
				ForumCore fc = new ForumCore(NewPostActivity.this);
				result = fc.newPost(params[0], params[1], params[2], params[3], params[4], params[5], params[6]);
			} catch (Exception e) {
				// After an exception the task is cancelled, so AsyncTask calls onCancelled instead
				// of onPostExecute.
				cancel(true);
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(final Map<String, Object> result) {
			Dialog.dismiss();
			// A map with exactly one entry is read as a failure holding only "error"; otherwise
			// pid and message are read, and the screen closes only when pid is positive.
			if(result.size() == 1){
				String error = result.get("error").toString();
				Toast.makeText(NewPostActivity.this, "意外错误,提交失败"+error, Toast.LENGTH_LONG).show();
			}else{
				int pid = (Integer) result.get("pid");
				String message = result.get("message").toString();
				Toast.makeText(NewPostActivity.this, message, Toast.LENGTH_LONG).show();
				if(pid > 0){
					finish();
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch(requestCode){
		case NewPostActivity.ACTIVITY_GET_IMAGE:
		case NewPostActivity.ACTIVITY_IMAGE_CAPTURE:
			// Every picture result, even a cancelled one, first clears photofile and removes the
			// earlier preview, so at most one attachment is kept.
			LinearLayout mainlo = (LinearLayout) findViewById(R.id.mess);
			ImageView attView = (ImageView) findViewById(R.id.att);
			photofile = "";
			if (attView != null) {
				mainlo.removeView(attView);
			}
			if(resultCode == RESULT_OK) {
				if(requestCode == NewPostActivity.ACTIVITY_GET_IMAGE) {
					// For a camera result, originalUri already points at the capture file chosen
					// before launch.
					originalUri = data.getData();
				}
				
				ImageView imageView = new ImageView(this);
				imageView.setId(R.id.att);
				imageView.setImageBitmap(getBitMap());
				// The preview is 100 pixels wide and as tall as the layout currently is.
				mainlo.addView(imageView, 100, mainlo.getHeight());
			}
			break;
		case NewPostActivity.GET_CODE_EMOTION:
			if(resultCode == RESULT_OK){
				int index=infoview.getSelectionStart();
				Editable edit_text=infoview.getText();
				// The emotion picker returns its code as the result intent's action string.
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
			// The first pass fills only outWidth and outHeight, without allocating pixels.
			opts.inJustDecodeBounds = true;
			InputStream is = cr.openInputStream(originalUri);
			BitmapFactory.decodeStream(is, null, opts);
			is.close();
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = 1;
			// Example: for 2000x1500, 2000/2 = 1000 ≥ 800 sets inSampleSize to 2, then 2000/4 =
			// 500 ends the loop, so the photo decodes at 1000x750.
			while (Math.max(opts.outWidth, opts.outHeight) / (opts.inSampleSize * 2) >= newWidth)
				opts.inSampleSize *= 2;
			is = cr.openInputStream(originalUri);
			bitmapOrg = BitmapFactory.decodeStream(is, null, opts);
			is.close();
	 
			bmpWidth = bitmapOrg.getWidth();
			bmpHeight = bitmapOrg.getHeight();
			// big is the longer side. For example, a decoded 1200x900 gives big 1200, scale
			// 800/1200, and an 800x600 result.
			int big = bmpWidth;
			if(bmpWidth<bmpHeight) big = bmpHeight;
			
			// scale so that the longer side is at most newWidth pixels
			float scale = (float) newWidth / big;
			// A decoded picture whose longer side is already at most 800 is saved as it is.
			if (scale >= 1) {
				FileOutputStream out = new FileOutputStream(myFile);
				bitmapOrg.compress(Bitmap.CompressFormat.JPEG, 80, out);
				out.close();
				return bitmapOrg;
			}
			
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			// The 1000x750 decode from the example gets scale 0.8 and becomes 800x600; the
			// full-size bitmap is recycled only after the copy is written.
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
