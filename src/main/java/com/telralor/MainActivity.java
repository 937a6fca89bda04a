/*
 * Serves as both splash screen and home screen, chosen by whether the launching intent carries
 * extras. Without extras it shows the splash layout, starts the statistics SDK when online, and
 * after 3 seconds relaunches itself with "t" set to "2" and finishes. With extras it builds the
 * home screen: a one-time new-app banner backed by SharedPreferences, a background version check
 * that can raise an update dialog, and a category list whose rows open Showlist with the row's
 * "imgitem" string as "t". The back key asks for confirmation before finishing.
 */
package com.telralor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.cnzz.mobile.android.sdk.MobileProbe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends Activity {
	private ImageView imgask;
	private ListView listtype;
	private ImageView imgtj;
	private LinearLayout laynewapp;
	private SharedPreferences sp;
	/**
	 * Rows for the category list, filled by getData before the adapter is built; the item click
	 * handler reads them by position, so they must stay in step with the adapter.
	 */
	private List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
	private Listtype listViewAdapter;
	/**
	 * lastver starts at 100 but is only compared after GetVer replaces it with a parsed value, so
	 * this initial value never reaches the comparison.
	 */
	private int lastver=100;
	private int ver=0;
	/**
	 * Network state read once at creation; in this class it only decides whether statistics start,
	 * and it is not refreshed later.
	 */
	private boolean isconnect;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 isconnect=Common.isconnect(this);
		super.onCreate(savedInstanceState);
		Bundle bundle =getIntent().getExtras();
		// A null bundle marks the launcher start; the splash's own relaunch always adds a bundle,
		// so the new instance takes the home-screen branch instead of showing the splash again.
		if(bundle==null){
		setContentView(R.layout.activity_main);
		if(isconnect){
			MobileProbe.startStatistic(this,
					"cnzz.YOUR_APP_KEY", "cnzz");// 启动统计sdk
		}
	    // 启动页停留3秒后进入主界面
	    Handler handler = new Handler();
	    handler.postDelayed(new Runnable() {  
	        public void run() {  
	            if(isFinishing())return;// the user has already quit
	            // The value "2" is not read by the home-screen branch; only the presence of the
	            // bundle matters.
	            goActivity("2");   
	    		overridePendingTransition(android.R.anim.fade_in,  
	    				  android.R.anim.fade_out);
	    		// Finishing the splash keeps it out of the back stack, so back from the home
	    		// screen does not return to it.
	    		finish();
	        }
	    }, 3000); 
		}else{
	    	setContentView(R.layout.main);
			initnewapp();
			// The version check runs off the UI thread; the URL comes from the upurl string
			// resource and the result is handled in GetVer.onPostExecute.
			new GetVer().execute(getResources().getString(R.string.upurl));
			
	    	imgask=(ImageView)findViewById(R.id.imgask);
	    	imgask.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					Intent intent=new Intent();
					intent.setClass(MainActivity.this,About.class);
					startActivity(intent);
				}
	    	});
	    	
	 		listtype = (ListView) findViewById(R.id.listtype);
	 		// getData must fill list before the adapter is created so the first layout shows every
	 		// category.
	 		getData(); 		
	 		listViewAdapter = new Listtype(this, list);
	 		listtype.setAdapter(listViewAdapter);
	 		listtype.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
					Intent intent=new Intent();
					Bundle bundle=new Bundle();
					// The category's imgitem string is passed as "t"; Showlist parses it with
					// Integer.parseInt, so each zwgotext entry must be a decimal integer.
					bundle.putString("t",(String) list.get(position).get("imgitem"));
					intent.putExtras(bundle);
					intent.setClass(MainActivity.this,Showlist.class);
					startActivity(intent);
					
				}}
	 		);
	    }
    }
    //退出确认
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first event of a back press opens the dialog; repeats from a held key are
		// ignored.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			 final AlertDialog isExit = new AlertDialog.Builder(this)
				        .create();// 创建对话框
				    // 设置对话框的标题
				    isExit.setTitle("系统提示");
				    // 设置对话框的内容
				    isExit.setMessage("确定要退出吗");
				    // 设置对话框的按钮
				    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				            switch (which) {
				            case AlertDialog.BUTTON_POSITIVE:// "确认"按钮退出程序
				                finish();
				                break;
				            case AlertDialog.BUTTON_NEGATIVE:// "取消"第二个按钮取消对话框
				                isExit.cancel();
				                break;
				            default:
				                break;
				            }
				        }
				    };
				    // setButton and setButton2 bind one listener to the positive and negative
				    // buttons; the switch in onClick tells them apart by which.
				    isExit.setButton("确定", listener);
				    isExit.setButton2("取消", listener);
				    isExit.show();
		}
		// Returns false in every case, so the key is reported as not consumed even after the
		// dialog is shown.
		return false;
	}
    private void getData(){
		// zwgotext and btntext are paired by index, one row per zwgotext entry, so btntext needs
		// at least as many entries as zwgotext.
		String[] zwgotext= getResources().getStringArray(R.array.zwgotext);
		String[] btntext= getResources().getStringArray(R.array.btntext);
		for(int i=0;i<zwgotext.length;i++){
			Map<String,Object> map=new HashMap<String, Object>();
    		map.put("imgitem", zwgotext[i]);
    		map.put("infoitem", btntext[i]);
    		list.add(map);
		}
	}
    /**
     * Starts a new MainActivity carrying "t"; any bundle sends that instance to the home-screen
     * branch of onCreate.
     */
    private void goActivity(String t){
    	Intent mainIntent = new Intent(MainActivity.this, MainActivity.class);
    	Bundle bundle = new Bundle();
    	bundle.putString("t",t);
    	mainIntent.putExtras(bundle);
    	MainActivity.this.startActivity(mainIntent);
    }
    private void initnewapp(){
    	laynewapp=(LinearLayout)findViewById(R.id.laynewapp);
        sp=getSharedPreferences("SP",Context.MODE_PRIVATE);
        // The flag defaults to 1, which shows the banner, until imgtj is tapped and stores 0; the
        // banner is hidden only when this method runs, so the current screen keeps it until the
        // activity is recreated.
        int isnewapp=sp.getInt("isnewapp", 1);
        if(isnewapp==0){
        	laynewapp.setVisibility(View.GONE);
        }
    	imgtj=(ImageView)findViewById(R.id.imgtj);
    	imgtj.setOnClickListener(new View.OnClickListener(){
 			public void onClick(View v){
 				SharedPreferences.Editor editor=sp.edit();
 				editor.putInt("isnewapp", 0);
 		        // commit writes synchronously before Down starts, so the flag is already saved
 		        // when the next screen opens.
 		        editor.commit();
 		        Intent intent=new Intent();
 				intent.setClass(MainActivity.this,Down.class);
 				startActivity(intent);
 			}
 		});
    }
    
 //更新程序提醒   
    private void update(){
    	// The positive button opens the fixed update page in a browser through ACTION_VIEW; it
    	// does not recheck the version or close this screen.
    	final AlertDialog isUpdate = new AlertDialog.Builder(this)
    	        .create();// 创建对话框
    	    // 设置对话框的标题
    	    isUpdate.setTitle("有新的版本更新");
    	    // 设置对话框的内容
    	    isUpdate.setMessage("是否更新");
    	    // 设置对话框的按钮
    	    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
    	        public void onClick(DialogInterface dialog, int which) {
    	            switch (which) {
    	            case AlertDialog.BUTTON_POSITIVE:// "确认"按钮更新
    	            	Intent intent=new Intent();
    	                intent.setAction(Intent.ACTION_VIEW);  
    	                intent.addCategory(Intent.CATEGORY_BROWSABLE);  
    	                intent.setData(Uri.parse("http://www.update.example"));  
    	                startActivity(intent); 
    	                break;
    	            case AlertDialog.BUTTON_NEGATIVE:// "取消"第二个按钮取消对话框
    	                isUpdate.cancel();
    	                break;
    	            default:
    	                break;
    	            }
    	        }
    	    };
    	    isUpdate.setButton("确定", listener);
    	    isUpdate.setButton2("取消", listener);
    	    isUpdate.show();
    }

    /**
     * Fetches the text at params[0] in the background and compares its number with ver back on the
     * UI thread.
     */
    private class GetVer extends AsyncTask<String, Integer,String>{ //异步读取最新版本号，而不影响显示
    	   protected String doInBackground(String... params) {  
		    	return Common.file_get_contents(params[0]);//获取最新版本号 
	       }
		   protected void onPostExecute(String result) { 
			   // The result is trimmed and parsed on the UI thread. A null or non-numeric body
			   // is caught here and no dialog appears. Example: body "3\n" gives 3, and 0 < 3 shows
			   // the dialog.
			   try{
			   lastver=Integer.parseInt(result.trim());
			   }catch(Exception e){
				   return;
			   }
			   // With ver at 0, any positive lastver opens the dialog, while 0 or a negative
			   // number does not.
			   if(ver<lastver){
	        		update();
	        	}
	       }
    }
}
