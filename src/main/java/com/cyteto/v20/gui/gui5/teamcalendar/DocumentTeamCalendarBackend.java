/*
 * Keeps the settings of one user's team calendar in memory and serves its entries from documents
 * of type TeamCalendarEntry in the Default datastore. getEntries finds the entries that overlap a
 * period. move and resize shift Start or End by whole days, save the entry and report the old and
 * new document to the TeamCalendar, and the edit and create views report the same way when they
 * save. setTeamCalendar must come before move, resize or any save of an entry view, since all of
 * these call the calendar; it also fills the shared collections of view configs and types through
 * reload.
 */
package com.cyteto.v20.gui.gui5.teamcalendar;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.protocol.Problem;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.views.AbstractDocumentView;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.gui.gui5.views.SimpleDocumentView;
import com.cyteto.v20.util.DateTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The team calendar backend of the plain BSM application, working on documents of the Default
 * datastore: TeamCalendarEntry (User: the Employee links, Start, End, Type), TeamCalendarType
 * and TeamCalendarViewConfig. The tree holds no holidays.
 */
public class DocumentTeamCalendarBackend implements TeamCalendarBackend, ApplicationComponent {


	/**
	 * Every entry, type and view config is created in, and read from, this datastore.
	 */
	private static final String DATASTORE = "Default";
	private static final String ENTRY = "TeamCalendarEntry";
	private static final String TYPE = "TeamCalendarType";
	private static final String VIEW_CONFIG = "TeamCalendarViewConfig";

	/**
	 * Names of the shared collections that reload refills with a link to every view config and
	 * every type document.
	 */
	private static final String VIEW_CONFIGS = "TeamCalendarViewConfigs";
	private static final String TYPES = "TeamCalendarTypes";


	private Application application;
	private TeamCalendar teamCalendar;

	/**
	 * Stays null when the user maps to no employee, and users then starts empty.
	 */
	private DocumentLink mainUser;
	private ValueList users = new ValueList();
	private String viewMode = TeamCalendarViewMode.full.name();
	private DocumentLink viewConfig;
	private String interval = TeamCalendarInterval.Month.name();
	private boolean rowsAreDays;
	/**
	 * An empty list means getEntries applies no type filter.
	 */
	private ValueList entryTypes = new ValueList();


	public DocumentTeamCalendarBackend( Application application ) {
		this.application = application;
		// Registers the view-mode enum so that getViewModes finds a collection under the enum's
		// simple class name.
		ServerCollectionManager.getInstance().add( TeamCalendarViewMode.class );
		// Maps the login user to an employee document, which becomes the main user and the first
		// of the shown users.
		Document employee = application.getComponentOfType( DirectoryService.class ).remapUser( application.getUser() );
		if ( employee != null ) {
			mainUser = new DocumentLink( employee ).clean();
			users.add( new Value( mainUser ) );
		}
	}


	@Override
	public DocumentLink getMainUser() {
		return mainUser;
	}


	@Override
	public void setUser( DocumentLink user ) {
		mainUser = user;
	}


	@Override
	public ValueList getUsers() {
		return users;
	}


	@Override
	public void setUsers( ValueList users ) {
		this.users = users;
	}


	@Override
	public String getViewMode() {
		return viewMode;
	}


	@Override
	public void setViewMode( Value viewMode ) {
		this.viewMode = viewMode.stringValue();
	}


	@Override
	public ValueList getViewModes() {
		return application.getCollectionManager().get( getCollectionNameViewModes() );
	}


	@Override
	public DocumentLink getViewConfig() {
		return viewConfig;
	}


	@Override
	public void setViewConfig( DocumentLink dl ) {
		viewConfig = dl;
	}


	@Override
	public String getInterval() {
		return interval;
	}


	@Override
	public void setInterval( String selection ) {
		interval = selection;
	}


	@Override
	public String getPeriod() {
		return "";
	}


	@Override
	public ValueList getEntryTypes() {
		return entryTypes;
	}


	@Override
	public void setEntryTypes( ValueList value ) {
		entryTypes = value;
	}


	@Override
	public boolean getFromNow() {
		return false;
	}


	@Override
	public boolean getCompactView() {
		return false;
	}


	@Override
	public DateTime getStart() {
		// The calendar always opens on the current day.
		return application.getLocalTime().today();
	}


