/*
 * Talks to the forum's server scripts over HTTP and turns their JSON replies into maps. The two
 * list methods build a query-string URL on WujiForum.ttUrl, POST it with a fresh
 * DefaultHttpClient, and copy each JSON array element into a map with renamed keys, putting
 * failures in the shared error field. The two posting methods send a multipart body through
 * ThinMultipartEntity and return the server's id and message, or an error entry, in a map. Every
 * call blocks until the reply is read.
 */
package com.lornerex.WujiForum;

import android.content.Context;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ForumCore {
	/**
	 * Fetches one page of threads for forum fid; the parameters go in the query string and the
	 * POST has no body. Fields are copied under new keys, for example threadid to tid and lastpost
	 * to lastdate.
	 */
	public ArrayList<Map<String, Object>> getThreadList(String fid, int page) {
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try {
			StringBuilder url = new StringBuilder().append(WujiForum.ttUrl)
					.append("forumtt4.php?fid=").append(fid)
					.append("&page=").append(page)
					.append("&username=").append(URLEncoder.encode(WujiForum.username));
			HttpPost request = new HttpPost(url.toString());
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(request);
			String retSrc = EntityUtils.toString(httpResponse.getEntity());
			JSONArray response = new JSONArray(retSrc);
			for (int i = 0; i < response.length(); i++) {
				JSONObject item = response.getJSONObject(i);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("tid", item.getInt("threadid"));
				map.put("title", item.getString("title"));
				map.put("username", item.getString("postusername"));
				map.put("lastposter", item.getString("lastposter"));
				map.put("lastdate", item.getInt("lastpost"));				
				map.put("pubdate", item.getInt("dateline"));
				map.put("replycount", item.getInt("replycount"));
				map.put("views", item.getInt("views"));
				map.put("sumscore", item.getInt("sumscore"));
				map.put("elite", item.getInt("elite"));
				list.add(map);
			}
		} catch (Exception e) {
			// Any failure, network or JSON, lands here: its message goes into error, and the list
			// keeps whatever items were added before the failure, possibly none.
			error=e.getMessage();
		}
		return list;
	}

	/**
	 * Fetches one page of posts in thread tid; order, nopic, reload and uid are passed to the
	 * server as given, without checks. Errors are handled as in getThreadList.
	 */
	public ArrayList<Map<String, Object>> getPostList(int tid, int page,
			int order, int nopic, int reload,int uid) {
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try{
			
			StringBuilder url = new StringBuilder().append(WujiForum.ttUrl)
				.append("threadtt_page.php?tid=").append(tid)
				.append("&page=").append(page).append("&order=").append(order)
				.append("&nopic=").append(nopic).append("&reload=").append(reload)
				.append("&uid=").append(uid).append("&username=").append(URLEncoder.encode(WujiForum.username));
			HttpPost request = new HttpPost( url.toString());
			DefaultHttpClient  httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(request);
			String retSrc = EntityUtils.toString(httpResponse.getEntity());
			JSONArray response = new JSONArray(retSrc);
			for (int i = 0; i < response.length(); i++) {
				JSONObject item = response.getJSONObject(i);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("pid", item.getInt("postid"));
				map.put("pagetext", item.getString("content"));
				map.put("username", item.getString("username"));
				map.put("uid", item.getInt("userid"));
				map.put("pubdate", item.getInt("dateline"));				
				map.put("uploadfp", item.getString("uploadfp"));
				map.put("score", item.getInt("score"));
				map.put("step", item.getInt("step"));
				map.put("quote", item.getString("quote"));
				list.add(map);
			}
		}catch(Exception e){
			error=e.getMessage();
		}
		return list;
	}
	
	Context context;
	/**
	 * Holds the message of the latest failure in the list methods; the post methods report through
	 * their returned map instead.
	 */
	public String error = "";
	ForumCore(Context _context){
		context=_context;
	}
	
	//新建帖子
	public Map<String, Object> newThread(String username,String password,String fid,String title,String info,String filepath)
	{
		// On success this holds tid and message. If tid is read but message is missing, it holds
		// both tid and error; if tid fails, it holds only error.
		Map<String, Object> map=new HashMap<String, Object>();
		try{
			
			StringBuilder url=new StringBuilder().append(WujiForum.ttUrl)
				.append("new_thread_pic.php");
				
			HttpPost request = new HttpPost( url.toString());
			DefaultHttpClient  httpClient = new DefaultHttpClient();		
			
			// Text parts are URL-encoded with the platform default charset before being added,
			// except password and fid, which are sent as given.
			ThinMultipartEntity entity=new ThinMultipartEntity();
			entity.addPart("username",URLEncoder.encode(username));
			entity.addPart("password",password);
			entity.addPart("fid",fid);
			entity.addPart("title", URLEncoder.encode(title));
			entity.addPart("content", URLEncoder.encode(info));
			entity.addPart("content", URLEncoder.encode(info));
			
			// A null filepath throws here and is reported through the error entry; a non-empty
			// path attaches that file as the userfile part.
			if(!filepath.equals("")){
				File f=new File(filepath);
				entity.addPart("userfile",f);
			}
			
			request.setEntity(entity);
			HttpResponse httpResponse = httpClient.execute(request);
			String retSrc = EntityUtils.toString(httpResponse.getEntity());
			JSONObject response = new JSONObject(retSrc);
			map.put("tid", response.getInt("tid"));
			map.put("message", response.getString("message"));
			
		}catch(Exception e){			
			map.put("error", e.getMessage());
		}
		return map;		
	}
	
	//回复帖子,scored表示是否增减积分，score表示增减分数
	public Map<String, Object> newPost(String username,String password,String tid,String info,String filepath,String scored,String score)
	{
		// Same flow as newThread, but against new_reply_pic.php. scored and score are sent
		// unencoded, and success yields pid instead of tid.
		Map<String, Object> map=new HashMap<String, Object>();
		try{
			
			StringBuilder url=new StringBuilder().append(WujiForum.ttUrl)
				.append("new_reply_pic.php");
				
			HttpPost request = new HttpPost( url.toString());
			DefaultHttpClient  httpClient = new DefaultHttpClient();		
			
			ThinMultipartEntity entity=new ThinMultipartEntity();
			entity.addPart("username",URLEncoder.encode(username));
			entity.addPart("password",password);
			entity.addPart("tid",tid);
			entity.addPart("scored",scored);
			entity.addPart("score", score);
			entity.addPart("content", URLEncoder.encode(info));
			
			if(!filepath.equals("")){
				File f=new File(filepath);
				entity.addPart("userfile",f);
			}
			
			request.setEntity(entity);
			HttpResponse httpResponse = httpClient.execute(request);
			String retSrc = EntityUtils.toString(httpResponse.getEntity());
			JSONObject response = new JSONObject(retSrc);
			map.put("pid", response.getInt("pid"));
			map.put("message", response.getString("message"));
			
		}catch(Exception e){
			map.put("error", e.getMessage());
		}
		return map;		
	}
	

}
