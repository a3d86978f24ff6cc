/*
 * Defines what the team calendar view needs from its data side. It covers the chosen users, view
 * mode, view configuration, interval, entry types and start date, and the entries and holidays in
 * a date range. It also builds edit and create views and applies moves and resizes, writing the
 * outcome into a Reply. setTeamCalendar gives the implementation the calendar it serves.
 */
package com.cyteto.v20.gui.gui5.teamcalendar;

import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.util.DateTime;

import java.util.Date;
import java.util.List;

/**
 * 
 * Backend of team calendar.
 *
 */
public interface TeamCalendarBackend {

    DocumentLink getMainUser();

    ValueList getUsers();
    void setUsers( ValueList users );

    String getViewMode();
    void setViewMode( Value viewMode );

    DocumentLink getViewConfig();
    void setViewConfig( DocumentLink dl );

    ValueList getViewModes();

    String getInterval();
    void setInterval(String selection );

    String getPeriod();

    ValueList getEntryTypes();
    
    boolean getFromNow();
    boolean getCompactView();

    DateTime getStart();

    String getCollectionNameViewModes();

    String getCollectionNameViewConfigs();

    String getCollectionNameVisibleTypes();

    /**
     * The users are passed in explicitly, so entries can be fetched for a set that differs from
     * getUsers.
     */
    ValueList getEntries( ValueList users, DateTime start, DateTime end );

    Gui5EnabledView createEditView( String id );

    Gui5EnabledView createCreateView(
        Date start, Date end, ValueList users );

    void setTeamCalendar( TeamCalendar t );

    /**
     * The users and the reply travel with the move, so the implementation knows which rows are
     * shown and where to report the result.
     */
    void move(
        DocumentLink entry,
        DateTime newStart,
        ValueList users,
        Reply reply );

    /**
     * Changes an entry's length by the given number of days, at the end edge when atEnd is
     * true, otherwise at the start.
     */
    void resize(
        DocumentLink entry,
        int days,
        boolean atEnd,
        ValueList users,
        Reply reply );

	void setUser(DocumentLink user);
	
	boolean getRowsAreDays();
	
	/**
	 * Takes a boxed Boolean while getRowsAreDays returns a primitive, so callers can hand in null
	 * and the implementation decides what that means.
	 */
	void setRowsAreDays(Boolean value);

	void setEntryTypes(ValueList value);

	String getViewConfigTemplate();

	String getTypeTemplate();

	List<Holiday> getHoliday(DateTime start, DateTime end);
	
	/**
	 * Every setting of a view configuration is passed in one call rather than taken from the
	 * current getters.
	 */
	void createViewConfig(
			String viewMode,
			String interval,
			boolean rowsAreDays,
			ValueList entryTypes,
			ValueList visibleUsers,
			DocumentLink mainUser);

	void reload();

	void updateChanges();

	void beforeUpdateChanges();

}