	@Override
	public boolean getRowsAreDays() {
		return rowsAreDays;
	}


	@Override
	public void setRowsAreDays( Boolean value ) {
		rowsAreDays = value;
	}


	@Override
	public String getCollectionNameViewModes() {
		return TeamCalendarViewMode.class.getSimpleName();
	}


	@Override
	public String getCollectionNameViewConfigs() {
		return VIEW_CONFIGS;
	}


	@Override
	public String getCollectionNameVisibleTypes() {
		return TYPES;
	}


	@Override
	public String getViewConfigTemplate() {
		return VIEW_CONFIG;
	}


	@Override
	public String getTypeTemplate() {
		return TYPE;
	}


	/**
	 * The entries that overlap the period and belong to one of the users (and to one of the
	 * chosen types, if any are chosen), as links that carry their documents.
	 */
	@Override
	public ValueList getEntries( ValueList users, DateTime start, DateTime end ) {
		// The overlap test uses strict bounds. For a period from day 10 to day 20, an entry from
		// day 9 to day 10 fails End > start and is left out, while one from day 9 to day 11 is
		// kept.
		Query query = Query.create( false, ENTRY );
		query.add( Query.exp( "End", Comparator.Type.Greater, new Value( start ) ) );
		query.add( Query.exp( "Start", Comparator.Type.Less, new Value( end ) ) );
		SQLDatastore.loadAll( query );
		ValueList entries = new ValueList();
		for ( Document entry : application.perform( query, DATASTORE ) ) {
			// Keeps an entry when any of its User links is among the users and, if types are
			// chosen, its Type is one of them.
			if ( users.containsAny( entry.collectionValue( "User" ) )
					&& ( entryTypes.size() == 0 || entryTypes.contains( entry.getValue( "Type" ) ) ) ) {
				entries.add( new Value( new DocumentLink( entry ) ) );
			}
		}
		return entries;
	}


	@Override
	public Gui5EnabledView createEditView( String id ) {
		try {
			Document entry = application.getDocument( new DocumentLink( id ) );
			// The copy holds the state before editing, and is reported to the calendar as the old
			// entry when the view saves.
			return new EntryView( entry, new Document( entry, true, false ) );
		} catch ( Exception ex ) {
			application.log( ex );
			// A failure to load the entry is only logged, and the caller gets null.
			return null;
		}
	}


	@Override
	public Gui5EnabledView createCreateView( Date start, Date end, ValueList users ) {
		// The new entry is not saved here. It is saved through the view, which reports null as the
		// old entry.
		Document entry = application.create( DATASTORE, ENTRY );
		entry.setValue( "Start", new Value( new DateTime( start ) ) );
		entry.setValue( "End", new Value( new DateTime( end ) ) );
		entry.setValue( "User", new Value( users ) );
		return new EntryView( entry, null );
	}


	@Override
	public void setTeamCalendar( TeamCalendar t ) {
		teamCalendar = t;
		// Refills the collections as soon as the calendar is attached.
		reload();
	}


	/**
	 * Moves the entry by whole days so that it starts on the day of newStart, keeping its times
	 * and length, and gives it the users it was moved to.
	 */
	@Override
	public void move( DocumentLink entry, DateTime newStart, ValueList users, Reply reply ) {
		try {
			Document document = application.getDocument( entry );
			// The snapshot is taken before any change, so the calendar gets the entry as it was.
			Document oldDocument = new Document( document, true, false );
			DateTime start = new DateTime( document.dateTimeValue( "Start" ) );
			DateTime day = new DateTime( start );
			// day is the start cut to its day by setMidnight(false), so the shift counts whole
			// days from that day rather than from the start time. A start at 09:00 on day 10 moved
			// to day 12 gives days = 2, and Start and End both move by 2 days, keeping 09:00.
			day.setMidnight( false );
			int days = (int)day.daysUntil( newStart );
			DateTime end = new DateTime( document.dateTimeValue( "End" ) );
			start.add( Calendar.DATE, days );
			end.add( Calendar.DATE, days );
			document.setValue( "Start", new Value( start ) );
			document.setValue( "End", new Value( end ) );
			// An empty users list leaves the entry's users as they are.
			if ( users.size() > 0 ) {
				document.setValue( "User", new Value( users ) );
			}
			document.save( true );
			teamCalendar.entryChanged( oldDocument, document, reply );
		} catch ( Exception ex ) {
			// Any failure reaches the client as a problem in the reply and is not thrown.
			reply.addProblem( new Problem( ex, application ) );
		}
	}


