/*
 * Names byte codes for relative periods (this, last and next year, month, week and so on, codes 1
 * to 34) and for repeat intervals (codes 1 to 5). The two groups reuse the values 1 to 5, so a
 * code means nothing without knowing its group. Interface fields are implicitly static and final.
 */
package com.cyteto.v20.util;

/**

 Constants used in DateUtils.

 @see DateUtils

 */

public interface DateUtilsConstants {
  
  public byte THIS_YEAR = 1;
  public byte THIS_HALFYEAR = 2;
  public byte THIS_QUARTER = 3;
  public byte THIS_MONTH = 4;
  public byte THIS_WEEK = 5;
  public byte LAST_YEAR = 6;
  public byte LAST_HALFYEAR = 7;
  public byte LAST_QUARTER = 8;
  public byte LAST_MONTH = 9;
  public byte LAST_WEEK = 10;
  public byte LAST_CALENDAR_YEAR = 11;
  public byte LAST_CALENDAR_MONTH = 12;
  public byte LAST_CALENDAR_WEEK = 13;
  public byte NEXT_YEAR = 14;
  public byte NEXT_HALFYEAR = 15;
  public byte NEXT_QUARTER = 16;
  public byte NEXT_MONTH = 17;
  public byte NEXT_WEEK = 18;
  public byte NEXT_CALENDAR_YEAR = 19;
  public byte NEXT_CALENDAR_MONTH = 20;
  public byte NEXT_CALENDAR_WEEK = 21;
  public byte TODAY = 22;
  public byte UNTIL_NOW = 23;
  public byte YESTERDAY = 24;
  public byte UNTIL_YESTERDAY = 25;
  public byte LAST_NINETY_DAYS = 26;
  public byte NEXT_NINETY_DAYS = 27;
  public byte NEXT_THREE_MONTHS = 28;
  public byte THIS_YEAR_UNTIL_LAST_MONTH_END = 29;
  public byte THIS_CALENDAR_MONTH = 30;
  public byte THIS_CALENDAR_WEEK = 31;
  public byte LAST_SIXTY_DAYS = 32;
  public byte LAST_24_HOURS = 33;
  public byte NEXT_SIX_MONTHS = 34;

  /**
   * Interval codes are counted separately from the period codes above; INTERVAL_DAILY equals
   * THIS_YEAR.
   */
  public byte INTERVAL_DAILY = 1;
  public byte INTERVAL_WEEKLY = 2;
  public byte INTERVAL_MONTHLY = 3;
  public byte INTERVAL_QUARTERLY = 4;
  public byte INTERVAL_YEARLY = 5;

}
