/*
 * Runs the start screen: a two-level forum list built from the preference XML, plus buttons for
 * settings, search, about and quit. Its static fields hold the settings loaded by getconfig, and
 * other screens read them directly, such as username in ThreadListActivity and the text sizes in
 * ThreadListAdapter. onCreate builds the list, records whether the active network is Wi-Fi and
 * only then loads settings, because an automatic nopic value resolves from isgprs. Child taps and
 * searches open ThreadListActivity with either a fid or a prefixed keyword, and on destroy the
 * cache directory can be removed.
 */
package com.lornerex.WujiForum;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SimpleExpandableListAdapter;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WujiForum  extends ExpandableListActivity {
	private ExpandableListAdapter mAdapter;

	/**
	 * Settings shared across the app. getconfig overwrites the sizes, modes and flags from stored
	 * preferences, so these initial values hold only until it first runs.
	 */
	public static String username = "";
	public static String password="";
	public static int title_size=16;
	public static int web_size=12;
	public static int author_size=12;
	public static int order=0;
	public static int clearcache=0;
	public static int nopic=0;
	public static int plmode=0;
	public static String ttUrl = "http://www.photoforum.example/3G/";
	/**
	 * Set to 1 when the active network's type name is anything other than WIFI, and 0 for Wi-Fi or
	 * no network; it feeds the automatic nopic setting.
	 */
	public int isgprs = 0;
	public static final int ACTIVITY_CONFIG = 3;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.forumlist);
		
		getForumList();

		// check for GPRS
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		// With no active network isgprs keeps 0 and only a short toast is shown.
		if (activeNetInfo != null) {
			if (activeNetInfo.getTypeName().equals("WIFI"))
			{
				isgprs = 0;
			}
			else
			{
				isgprs = 1;
			}
		} else {
			Toast.makeText(getBaseContext(), R.string.s_no_active_network,
					Toast.LENGTH_SHORT).show();
		}

		getconfig();
		
		View.OnClickListener handler = new View.OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.configBtn:
					myConfig();
					break;
				case R.id.searchBtn:
					final View textEntryView = LayoutInflater.from(WujiForum.this).inflate(R.layout.search, null); 
					new AlertDialog.Builder(WujiForum.this)
					.setTitle(R.string.s_search)
					.setView(textEntryView)
					.setPositiveButton(R.string.s_ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									String keyword = ((EditText)textEntryView.findViewById(R.id.keyword)).getText().toString();
									boolean isTopic = ((RadioButton)textEntryView.findViewById(R.id.key))
											.isChecked();
									// A topic search sends the text with the prefix "k_" and a
									// user search with "u_". ThreadListActivity uses the whole
									// string as its list key, and the adapter strips the first two
									// characters when highlighting.
									if (isTopic)
									{
										Intent intent2 = new Intent(WujiForum.this,
												ThreadListActivity.class);
										Bundle b2 = new Bundle();
										b2.putString("keyword", "k_"+keyword);
										String sTitle = getResources().getString(R.string.s_search_topic);
										// The title resource is a format string filled with the
										// typed keyword.
										String sTitle_Topic = String.format(sTitle, keyword);
										b2.putString("title", sTitle_Topic);
										intent2.putExtras(b2);
										startActivity(intent2);
									}
									else
									{
										Intent intent2 = new Intent(WujiForum.this,
												ThreadListActivity.class);
										Bundle b2 = new Bundle();
										b2.putString("keyword", "u_"+keyword);
										String sTitle = getResources().getString(R.string.s_search_user);
										String sTitle_Topic = String.format(sTitle, keyword);
										b2.putString("title", sTitle_Topic);
										intent2.putExtras(b2);
										startActivity(intent2);
									}
								}
							})
					.setNegativeButton(R.string.s_cancel,
										new DialogInterface.OnClickListener() {
	
											public void onClick(DialogInterface dialog,
													int whichButton) {
											}
										}).create().show();
					break;
				case R.id.aboutBtn:
					
					new AlertDialog.Builder(WujiForum.this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.s_update)
					.setMessage(Html.fromHtml(getString(R.string.s_about_msn)))
					.setNegativeButton(R.string.s_cancel,
										new DialogInterface.OnClickListener() {
	
											public void onClick(DialogInterface dialog,
													int whichButton) {
											}
										}).create().show();
	
					
					break;
				case R.id.quitBtn:
			        dialog();			
					break;
		
				}
				}
			
		};

		findViewById(R.id.configBtn).setOnClickListener(handler);
		findViewById(R.id.quitBtn).setOnClickListener(handler);
		findViewById(R.id.searchBtn).setOnClickListener(handler);
		findViewById(R.id.aboutBtn).setOnClickListener(handler);

		
		
	}

	private void myConfig() {
		Intent intent = new Intent(WujiForum.this, ConfigActivity.class);

		startActivityForResult(intent, ACTIVITY_CONFIG);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {

		// Settings are reloaded whenever ConfigActivity returns, whatever its result code.
		case ACTIVITY_CONFIG:
			getconfig();
			break;
		default:
			break;
		}

	}
	/**
	 * Quit confirmation: OK dismisses the dialog and finishes this activity, while Cancel only
	 * closes the dialog.
	 */
	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.s_quit_tip);
		builder.setTitle(R.string.s_tip);
		builder.setPositiveButton(R.string.s_ok,
		new android.content.DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
					WujiForum.this.finish();
				}
			});
		builder.setNegativeButton(R.string.s_cancel,
		new android.content.DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			    }
			});
		builder.create().show();
			
		}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back without auto-repeat asks before quitting, so holding the key does not open a dialog
		// for each repeat.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			dialog();
		}else if(keyCode == KeyEvent.KEYCODE_MENU){
			LinearLayout barlo =(LinearLayout)findViewById(R.id.tweet_bottom_bar);
			if (barlo.getHeight()==0)
				barlo.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
			else
				barlo.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,0));
		}
		
		
		// Returns false for every key, including the ones handled above.
		return false;

	}

    /**
     * Builds the expandable forum list from the CheckBoxPreference entries in R.xml.preferences
     * whose key starts with f. An entry without a dependency is a group and one with a dependency
     * is a child. A child is shown only if both its own preference and its dependency's are true,
     * with missing values counting as true. fid is the key minus its first letter, so "f201" gives
     * 201.
     */
    private void getForumList() {


        SharedPreferences spc = PreferenceManager.getDefaultSharedPreferences (this);

        Resources res = this.getResources();
    	XmlResourceParser xrp = res.getXml(R.xml.preferences);
    	
    	List<Map<String, Object>> groupData = new ArrayList<Map<String, Object>>();
    	List<List<Map<String, Object>>> childData = new ArrayList<List<Map<String, Object>>>();
    	List<Map<String, Object>> children = new ArrayList<Map<String, Object>>();
    	
    	// Children collect in children and are attached only when the next shown group starts, or
    	// after the loop for the last group, while first keeps the first group from flushing an
    	// empty list. A child therefore joins the most recent shown group in document order, not
    	// necessarily the group named by its dependency.
    	boolean first=true;
    	
    	// Walk through the XML
    	try
    	{
	    	// Any exception ends the walk and the adapter is built from whatever was gathered by
	    	// then.
	    	while(xrp.getEventType() != XmlResourceParser.END_DOCUMENT)
	        {
	    		if( xrp.getEventType()== XmlResourceParser.START_TAG ) {
					String s = xrp.getName ();
					if( s.equals("CheckBoxPreference") ){
						String key = xrp.getAttributeValue("http://schemas.android.com/apk/res/android","key");
						String title = xrp.getAttributeValue("http://schemas.android.com/apk/res/android", "title");
			            String fup = xrp.getAttributeValue("http://schemas.android.com/apk/res/android", "dependency");
	
						if (key.startsWith("f"))
						{
							boolean value=spc.getBoolean(key, true);
							if (fup != null)
							{
								value &= spc.getBoolean(fup, true);
							}
							if (value) {
								if (fup == null)
								{
		                    		Map<String, Object> curGroupMap = new HashMap<String, Object>();
		                    		groupData.add(curGroupMap);
		                    		curGroupMap.put("fid",Integer.parseInt(key.substring(1)));
		                    		curGroupMap.put("title",title); 
									if (first)
										first=false;
									else
									{
										childData.add(children);
										children = new ArrayList<Map<String, Object>>();
									}
								}
								else
								{
		                            Map<String, Object> curChildMap = new HashMap<String, Object>();
		                            children.add(curChildMap);
		                            curChildMap.put("fid",Integer.parseInt(key.substring(1)));
		                            curChildMap.put("title",title);
								}
							}
		                }
		    		}
		    		}
			    	xrp.next();
	    		}
	    	// Attaches the children collected after the last group.
	    	childData.add(children);
    	}
    	catch (Exception e)
    	{

    	}
        // Set up our adapter
        mAdapter = new SimpleExpandableListAdapter(
                this,
                groupData,
                android.R.layout.simple_expandable_list_item_1,
                new String[] { "title" },
                new int[] { android.R.id.text1 },
                childData,
                android.R.layout.simple_expandable_list_item_1,
                new String[] { "title" },
                new int[] { android.R.id.text1 }
               	);
      	   setListAdapter(mAdapter);



    }

	public void getconfig()
	{
    	SharedPreferences spc = PreferenceManager.getDefaultSharedPreferences (this);
    	

    	username = spc.getString( "con_username", "" );
    	password = spc.getString( "con_password", "" );

		// Credentials are read before the try, so a malformed stored number resets only the sizes,
		// modes and flags below.
		try
		{
			title_size=Integer.parseInt(spc.getString( "con_title_size", "16" ));
			// Sizes are clamped by checkrange: a stored title size of 40 becomes 32, and an author
			// size of 3 becomes 6.
			title_size = checkrange(title_size,6,32);
			author_size=Integer.parseInt(spc.getString( "con_author_size", "14" ));
			author_size = checkrange(author_size,6,24);
			web_size=Integer.parseInt(spc.getString( "con_web_size", "14" ));
			web_size = checkrange(web_size,6,24);
			plmode=Integer.parseInt(spc.getString( "con_click_a", "1" ));
			if (spc.getBoolean( "con_order", false ))
				order = 1;
			else
				order = 0;
			if (spc.getBoolean("con_clearcache", false ))
				clearcache = 1;
			else
				clearcache = 0;
			// nopic 2 means automatic and takes isgprs, so this must run after onCreate has set
			// isgprs.
			nopic = Integer.parseInt(spc.getString( "con_nopic", "2" ));
			if (nopic == 2)
				nopic = isgprs;
		}
		catch(Exception ex)
		{
			title_size=16;
			web_size=14;
			author_size=14;
			plmode=1;
			// The default nopic of 2 is automatic, so it resolves to isgprs as above.
			nopic=isgprs;
			order=0;
			clearcache=0;
		}
		
	}
	/**
	 * Clamps number into the range low to high, checking the upper bound first.
	 */
	public int checkrange(int number, int low,int high)
	{
		if (number>high)
			number=high;
		else if (number<low)
			number=low;
		return number;
	}
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
	        int childPosition, long id) {
		
		Intent intent = new Intent(WujiForum.this, ThreadListActivity.class);
		Bundle b = new Bundle();

		Map<String, Object> map = (Map<String, Object>) mAdapter.getChild(groupPosition, childPosition);
		
		int fid = (Integer) map.get("fid");
		// Lists above 300 are keyed by the username in ThreadListActivity, so settings are
		// reloaded first and the click opens nothing without a username.
		if (fid>300)
		{
			getconfig();
			if (username.equals(""))
			{
				Toast.makeText(this, R.string.s_nouser, Toast.LENGTH_LONG).show();
				return false;
			}
			
		}
		b.putInt("fid", fid);
		String title = map.get("title").toString();
		b.putString("title", title);
		intent.putExtras(b);
		startActivity(intent);
		
		return false;
	
	}

	/**
	 * Wraps post HTML in a full page with a shared style block, putting the text inside a div of
	 * class webpost; the text is inserted as given, without escaping.
	 */
	public static String wrap(String articleText)
	{
		// shared css style for post content
		String sharedCSS = "<style type=\"text/css\">"
		+ "blockquote {background:#e3e5da url(images/blockquote.gif) 3px 3px no-repeat;border:1px dashed #CCC;padding:8px 12px 8px 36px;        margin:5px;        moz-border-radius: 10px;        webkit-border-radius: 10px;        border-radius: 10px;        text-shadow:0 0 0;}"+"img{max-width:100%}"+".webpost{border-top:solid 1px #CCC; padding-top:3px}"
		+ "</style>";	
		
		String wrappedText = "<html><head>"+ sharedCSS +"</head><body><div class=\"webpost\">"+articleText+"</div></body></html>";
	    return wrappedText;
	}
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // With clearcache set to 1, the app cache directory is removed on destroy, and any
        // exception is ignored.
        if (clearcache == 1)
        	try
        	{
        		trimCache(this);
        	}catch(Exception ex)
        	{
        		
        	}
    }
    public static void trimCache(Context context) {
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) {
        }
    }
    /**
     * Deletes depth first, removing each child before its parent. The first failure stops the walk
     * and returns false, leaving the rest in place. Given a directory, it also deletes that
     * directory itself, so trimCache removes the cache folder and not just its contents.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }
}
