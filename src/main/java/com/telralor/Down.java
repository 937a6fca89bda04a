/*
 * Shows the downloadable app list, reading its JSON text from the local cache when one is stored
 * under id 1 and otherwise fetching it from the downurl string. A fetched body is cached through
 * Dbhelper and then parsed the same way, so once a body is stored, later openings never fetch
 * again. getData turns each element of the "info" array into a map of strings that Downlist
 * renders.
 */
package com.telralor;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Down extends Activity{
	public  GetJson asyncTask;
	private Dbhelper db;
	private ImageView imgDownback;
	private Downlist downlist;
	/**
	 * Cache key for the list body in the youxiapp table.
	 */
	private int id = 1;
	private ListView listview;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.down);
    	imgDownback = (ImageView)findViewById(R.id.imgaboutback);		
    	imgDownback.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	finish();
		    }
    	});
    	
    	listview = (ListView) findViewById(R.id.downlist);

    	db = new Dbhelper(this);

        initgrid();
    }
    
    private void initgrid(){
    	// Only the first row is read, and the cursor is closed on both branches.
    	Cursor c = db.selectapp(id);
		if(c.moveToNext()){
			String body = c.getString(0);
			getData(body);
			c.close();
		}else{
			c.close();
			setadalist();
		}
    }
    
    private void setadalist(){
    	String downurl = this.getResources().getString(R.string.downurl);

    	asyncTask = new GetJson();
        asyncTask.execute(downurl);
    }
    
    private class GetJson extends AsyncTask<String, Integer, String> {
		@Override
    	protected String doInBackground(String... urls) {
            return Common.file_get_contents(urls[0]);
        }

		@Override
		protected void onPostExecute(String result) {
			try {
				// The body is stored before it is parsed, so a body that fails to parse stays
				// cached and later openings show the same conninfo message.
				db.insertapp(id, result);
				getData(result);
			} catch (Exception e1) {
				Common.test(Down.this, "手机没有联网");
			}
		}

	}
	
	/**
	 * Bad JSON, a null result or any missing key throws into the catch and shows conninfo. The
	 * adapter is rebuilt and set after each element, so elements parsed before a failing one stay
	 * on screen.
	 */
	public void getData(String result){
		try{
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(); 
			JSONObject jsonObject = new JSONObject(result);  
			JSONArray json_infos = jsonObject.getJSONArray("info");
			for(int i=0;i<json_infos.length();i++){
				JSONObject json_info = (JSONObject)json_infos.opt(i);
				String id = json_info.getString("id");
				String title = json_info.getString("title");
				String desp = json_info.getString("description");
				String logo = json_info.getString("logo");
				String ver = json_info.getString("version");
				String vercode = json_info.getString("version2");
				String downcount = json_info.getString("downcount");
				String name = json_info.getString("name");
				String url = json_info.getString("url");

				Map<String, Object> map = new HashMap<String, Object>(); 
				map.put("id", id);
				map.put("title", title);
				map.put("desp", desp);
				map.put("logo", logo);
				map.put("ver", ver);
				map.put("name", name);
				map.put("url", url);
				map.put("vercode", vercode);
				map.put("downcount", downcount);
				list.add(map);
				downlist = new Downlist(this, list);
				listview.setAdapter(downlist);
			}
		}catch(Exception e){
			Common.test(this, this.getResources().getString(R.string.conninfo));
		}
	}
}