	/**
	 * Lengthens the entry by the days (shortens it for a negative number), at its end when atEnd
	 * is true, otherwise at its start.
	 */
	@Override
	public void resize( DocumentLink entry, int days, boolean atEnd, ValueList users, Reply reply ) {
		try {
			Document document = application.getDocument( entry );
			Document oldDocument = new Document( document, true, false );
			// Start moves the opposite way to days. With days = 2 at the start, Start moves 2 days
			// earlier and the entry grows; with days = -1 at the end, End moves 1 day earlier.
			String field = atEnd ? "End" : "Start";
			DateTime time = new DateTime( document.dateTimeValue( field ) );
			time.add( Calendar.DATE, atEnd ? days : -days );
			document.setValue( field, new Value( time ) );
			document.save( true );
			teamCalendar.entryChanged( oldDocument, document, reply );
		} catch ( Exception ex ) {
			reply.addProblem( new Problem( ex, application ) );
		}
	}


	@Override
	public List<Holiday> getHoliday( DateTime start, DateTime end ) {
		// Holds no holidays: always returns a new, empty list.
		return new ArrayList<Holiday>();
	}


	/**
	 * Opens a new view config with the calendar's settings, to be named and saved by the user.
	 */
	@Override
	public void createViewConfig( String viewMode, String interval, boolean rowsAreDays, ValueList entryTypes,
			ValueList visibleUsers, DocumentLink mainUser ) {
		// The config is created but not saved; showing it leaves naming and saving to the user,
		// and a failure to show it is only logged.
		Document config = application.create( DATASTORE, VIEW_CONFIG );
		config.setValue( "ViewMode", viewMode );
		config.setValue( "Interval", interval );
		config.setValue( "RowsAreDays", rowsAreDays );
		config.setValue( "Types", new Value( entryTypes ) );
		config.setValue( "Users", new Value( visibleUsers ) );
		config.setValue( "MainUser", new Value( mainUser ) );
		try {
			application.show( config );
		} catch ( Exception ex ) {
			application.log( ex );
		}
	}


	/**
	 * Fills the collections of the view configs and entry types from their documents.
	 */
	@Override
	public void reload() {
		fill( VIEW_CONFIGS, VIEW_CONFIG );
		fill( TYPES, TYPE );
	}


	@Override
	public void updateChanges() {
	}


	@Override
	public void beforeUpdateChanges() {
	}


	/**
	 * The view of an entry, whose save tells the calendar the entry as it was before (null for a
	 * new entry) and as saved.
	 */
	private class EntryView extends SimpleDocumentView {

		private Document oldEntry;

		EntryView( Document entry, Document oldEntry ) {
			super( entry );
			this.oldEntry = oldEntry;
		}

		@Override
		public boolean performSave( Gui5Application application, Gui5Ref ref, Reply reply, boolean reopen,
				boolean saveSubViews, boolean isSubView ) {
			boolean saved = super.performSave( application, ref, reply, reopen, saveSubViews, isSubView );
			if ( saved ) {
				teamCalendar.entrySaved( oldEntry, getDocument(), reply );
				// The saved state becomes the old entry for this view's next save, so a second
				// save reports only the change since the first.
				oldEntry = new Document( getDocument(), true, false );
			}
			return saved;
		}

		@Override
		protected AbstractDocumentView createNewInstanceForReopen() {
			// A reopened view gets a fresh snapshot of the document as it is now.
			return new EntryView( getDocument(), new Document( getDocument(), true, false ) );
		}
	}


	private void fill( String collectionName, String documentType ) {
		ValueList collection = application.getCollectionManager().get( collectionName );
		// The collection from the collection manager is cleared in place and refilled with one
		// link per document of the type, so deleted documents drop out.
		collection.clear();
		for ( Document document : application.perform( Query.create( false, documentType ), DATASTORE ) ) {
			collection.add( new Value( new DocumentLink( document ).clean() ) );
		}
	}

}
