/*
 * Adapts a list of maps into rows of icon and title, inflating R.layout.ctlist once per position
 * and keeping that view in lmap for reuse at the same position.
 */
package com.telralor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Ctlist extends BaseAdapter {
	private HashMap<Integer,View> lmap = new HashMap<Integer, View>();
    private LayoutInflater listContainer;
    private List<Map<String, Object>> listItems; 
    private GetImg gi;
    
    public final class ListItemView{
    	public ImageView img;
    	public TextView info;
	}
    
    public Ctlist(Context context, List<Map<String, Object>> listItems){
    	this.listContainer = LayoutInflater.from(context);   
    	this.listItems = listItems;
   }
    
    public int getCount() {
        return listItems.size();
    }
    
    /**
     * getItem and getItemId always give null and 0, so callers cannot use them to reach a row's
     * map.
     */
    public Object getItem(int arg0) {
        return null;
    }

    public long getItemId(int arg0) {
        return 0;
    }
    
	/**
	 * convertView is ignored; the view cached for the position is reused and refilled on every
	 * call, and a new GetImg with mode 1 is started for the app_icon string each time, so
	 * redrawing a row starts it again.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemView  listItemView;
		View v; 
		if(lmap.get(position)==null){ 
			listItemView = new ListItemView();
			v = listContainer.inflate(R.layout.ctlist, null); 
			listItemView.img = (ImageView)v.findViewById(R.id.imgItem);
			listItemView.info = (TextView)v.findViewById(R.id.infoItem);
			lmap.put(position, v);
			v.setTag(listItemView);
		}else{ 
			v = lmap.get(position);
			listItemView = (ListItemView)v.getTag();
		} 
		
		if(listItems.get(position).get("app_icon")!=null){
			gi = new GetImg(listItemView.img, 1);
			gi.execute((String)listItems.get(position).get("app_icon"));
		}

		if(listItems.get(position).get("app_title")!=null){
			String titlestr = (String)listItems.get(position).get("app_title");
			// Titles longer than five characters get size 10 and others 15; for example "Puzzle"
			// (6 characters) gets 10 and "Chess" (5) gets 15.
			if(titlestr.length()>5){
				listItemView.info.setTextSize(10);
			}else{
				listItemView.info.setTextSize(15);
			}			
			listItemView.info.setText(titlestr);
		}

		return v;
		
	}

}
