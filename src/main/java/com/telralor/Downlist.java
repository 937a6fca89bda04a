/*
 * Adapts a list of app maps into rows that can each download, cancel and install an APK. A row's
 * install button keeps its state in its view tag: "1" starts a download, "2" cancels it, and "3"
 * installs the finished file. Starting a download makes a MyHandler for that row, then
 * downloadFile copies the URL's bytes to a file on a background thread and posts messages. The
 * handler turns these into progress-bar updates on the thread that created it, switching the tag
 * to "3" at 100 or back to "1" on failure.
 */
package com.telralor;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Downlist extends BaseAdapter {
	/**
	 * One inflated row per position, never replaced, so the button tag and handler stored on a row
	 * stay with that item when it scrolls away and back.
	 */
	private HashMap<Integer,View> lmap = new HashMap<Integer, View>();
    private LayoutInflater listContainer;
    private List<Map<String, Object>> listItems; 
    private GetImg gi;
	/**
	 * Drawable ids looked up by name in the package named by the packagename string; the button
	 * image is swapped among these as the tag changes.
	 */
	private int downloadid,installid,cannelid;
	/**
	 * Template whose "{id}" text is replaced by an item's id before the count request sent on
	 * install.
	 */
	public String counturl;
	/**
	 * Handler of the most recently started download; downloadFile reads this field when called, so
	 * it must be assigned first.
	 */
	private MyHandler handler = null;

    
    public final class ListItemView{
    	public ImageView logo, imginstall;
    	public TextView title, downcount, desp;
    	public ProgressBar downloadProgressBar;
    	/**
    	 * This row's own download handler, used by cancel so it stops this row even after another
    	 * row has started a download.
    	 */
    	public MyHandler handler;
	}
    
    public Downlist(Context context, List<Map<String, Object>> listItems){
    	this.listContainer = LayoutInflater.from(context);   
    	this.listItems = listItems;
    	cannelid = context.getResources().getIdentifier("cannel", "drawable", context.getResources().getString(R.string.packagename));
    	installid = context.getResources().getIdentifier("install", "drawable", context.getResources().getString(R.string.packagename));
    	downloadid = context.getResources().getIdentifier("download", "drawable", context.getResources().getString(R.string.packagename));
    	counturl = context.getResources().getString(R.string.counturl);
   }
    
    public int getCount() {
        return listItems.size();
    }
    
    public Object getItem(int arg0) {
        return null;
    }

    public long getItemId(int arg0) {
        return 0;
    }
    
	/**
	 * convertView is ignored and the cached row for the position is returned, with its text
	 * refilled from the map keys that are present. A new click listener and a new GetImg in mode 2
	 * for the logo are made on every call.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ListItemView  listItemView; 
		View v; 
		if(lmap.get(position)==null){ 
			listItemView = new ListItemView();
			v = listContainer.inflate(R.layout.downlist, null); 
			listItemView.logo = (ImageView)v.findViewById(R.id.logo);
			listItemView.imginstall = (ImageView)v.findViewById(R.id.imginstall);
			listItemView.title = (TextView)v.findViewById(R.id.title);
			listItemView.downcount = (TextView)v.findViewById(R.id.downcount);
			listItemView.desp = (TextView)v.findViewById(R.id.desp);
			listItemView.downloadProgressBar = (ProgressBar)v.findViewById(R.id.downloadProgressBar);
			lmap.put(position, v);
			v.setTag(listItemView);
		}else{ 
			v = lmap.get(position);
			listItemView = (ListItemView)v.getTag();
		} 
		
	    //logo
	    if(listItems.get(position).get("logo")!=null){
			gi = new GetImg(listItemView.logo, 2);
			gi.execute((String)listItems.get(position).get("logo"));
	    }
	    //标题
	    if(listItems.get(position).get("title")!=null){
	    	listItemView.title.setText((String)listItems.get(position).get("title"));
	    }
	    //下载
	    if(listItems.get(position).get("downcount")!=null){
	    	listItemView.downcount.setText((String)listItems.get(position).get("downcount")+"人下载");
	    }
	    //介绍
	    if(listItems.get(position).get("desp")!=null){
	    	listItemView.desp.setText((String)listItems.get(position).get("desp"));
	    }
	    
	    // Captured as finals so the listener acts on this row's bar and button.
	    final ProgressBar pb = listItemView.downloadProgressBar;
	    final ImageView imgbtn = listItemView.imginstall;
	    imgbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String source = (String)listItems.get(position).get("url");
				String fname = (String)listItems.get(position).get("name")+".apk";
				// The file goes into youxidownload under external storage, named after the item's
				// name plus .apk; isInDir refuses a name such as "../x" that resolves outside that
				// folder.
				String downdir = Environment.getExternalStorageDirectory()+"/youxidownload/";
				String filepath = downdir+fname;
				if(!isInDir(downdir, filepath)){
					Common.test(v.getContext(), "下载失败!");
					return;
				}
				
				// A fresh button has no tag, so its first click is treated as a download.
				if(imgbtn.getTag()==null)imgbtn.setTag("1");
				
				if(imgbtn.getTag().toString() == "1"){
					// The handler is made on the click's thread and stored both on the row and in
					// the field before downloadFile reads the field.
					handler = new MyHandler(pb,imgbtn);
					listItemView.handler = handler;
					handler.what = 1;
					// The returned flag is read as the thread starts, so a fresh handler gives
					// true; failures found later arrive through handleMessage.
					boolean b = downloadFile(source,filepath,downdir);
					if(b == false){
						Common.test(v.getContext(), "下载失败!");
					}else{
						imgbtn.setImageResource(cannelid);
						imgbtn.setTag("2");
					}
				}else if(imgbtn.getTag().toString() == "2"){
					// Setting what to 0 makes the worker stop writing and the handler ignore its
					// later messages; the partial file is then deleted and the bar reset.
					listItemView.handler.what = 0;
					imgbtn.setTag("1");
					Common.deleteFile(filepath);
					pb.setProgress(0);
					imgbtn.setImageResource(downloadid);
				}else if(imgbtn.getTag().toString() == "3"){
					//安装
					if(listItems.get(position).get("id")!=null){
						// The count request is sent without waiting for its reply, then the stored
						// APK is handed to installapk; with no id, neither happens.
						String tempurl = counturl.replace("{id}", (String)listItems.get(position).get("id"));
						Upcount uc = new Upcount();
						uc.execute(tempurl);
						Common.installapk(v.getContext(),filepath);
					}
				}
			}
	    });

		return v;
		
	}

	/**
	 * Compares canonical paths, so ".." and links are resolved first; the added separator keeps a
	 * sibling folder such as youxidownload2 from matching. Any IOException counts as outside.
	 */
	private static boolean isInDir(String dir, String path){
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	// Each download has its own handler, which holds its state and shows its progress and failure.
	public boolean downloadFile(final String urlStr,final String filepath,final String dowloadDir){
		// Copied into a final local so the worker keeps this download's handler even if the field
		// is set for another row later.
		final MyHandler handler = this.handler;
		new Thread(new Runnable() {
			@Override
			public void run() {
				InputStream is = null;
				OutputStream os = null;
				HttpURLConnection conn = null;
				try {
					File file = new File(dowloadDir);
					if (!file.exists()) {
						file.mkdirs();
					}					
					
					URL url = new URL(urlStr);
					conn = (HttpURLConnection) url.openConnection();
					// getContentLength is -1 when the length is unknown; progress then stays at 0
					// until the final 100.
					int size = conn.getContentLength();
					is = conn.getInputStream();
					os = new FileOutputStream(filepath);
					byte[] buffer = new byte[1024];
					long hasRead = 0;
					int len;
					// after a cancel the rest of the stream is still read, but no longer written
					while((len = is.read(buffer)) != -1){
						if(handler.what == 1){
							os.write(buffer, 0, len);
							hasRead+=len;
							// Example: with size 2048, after the first 1024-byte read hasRead is
							// 1024 and index is 50; hasRead is a long, so hasRead * 100 does not
							// overflow int.
							handler.index = size > 0 ? (int)(hasRead * 100 / size) : 0;
							handler.sendMessage(new Message());
						}
					}
					is.close();
					os.close();
					// 100 is posted once the stream ends even after a cancel; the handler ignores
					// it then because what is 0.
					handler.index = 100;
					handler.sendMessage(new Message());
				}catch (Exception e) {
					// A false flag makes the handler report failure and reset the button to
					// download, unless the row was cancelled.
					handler.flag = false;
					handler.sendMessage(new Message());
					e.printStackTrace();
				}finally{
					// Closing again here covers a failure mid-copy; after the normal close in the
					// try, these calls have no effect.
					try{
						if(is!=null)is.close();
						if(os!=null)os.close();
					}catch(IOException e){}
					if(conn!=null)conn.disconnect();
				}
			}
		}).start();
		return handler.flag;
	}
	
	/**
	 * Made with the no-argument constructor, so it handles messages on the looper of the thread
	 * that built it, here the click's thread. what is 1 while the download is live and 0 after
	 * cancel, index holds a percent from 0 to 100, and flag turns false on failure.
	 */
	class MyHandler extends Handler{
		private ProgressBar downloadProgressBar;
		private ImageView imgbtn;
		private boolean flag = true;
		private int what, index;

		public MyHandler(ProgressBar downloadProgressBar,ImageView imgbtn){
			super();
			this.downloadProgressBar = downloadProgressBar;
			this.imgbtn = imgbtn;
		}

		@Override
		public void handleMessage(Message msg) {
			// Failure is checked before progress; when what is 0, every message is ignored.
			if(what == 1 && !flag){
				Common.test(imgbtn.getContext(), "下载失败!");
				downloadProgressBar.setProgress(0);
				imgbtn.setImageResource(downloadid);
				imgbtn.setTag("1");
			}else if(what == 1){
				downloadProgressBar.setProgress(index);
				// Reaching 100 switches the button to the install image and tag "3".
				if(index>=100){
					imgbtn.setImageResource(installid);
					imgbtn.setTag("3");
				}
			}
			super.handleMessage(msg);
		}
	}
	
	/**
	 * Fetches the count URL in the background only for the request itself; the reply is discarded.
	 */
	private class Upcount extends AsyncTask<String, Integer, String> {
		@Override
    	protected String doInBackground(String... urls) {
            return Common.file_get_contents(urls[0]);
        }

		@Override
		protected void onPostExecute(String result) {
		}

	}

}
