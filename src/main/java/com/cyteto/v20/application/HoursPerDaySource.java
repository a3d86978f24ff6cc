package com.cyteto.v20.application;

/**
 * Defines/specifies where the hours per day of the user are taken from
 * UserCalendar:  The hours per day are overriden by data chosen in the Calendar of the User
 * and chosen for the current work day
 */
public enum HoursPerDaySource 
  {
  /**
   * Only source defined so far.
   */
  UserCalendar
  }
