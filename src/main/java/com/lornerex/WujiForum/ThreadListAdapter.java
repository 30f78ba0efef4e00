/*
 * Renders each thread row from the maps fetched for ThreadListActivity. The title becomes an HTML
 * string with colour marks for busy threads, score and elite status, and two info lines give the
 * author with post time and the last replier with reply time. getView reuses a recycled row when
 * one is given and sets every view on it again. Text sizes come from the static settings in
 * WujiForum and the highlight text from ThreadListActivity.keyword.
 */
package com.lornerex.WujiForum;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public  class ThreadListAdapter  extends  SimpleAdapter{
	Context ctx;
	/**
	 * The same list handed to SimpleAdapter; count, items and row binding all read from it, and
	 * item ids are just positions.
	 */
	ArrayList<Map<String, Object>> elements;  

    public  ThreadListAdapter(Context context, ArrayList<Map<String, Object>> mylist, int resource, String[] from, int[] to) {
        super(context, mylist, resource, from, to);  
        this .elements = mylist;
        this .ctx = context;
    }  

    @Override 
    public  int  getCount() {  
          
        return  elements.size();  
    }  
    
    @Override 
    public  Object getItem( int  position) {  
        return  elements.get(position);  
    }
    @Override 
    public  long  getItemId( int  position) {  
          
        return  position;  
    }

    @Override 
    public  View getView( int  position, View convertView, ViewGroup parent) {

    	LinearLayout rowView;
    	// A recycled row is reused as it is; every field below is set again, so nothing from its
    	// previous item survives.
    	if (convertView == null) {
	        LayoutInflater inflater = LayoutInflater.from(ctx);
	        rowView = (LinearLayout)inflater.inflate(R.layout.threaditem,parent,false);
    	}else
    		rowView = (LinearLayout)convertView;
    		
        Map<String, Object> item = elements.get(position);
        TextView titleView = (TextView) rowView.findViewById(R.id.title);
        String title = item.get("title").toString();
        int replycount = (Integer) item.get("replycount");
        int views = (Integer) item.get("views");

        String replystr = replycount +"";
        String viewstr = views +"";
        if(ThreadListActivity.keyword!=null)
		{
			// substring(2) drops the two-character search prefix, so keyword "k_java" marks each
			// "java" in the title in red italics.
			title = title.replace(ThreadListActivity.keyword.substring(2),"<font color=\"#ff0000\"><i>"+ThreadListActivity.keyword.substring(2)+"</i></font>");
		}
        // More than 50 replies or more than 1000 views turns that count red. The pair is then
        // appended as [replies/views], so 60 replies and 10 views give "Hi [60/10]" with 60 in
        // red.
        if (replycount>50)
        	replystr = "<font color=\"#ff0000\">"+replycount+"</font>";
        if (views>1000)
        	viewstr = "<font color=\"#ff0000\">"+views+"</font>";
        title = title+" <small>["+replystr+"/"+viewstr+"]</small>";
        
        // Tags are prepended, so the elite tag added last ends up first. A positive score shows as
        // (+3) in fuchsia, a negative one as (-2) in blue, and zero adds nothing.
        int sumscore = (Integer) item.get("sumscore");
        if (sumscore > 0)
        	title = "<font color=Fuchsia><small>(+" + item.get("sumscore") + ")</small></font>"+title;
        else if (sumscore < 0)
        	title = "<font color=blue><small>(" + item.get("sumscore") + ")</small></font>"+title;
        
        int elite = (Integer) item.get("elite");
        if (elite == 1)
        	title = "<font color=Aqua><small>[精华]</small></font>"+title;

        
        titleView.setText(Html.fromHtml(title));
        titleView.setTextSize(WujiForum.title_size);

        String info = item.get("username").toString();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// pubdate is in seconds and Date takes milliseconds, hence the factor 1000;
		// SimpleDateFormat formats in the device's default time zone.
		String pd = formatter.format(new Date(Long.parseLong(item.get("pubdate").toString())*1000));
        info = info+"  发表于:"+pd;
        TextView pubdateView = (TextView) rowView.findViewById(R.id.info);
        pubdateView.setTextSize(WujiForum.author_size);
		pubdateView.setText(info);

        String info2 = item.get("lastposter").toString();
        pd = formatter.format(new Date(Long.parseLong(item.get("lastdate").toString())*1000));
        info2 = info2+"  回复于:"+pd;
        TextView redateView = (TextView) rowView.findViewById(R.id.info2);
        redateView.setTextSize(WujiForum.author_size); 
        redateView.setText(info2);
        
        // Transparent, set on every bind so recycled rows get it too.
        titleView.setBackgroundColor(Color.TRANSPARENT);
        pubdateView.setBackgroundColor(Color.TRANSPARENT);
        redateView.setBackgroundColor(Color.TRANSPARENT);
        return rowView;  
    }  
}
