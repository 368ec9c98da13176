/*
 * Contract a wheel uses to count, size and label its items by index.
 */
package com.velvador.minfo.timeselector;

public abstract interface WheelAdapter
{
  public abstract int getItemsCount();

  public abstract int getMaximumLength();

  public abstract String getItem(int index);
}
