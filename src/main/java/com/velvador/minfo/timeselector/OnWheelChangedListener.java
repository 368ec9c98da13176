/*
 * Callback that receives a wheel with its previous and new item indexes.
 */
package com.velvador.minfo.timeselector;

public abstract interface OnWheelChangedListener
{
  public abstract void onChanged(WheelView wheel, int oldValue, int newValue);
}
