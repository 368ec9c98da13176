package com.velvador.minfo.phview;

import android.annotation.TargetApi;
import android.view.View;

@TargetApi(16)
public class JellyBean {
    public static void postOnAnimation(View v,Runnable runnable){
        v.postOnAnimation(runnable);
    }
}
