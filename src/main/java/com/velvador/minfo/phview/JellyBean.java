/*
 * Calls View.postOnAnimation, from the Jelly Bean API level, so the runnable runs on the view's
 * next animation frame.
 */
package com.velvador.minfo.phview;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class JellyBean {
    public static void postOnAnimation(View v,Runnable runnable){
        v.postOnAnimation(runnable);
    }
}
