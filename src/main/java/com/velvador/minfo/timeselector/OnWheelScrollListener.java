/*
 * Callbacks for when a wheel begins and finishes scrolling.
 */
package com.velvador.minfo.timeselector;

public abstract interface OnWheelScrollListener
{
  public abstract void onScrollingStarted(WheelView wheel);

  public abstract void onScrollingFinished(WheelView wheel);
}
