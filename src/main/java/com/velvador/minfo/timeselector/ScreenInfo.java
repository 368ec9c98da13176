/*
 * Reads the activity's default display metrics once, at construction, and keeps only the height in
 * pixels for later queries.
 */
package com.velvador.minfo.timeselector;

import android.app.Activity;
import android.util.DisplayMetrics;

public class ScreenInfo
{
  public ScreenInfo(Activity activity)
  {
    readMetrics(activity);
  }

  private void readMetrics(Activity activity)
  {
    DisplayMetrics displayMetrics = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    screenHeight = displayMetrics.heightPixels;
  }

  public int getScreenHeight()
  {
    return screenHeight;
  }

  private int screenHeight;
}
