/*
 * Lets the user pick an emoticon from a grid and hands its text code back to the calling screen.
 * onCreate builds one row map per emoticon holding a drawable id and its code, binds only the
 * image to the grid through a SimpleAdapter, and installs the click listener. A tap looks up the
 * row at that position, returns its code as the result Intent's action with RESULT_OK, and closes
 * the activity.
 */
package com.lornerex.WujiForum;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class EmotionActivity extends Activity {

	/**
	 * The layout must be inflated before the grid can be looked up and given its adapter, so
	 * setContentView comes first.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emotion);

		// The grid is found in the layout just inflated; if the id were absent this would be null
		// and setAdapter below would fail.
		GridView gridview = (GridView) findViewById(R.id.gridview);
		
		setTitle("插入表情");

		// List order is grid order: the first map becomes cell 0, so the click position indexes
		// straight back into this list. Thirty entries are added, from :o through :roll:.
		ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
		// Each emoticon gets its own HashMap because SimpleAdapter reads one map per cell; the
		// keys ItemImage and ItemText must match those read by the adapter and by the click
		// listener.
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("ItemImage", R.drawable.redface);
		map.put("ItemText", ":o");
		lstImageItem.add(map);
		HashMap<String, Object> map1 = new HashMap<String, Object>();
		map1.put("ItemImage", R.drawable.tongue);
		map1.put("ItemText", ":p");
		lstImageItem.add(map1);
		HashMap<String, Object> map2 = new HashMap<String, Object>();
		map2.put("ItemImage", R.drawable.cry);
		map2.put("ItemText", ":cry:");
		lstImageItem.add(map2);
		HashMap<String, Object> map3 = new HashMap<String, Object>();
		map3.put("ItemImage", R.drawable.biggrin);
		map3.put("ItemText", ":D");
		lstImageItem.add(map3);
		HashMap<String, Object> map4 = new HashMap<String, Object>();
		map4.put("ItemImage", R.drawable.mad);
		map4.put("ItemText", ":mad:");
		lstImageItem.add(map4);
		HashMap<String, Object> map5 = new HashMap<String, Object>();
		map5.put("ItemImage", R.drawable.eek);
		map5.put("ItemText", ":eek:");
		lstImageItem.add(map5);
		HashMap<String, Object> map6 = new HashMap<String, Object>();
		map6.put("ItemImage", R.drawable.cool);
		map6.put("ItemText", ":cool:");
		lstImageItem.add(map6);
		HashMap<String, Object> map7 = new HashMap<String, Object>();
		map7.put("ItemImage", R.drawable.confused);
		map7.put("ItemText", ":confused:");
		lstImageItem.add(map7);
		HashMap<String, Object> map8 = new HashMap<String, Object>();
		map8.put("ItemImage", R.drawable.smile);
		map8.put("ItemText", ":)");
		lstImageItem.add(map8);
		HashMap<String, Object> map9 = new HashMap<String, Object>();
		map9.put("ItemImage", R.drawable.frown);
		map9.put("ItemText", ":(");
		lstImageItem.add(map9);
		HashMap<String, Object> map10 = new HashMap<String, Object>();
		map10.put("ItemImage", R.drawable.wink);
		map10.put("ItemText", ";)");
		lstImageItem.add(map10);
		HashMap<String, Object> map11 = new HashMap<String, Object>();
		map11.put("ItemImage", R.drawable.rolleyes);
		map11.put("ItemText", ":rolleyes:");
		lstImageItem.add(map11);
		HashMap<String, Object> map12 = new HashMap<String, Object>();
		map12.put("ItemImage", R.drawable.tongyi);
		map12.put("ItemText", ":good:");
		lstImageItem.add(map12);
		HashMap<String, Object> map13 = new HashMap<String, Object>();
		map13.put("ItemImage", R.drawable.fandui);
		map13.put("ItemText", ":nogood:");
		lstImageItem.add(map13);
		HashMap<String, Object> map14 = new HashMap<String, Object>();
		map14.put("ItemImage", R.drawable.zhuoji);
		map14.put("ItemText", ":ax:");
		lstImageItem.add(map14);
		HashMap<String, Object> map15 = new HashMap<String, Object>();
		map15.put("ItemImage", R.drawable.hahaha);
		map15.put("ItemText", ":haha:");
		lstImageItem.add(map15);
		HashMap<String, Object> map16 = new HashMap<String, Object>();
		map16.put("ItemImage", R.drawable.shutup);
		map16.put("ItemText", ":shutup:");
		lstImageItem.add(map16);
		HashMap<String, Object> map17 = new HashMap<String, Object>();
		map17.put("ItemImage", R.drawable.expr001);
		map17.put("ItemText", ":smile:");
		lstImageItem.add(map17);
		HashMap<String, Object> map18 = new HashMap<String, Object>();
		map18.put("ItemImage", R.drawable.expr002);
		map18.put("ItemText", ":haha1:");
		lstImageItem.add(map18);
		HashMap<String, Object> map19 = new HashMap<String, Object>();
		map19.put("ItemImage", R.drawable.expr003);
		map19.put("ItemText", ":!:");
		lstImageItem.add(map19);
		HashMap<String, Object> map20 = new HashMap<String, Object>();
		map20.put("ItemImage", R.drawable.expr005);
		map20.put("ItemText", ":angry:");
		lstImageItem.add(map20);
		HashMap<String, Object> map21 = new HashMap<String, Object>();
		map21.put("ItemImage", R.drawable.expr007);
		map21.put("ItemText", ":shy:");
		lstImageItem.add(map21);
		HashMap<String, Object> map22 = new HashMap<String, Object>();
		map22.put("ItemImage", R.drawable.expr009);
		map22.put("ItemText", ":cool1:");
		lstImageItem.add(map22);
		HashMap<String, Object> map23 = new HashMap<String, Object>();
		map23.put("ItemImage", R.drawable.expr010);
		map23.put("ItemText", ":ha:");
		lstImageItem.add(map23);
		HashMap<String, Object> map24 = new HashMap<String, Object>();
		map24.put("ItemImage", R.drawable.expr013);
		map24.put("ItemText", ":shutup1:");
		lstImageItem.add(map24);
		HashMap<String, Object> map25 = new HashMap<String, Object>();
		map25.put("ItemImage", R.drawable.expr018);
		map25.put("ItemText", ":cry1:");
		lstImageItem.add(map25);
		HashMap<String, Object> map26 = new HashMap<String, Object>();
		map26.put("ItemImage", R.drawable.expr023);
		map26.put("ItemText", ":envy:");
		lstImageItem.add(map26);
		HashMap<String, Object> map27 = new HashMap<String, Object>();
		map27.put("ItemImage", R.drawable.expr025);
		map27.put("ItemText", ":shutup2:");
		lstImageItem.add(map27);
		HashMap<String, Object> map28 = new HashMap<String, Object>();
		map28.put("ItemImage", R.drawable.daku);
		map28.put("ItemText", ":crying:");
		lstImageItem.add(map28);
		HashMap<String, Object> map29 = new HashMap<String, Object>();
		map29.put("ItemImage", R.drawable.roll);
		map29.put("ItemText", ":roll:");
		lstImageItem.add(map29);

		// Only ItemImage is mapped, onto the ImageView with id ItemImage in emotionitem, so the
		// cells show pictures alone and ItemText stays as hidden data for the click handler.
		SimpleAdapter saImageItems = new SimpleAdapter(this,
				lstImageItem,// 数据来源
				R.layout.emotionitem,// emotionitem的XML实现

				// 动态数组与ImageItem对应的子项
				new String[] { "ItemImage" },

				// emotionitem的XML文件里面的ImageView ID
				new int[] { R.id.ItemImage });
		
		// 添加并且显示
		gridview.setAdapter(saImageItems);

		// 添加消息处理
		gridview.setOnItemClickListener(new ItemClickListener());
	}// onCreate

	/**
	 * An inner (non-static) class, so it can call setResult and finish on the enclosing activity.
	 */
	class ItemClickListener implements AdapterView.OnItemClickListener// 响应grid中的内容
	{
		/**
		 * The cast is unchecked because getItemAtPosition returns Object; it holds because the
		 * adapter's items are the HashMaps built in onCreate.
		 */
		@SuppressWarnings("unchecked")
		public void onItemClick(AdapterView<?> parent,
				View view,
				int position,// 选择项的位置
				long id)// 没用过
		{
			// 在此返回结果
			HashMap<String, Object> item=(HashMap<String,Object>)parent.getItemAtPosition(position);
			// The code travels in the Intent's action field, not an extra, so the caller must read
			// it with getAction; for example, position 3 (the fourth cell) returns ":D". setResult
			// has to come before finish or the caller gets no result.
			EmotionActivity.this.setResult(RESULT_OK, new Intent().setAction((String)item.get("ItemText")));
			EmotionActivity.this.finish();			
		}
	}
}
