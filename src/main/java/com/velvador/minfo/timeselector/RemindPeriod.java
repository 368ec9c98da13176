/*
 * Repetition choices: one time, or every day, week, month or year.
 */
package com.velvador.minfo.timeselector;

public enum RemindPeriod
{
  SINGLE_TIME, DAY_PERIOD, WEEK_PERIOD, MONTH_PERIOD, YEAR_PERIOD;
  private RemindPeriod()
  {
  }
}
