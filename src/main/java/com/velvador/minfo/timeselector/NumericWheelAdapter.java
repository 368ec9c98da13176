/*
 * Supplies a wheel with the consecutive integers from a minimum to a maximum, optionally rendered
 * through a String.format pattern.
 */
package com.velvador.minfo.timeselector;

public class NumericWheelAdapter
  implements WheelAdapter
{
  private int maxValue;
  private int minValue;
  private String format;

  public NumericWheelAdapter(int minValue, int maxValue)
  {
    this(minValue, maxValue, null);
  }

  public NumericWheelAdapter(int minValue, int maxValue, String format)
  {
    this.minValue = minValue;
    this.maxValue = maxValue;
    this.format = format;
  }

  @Override
  public int getItemsCount()
  {
    // Both ends are included, so 1 to 12 gives 12 items.
    return 1 + (this.maxValue - this.minValue);
  }

  @Override
  public int getMaximumLength()
  {
    // This is the width of the widest value, plus one for a minus sign: -5 to 12 gives "12" and so
    // 3.
    int i = Math.max(Math.abs(this.maxValue), Math.abs(this.minValue));
    int j = Integer.toString(i).length();
    if (this.minValue < 0)
      j++;
    return j;
  }

  @Override
  public String getItem(int index)
  {
    String item = null;
    // Indexes outside the range return null.
    if ((index >= 0) && (index < getItemsCount()))
    {
      int i = index + this.minValue;
      if (this.format != null)
        item = String.format(this.format, new Object[] { Integer.valueOf(i) });
      else
        item = Integer.toString(i);
    }
    return item;
  }
}
