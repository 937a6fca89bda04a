/*
 * Shows a grid of items for one category t, filtered by a value h chosen from a dropdown menu. The
 * JSON text for each (t,h) pair is cached through Dbhelper: initgrid renders a cached copy when
 * one exists and otherwise fetches it with GetJson, which stores the response and then renders it.
 * getData parses the JSON into list, binds it to the grid through Ctlist, and makes each cell open
 * a full-screen popup with the item's image and title. Picking a filter from the menu sets h,
 * relabels the selector and fetches again.
 */
package com.telralor;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Showlist extends Activity {
	private Dbhelper db;
	/**
	 * t comes from the launching intent and h starts at 0, replaced from harr when a menu entry is
	 * picked; together they key the cache and fill the URL.
	 */
	private int t=0;
	private int h=0;
	private GridView listView;
	private TextView[] btnarr;
	private PopupWindow pop;
	private View view;
	private LayoutInflater inflater;
	private Animation animation;
	private ImageView imgshow;
	private TextView infoshow;
	private PopupWindow showpop;
	private View popview;
	private boolean isconnect;
	public GetJson asyncTask;
	private ImageView imgbak;
	private ImageView imglisttype;
	private TextView tvselect;
	private String[] harr;
	public ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private Ctlist ctlist;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		 isconnect=Common.isconnect(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showlist);
		Bundle bundle =getIntent().getExtras();
		// A missing extras bundle or a non-numeric "t" throws here, so callers must pass "t" as a
		// decimal string.
		t=Integer.parseInt(bundle.getString("t"));
		imglisttype=(ImageView)findViewById(R.id.imglisttype);
		imglisttype.setImageResource(gettype());
		
		imgbak=(ImageView)findViewById(R.id.imgback);
		imgbak.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
				finish();
			}
 		});
		listView = (GridView) findViewById(R.id.list_goods);
		tvselect=(TextView)findViewById(R.id.tvselect);
		harr= getResources().getStringArray(R.array.huaarr);
		db=new Dbhelper(this);
		// initgrid runs before the menu views exist; it needs only tvselect, harr and db, which
		// are set just above.
		initgrid();
		inflater= LayoutInflater.from(this);
		view = inflater.inflate(R.layout.menu, null);
		pop=new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, false);
		// The empty background drawable together with outside-touchable lets a tap outside the
		// menu close it.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		//全屏选择层
		popview = inflater.inflate(R.layout.pop, null);
		showpop=new PopupWindow(popview, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, false);
		showpop.setBackgroundDrawable(new BitmapDrawable());
		showpop.setOutsideTouchable(true);
		showpop.setFocusable(true);
		//全屏选择层
		btnarr=new TextView[8];
		// Button order matches harr and huaznarr: the tag i set below indexes both arrays, so each
		// needs at least eight entries.
		int[] btnid={R.id.btn1,R.id.btn2,R.id.btn3,R.id.btn4,R.id.btn5,R.id.btn6,R.id.btn7,R.id.btn8};
		for(int i=0;i<btnarr.length;i++){
			btnarr[i]=(TextView) view.findViewById(btnid[i]);
		}
		for(int i=0;i<btnarr.length;i++){
			btnarr[i].setTag(i);
			btnarr[i].setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					// Example: tapping the third button (tag 2) sets h to the number in harr[2]
					// and refetches for the new (t,h).
					h=Integer.parseInt(harr[(Integer) v.getTag()]);
					// The label changes only when online; offline, setadalist shows the connection
					// message and the old rows stay.
					if(isconnect)tvselect.setText(getResources().getStringArray(R.array.huaznarr)[(Integer) v.getTag()]);
					setadalist();
					pop.dismiss();
				}
			});
		}
		
		tvselect.setOnClickListener(new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if(pop.isShowing()){//此层已经显示
				pop.dismiss();
			}else{
				pop.showAsDropDown(v);
			}
		}
	 	});


	}
   /**
    * Returns true only for index 6 and 7, whose entries at index-1 (5 and 6) hold 0. Example:
    * index 6 checks i=5, h[5]==0, so true; index 1 checks h[0]=5, so false; 0 or anything above 7
    * matches no i, so false.
    */
   private Boolean ishidden(int index){
	   int[] h={5,5,5,5,5,0,0};
	   Boolean b=false;
	   for(int i=0;i<h.length;i++){
		   if((h[i]==0)&&(i==index-1)){
			   b=true;
			   break;
		   }
	   }
	   return b;
   }
	/**
	 * Expects an object whose "info" array holds objects with "litpic" and "shorttitle"; rows are
	 * appended, so setadalist clears list before each fetch. A parse error goes to Common.test and
	 * stops the loop, keeping rows added so far.
	 */
	public void getData(String result) { 
    	try {
            JSONObject jsonObject = new JSONObject(result);
            JSONArray jsonObjs = jsonObject.getJSONArray("info");
    		for (int i = 0; i < jsonObjs.length(); i++) {
    			JSONObject jsonObj = (JSONObject) jsonObjs.opt(i);
    			String app_icon = jsonObj.getString("litpic"); 
    			String app_title=jsonObj.getString("shorttitle");
    			Map<String, Object> map = new HashMap<String, Object>(); 
    			map.put("app_icon", app_icon); 
    			map.put("app_title", app_title); 
    			list.add(map); 
    		} 
    		// The adapter is made once; later loads reuse it and scroll back to the first cell.
    		if(ctlist==null){
    			ctlist=new Ctlist(this,list);
    			listView.setAdapter(ctlist); 	
    		}else{
    			ctlist.notifyDataSetChanged();
    			listView.setSelection(0);
    		}
    		// The listener is replaced on every load; it reads list at click time, so it sees the
    		// current rows.
    		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				
				public void onItemClick(AdapterView<?> arg0, View itemView,
				int position, long arg3) {
					showpop.showAtLocation(itemView, Gravity.TOP, 0, 0);
					animation = AnimationUtils.loadAnimation(Showlist.this, R.anim.myanim);
			        popview.setAnimation(animation);
					imgshow=(ImageView) popview.findViewById(R.id.imgshow);
					infoshow=(TextView) popview.findViewById(R.id.infoshow);
					String imgurl =(String)list.get(position).get("app_icon");
					String textinfo=(String)list.get(position).get("app_title");
					// GetImg loads the image into the popup asynchronously while the title is set
					// at once.
					GetImg gi=new GetImg(imgshow,1);
					gi.execute(imgurl);
					infoshow.setText(textinfo);
					// Any touch on the popup closes it; returning false leaves the event to other
					// handlers.
					popview.setOnTouchListener(new View.OnTouchListener(){
						public boolean onTouch(View arg0, MotionEvent arg1) {
							if(showpop.isShowing()){
								showpop.dismiss();
							}
							return false;
						}
					});
				}});
        } catch (Exception e) {
	    	Common.test(this, e.toString());
        }	
	}
	
	public String getUrl(){
		String url=getResources().getString(R.string.listjson);
		// Example: with t=3 and h=0, every "{t}" in the template becomes "3" and every "{h}"
		// becomes "0".
		url=url.replace("{t}", String.valueOf(t));
		url=url.replace("{h}", String.valueOf(h));
		return url;
	}
	
	
	private void initgrid(){//初始化全局GRID
		// Only the first cached row is read, and the cursor is closed on both paths.
		Cursor c=db.select(t,h);
		if(c.moveToNext()){
			getData(c.getString(0));
			c.close();
		}else{
			c.close();
			setadalist();
		}
		String[] tarr= getResources().getStringArray(R.array.huaznarr);
		// Sets the selector label to the huaznarr entry whose harr value equals h; if none
		// matches, the layout's label stays.
		for(int i=0;i<harr.length;i++){
			if(harr[i].equals(String.valueOf(h))){
				tvselect.setText(tarr[i]);
				break;
			}
		}
		
	}
	private void setadalist(){
		if(isconnect){
			list.clear();
			if(asyncTask!=null)asyncTask.cancel(true);// only the last choice is shown and stored
			asyncTask=new GetJson();
			asyncTask.execute(getUrl());
		}else{
			Common.test(this,getResources().getString(R.string.conninfo));
		}
	}
    private class GetJson extends AsyncTask<String, Integer,String>{ //异步读取列表数据，而不影响显示
 	   protected String doInBackground(String... params) {  
		   	return Common.file_get_contents(params[0]);
	    }
		   protected void onPostExecute(String result) { 
			   	try{
			   		// The response is cached before parsing; an insert failure skips getData and
			   		// shows the busy message, while getData handles its own parse errors.
			   		db.insert(t, h, result);
			   		getData(result);
			   	}catch(Exception e){
			   		Common.test(Showlist.this, "网络忙,请稍后再试");
			   	}
	    }
   }
    private int gettype(){
    	// Example: t=3 looks up a drawable named b3 in the package named by packagename; an
    	// unknown name yields 0.
    	return getResources().getIdentifier("b"+String.valueOf(t),"drawable",this.getResources().getString(R.string.packagename));
    }

    
}
