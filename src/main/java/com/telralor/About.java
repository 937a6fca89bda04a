/*
 * Shows the app's version from the ver string and three image buttons: two open the Web screen
 * with the extra "t" set to "1" or "2", and the back image finishes this screen.
 */
package com.telralor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class About extends Activity{
	private ImageView imgabout1, imgabout4, imgaboutback;	
	private TextView txtver;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.about);
    	
		imgabout1 = (ImageView)findViewById(R.id.imgabout1);
		imgabout4 = (ImageView)findViewById(R.id.imgabout4);
		imgaboutback = (ImageView)findViewById(R.id.imgaboutback);
		txtver = (TextView)findViewById(R.id.txtver);
		
		// The version text is read from the ver string resource each time the screen is created.
		txtver.setText("版本号："+this.getResources().getString(R.string.ver));
		
		imgabout1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goweb("1");
		    }
		});
		
		imgabout4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goweb("2");
		    }
		});
		
		imgaboutback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		    	finish();
		    }
		});
	}

	/**
	 * Packs t into a Bundle under the key "t" and starts Web with it; this screen is not finished,
	 * so it stays underneath.
	 */
	private void goweb(String t){
		final Intent mainIntent = new Intent(this, Web.class);
		Bundle bundle = new Bundle();
		bundle.putString("t", t);
		mainIntent.putExtras(bundle);
		About.this.startActivity(mainIntent);
	}
}
