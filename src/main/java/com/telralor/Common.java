/*
 * Static helpers the activities share: a connectivity check, a blocking read of a whole URL into a
 * string, short toasts, deleting a file, and handing an apk file to the system installer. Each
 * call stands alone, with no shared state.
 */
package com.telralor;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

public class Common {
	//有可用的网络连接
	public static boolean isconnect(Context context){
		ConnectivityManager cm=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info=cm.getActiveNetworkInfo();
		// No active network gives a null NetworkInfo, which counts as not connected.
		return info!=null&&info.isConnected();
	}
	//读取网址的内容，读不到时返回null
	public static String file_get_contents(String url){
		try{
			InputStream is=new URL(url).openStream();
			ByteArrayOutputStream os=new ByteArrayOutputStream();
			byte[] buffer=new byte[1024];
			int len;
			while((len=is.read(buffer))!=-1){
				os.write(buffer,0,len);
			}
			is.close();
			// Bytes are decoded as UTF-8 whatever charset the server names.
			return os.toString("UTF-8");
		}catch(Exception e){
			return null;
		}
	}
	//提示信息
	public static void test(Context context,String msg){
		Toast.makeText(context,msg,Toast.LENGTH_SHORT).show();
	}
	public static void deleteFile(String path){
		new File(path).delete();
	}
	//打开安装程序
	public static void installapk(Context context,String path){
		Intent intent=new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)),"application/vnd.android.package-archive");
		// The flag lets a Context that is not an Activity start the installer.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
