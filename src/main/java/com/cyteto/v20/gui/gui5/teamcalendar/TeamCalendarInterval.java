/*
 * Names three interval lengths for the calendar: week, month, quarter.
 */
package com.cyteto.v20.gui.gui5.teamcalendar;

public enum TeamCalendarInterval {
    Week,
    Month,
    Quarter
}
