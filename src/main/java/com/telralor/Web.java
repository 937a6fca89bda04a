/*
 * Opens one page from the linkurl array, picked by the integer index in extra "t" and titled from
 * the matching linktitle entry, inside an in-app WebView with JavaScript on. Links open in the
 * same view, and back walks the page history before closing.
 */
package com.telralor;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

public class Web extends Activity {
	private WebView bbsview;
	private String url;
	private String[] titlearr;
	private String[] urlarr;
	private ImageView imgbbsback;
	private TextView webtitle;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.web);
    	webtitle=(TextView)findViewById(R.id.webtitle);
    	urlarr=getResources().getStringArray(R.array.linkurl);
    	titlearr=getResources().getStringArray(R.array.linktitle);
    	// linkurl and linktitle are parallel arrays, so "t" must be a decimal index valid in both.
    	int index=Integer.parseInt(getIntent().getExtras().getString("t"));
    	url=urlarr[index];
    	webtitle.setText(titlearr[index]);
    	bbsview=(WebView) findViewById(R.id.bbsview);
    	bbsview.getSettings().setJavaScriptEnabled(true); 
    	bbsview.loadUrl(url);  
    	bbsview.setWebViewClient(new BbsViewClient());
    	imgbbsback=(ImageView)findViewById(R.id.imgbbsback);
    	imgbbsback.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View arg0) { 
            	finish();
            } 
        });
	}
	//返回键：网页可后退则后退，否则关闭
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
		if (bbsview.canGoBack()) { 
				bbsview.goBack(); // goBack()表示返回WebView的上一页面
		    	return true; 
		    }else{
		    	finish();
		    }
		}
		return false;
	} 
	//Web视图
	private class BbsViewClient extends WebViewClient { 
		  
	@Override 
	 public boolean shouldOverrideUrlLoading(WebView view, String url) { 
		 	// Loading here and returning true keeps link navigation inside this WebView, which
		 	// builds the history that the back key walks.
		 	view.loadUrl(url); 
		 	return true; 
	 } 
	} 
}
