/*
 * Names two template choices, none and templates, in lowercase constants.
 */
package com.cyteto.v20.gui.gui5.teamcalendar;

public enum TeamCalendarTemplate {
	none,
	templates
}
