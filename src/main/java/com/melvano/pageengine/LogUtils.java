/*
 * Forwards a debug message and tag unchanged to Android's Log.d.
 */
package com.melvano.pageengine;

import android.util.Log;

public class LogUtils {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

}
