/*
 * Stand-in for the CNZZ mobile statistics SDK, a third-party service that can't be had here.
 * It sends nothing: it only logs the call, so that the app's code runs.
 */
package com.cnzz.mobile.android.sdk;

import android.content.Context;
import android.util.Log;

public class MobileProbe {
	public static void startStatistic(Context context, String appKey, String channel) {
		Log.i("MobileProbe", "startStatistic " + appKey + " " + channel);
	}
}
