/*
 * doInBackground opens and decodes on a worker thread; onPostExecute, on the main thread, sets the
 * picture only when decoding gave a bitmap, so a failed fetch leaves the view unchanged.
 */
package com.telralor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Fetches the image at the URL given to execute and shows it in the ImageView; size is the
 * inSampleSize that scales it down.
 */
public class GetImg extends AsyncTask<String, Integer, Bitmap> {
	private ImageView img;
	private int size;

	public GetImg(ImageView img,int size){
		this.img=img;
		this.size=size;
	}

	protected Bitmap doInBackground(String... urls) {
		try{
			BitmapFactory.Options options=new BitmapFactory.Options();
			// With size 2 a 200-pixel-wide image decodes 100 wide.
			options.inSampleSize=size;
			InputStream is=new URL(urls[0]).openStream();
			Bitmap bm=BitmapFactory.decodeStream(is,null,options);
			is.close();
			return bm;
		}catch(Exception e){
			return null;
		}
	}

	protected void onPostExecute(Bitmap bm) {
		if(bm!=null){
			img.setImageBitmap(bm);
		}
	}
}
