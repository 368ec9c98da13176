/*
 * Hands a runnable to the view to run on its next animation frame.
 */
package com.velvador.views.phview;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class JellyBean {
	/**
	 * Callers must check for API 16 or later; the annotation only silences lint.
	 */
	static public void postOnAnimation(View view, Runnable runner) {
		view.postOnAnimation(runner);
	}

}
