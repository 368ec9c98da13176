/*
 * Stand-in for the analytics SDK's StatService (not served by any registry): it records each
 * call to the log and sends nothing.
 */
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

public class StatService {

	public static final int EXCEPTION_LOG = 1;

	private static final String TAG = "StatService";

	public static void setAuthorizedState(Context context, boolean authorized) {
		Log.i(TAG, "authorized=" + authorized);
	}

	public static void start(Context context) {
		Log.i(TAG, "start");
	}

	public static void onEvent(Context context, String eventId, String label, int count) {
		Log.i(TAG, "event " + eventId + " " + label + " " + count);
	}

	public static void setAppChannel(Context context, String channel, boolean save) {
		Log.i(TAG, "channel=" + channel);
	}

	public static void setSessionTimeOut(int seconds) {
		Log.i(TAG, "session timeout=" + seconds);
	}

	public static void setOn(Context context, int flags) {
		Log.i(TAG, "on=" + flags);
	}

	public static void setDebugOn(boolean debug) {
		Log.i(TAG, "debug=" + debug);
	}
}
