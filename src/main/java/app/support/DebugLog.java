/*
 * Static wrappers over android.util.Log at the info, debug and error levels, each passing the tag
 * and message through unchanged.
 */
package app.support;

import android.util.Log;

public class DebugLog {

	public static void log(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void error(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}
}
