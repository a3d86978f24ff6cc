/*
 * Keeps a per-user dock of buttons that group recently used actions: History, Favorites, one
 * button per area, single-action buttons, and Ballots and Notifications buttons fed from workflow
 * and mail status. Public calls such as touch, setFavorite and remove look up or create one shared
 * Entry per ActionString and file it into buttons. Each change sets the dock's and the button's
 * dirty flags and queues changed Actions in dirtyActions. update(force, reply) turns that state
 * into Actions on the reply, writes button contents into the view document's fields and saves when
 * dirty. At construction the dock loads a version-2 file, else a version-1 file, else the personal
 * clipboard; saving snapshots to JSON and writes it on a background thread, where only the newest
 * snapshot is written.
 */
package com.cyteto.v20.gui.gui5.dock;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.J;
import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmRuntimeException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.area2.Area;
import com.cyteto.v20.area2.Areas;
import com.cyteto.v20.document.ClipboardDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.util.UnsupportedValueTypeException;
import com.cyteto.v20.gui.access.MenuEntryKey;
import com.cyteto.v20.gui.gui5.GUI5;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.json.JSONValue;
import com.cyteto.v20.gui.gui5.protocol.Action;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.views.Gui5StandardView;
import com.cyteto.v20.gui.gui5.views.MailerView;
import com.cyteto.v20.gui.gui5.views.Refs;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.mail.gui.MailMessage;
import com.cyteto.v20.mail.gui.MailPreview;
import com.cyteto.v20.mail.mail2.MailReference;
import com.cyteto.v20.pojo.Pojos;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.NumberUtils;
import com.cyteto.v20.workflow.admin.WorkflowAdministrator2;
import com.cyteto.v20.workflow.ballot.gui.BallotManagerView;
import com.cyteto.v20.workflow.ballot.gui.BallotManagerViewCreator;
import com.cyteto.v20.workflow.eventlog.EventLog;
import com.cyteto.v20.workflow.eventlog.gui.AllEventsLogView;
import com.cyteto.v20.workflow.eventlog.gui.LatestLogView;
import com.cyteto.v20.workflow.gui.BallotPreview;
import com.cyteto.v20.workflow.gui.UserInitiatedWorkflows;
import com.cyteto.v20.workflow.gui.WorkflowMessage;
import com.opensymphony.util.FileUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class Dock extends Gui5StandardView {

	public static final Gui5Ref REF = new Gui5Ref( "Dock" );
	
	/**
	 * Templates shared by every Dock instance and filled by the static block; each instance copies
	 * them, so no per-user entries land here. Names in this map are never added to order and never
	 * removed by removeButton.
	 */
	private static final Map<String,Button> defaultButtons = new LinkedHashMap<String,Button>();

	/**
	 * Area buttons are named with this prefix plus the area name; the loaders use the prefix to
	 * tell area lists apart from single-action button keys.
	 */
	public static final String PREFIX_AREA = "Area.";
	public static final String BUTTON_HISTORY = "History";
	public static final String BUTTON_FAVORITES = "Favorites";
	public static final String BUTTON_BALLOTS = "Ballots";
	public static final String BUTTON_NOTIFICATIONS = "Notifications";
	/**
	 * Name of the document field holding the client's button order and of the same key in the
	 * saved file; it is the only field isFieldEnabled reports as enabled.
	 */
	public static final String ORDER_FIELD = "order";
	
	/**
	 * Keyed by button name in insertion order, so default buttons come first and updateButtons and
	 * save walk buttons in the order they were added.
	 */
	private final Map<String,Button> buttons = new LinkedHashMap<String,Button>();
	/**
	 * One Entry per action, created on demand by getEntry, so the same Entry object is shared by
	 * every button that lists that action.
	 */
	private final Map<ActionString,Entry> entries = new HashMap<ActionString, Entry>();
	/**
	 * Names saved under "removed"; getButton will not recreate a button whose name is listed here.
	 */
	private final List<String> removedButtons = new ArrayList<String>();
	
	/**
	 * Button names as string Values, in the order the client shows them; setFieldValue and the
	 * loaders replace the whole list, and addButton appends to it.
	 */
	private ValueList order = new ValueList();
	private final MailMessage notifications;
	private final WorkflowMessage ballots;
	private final Areas areas = Areas.getInstance();
	/**
	 * Starts true, so the first update after construction rewrites the document fields and saves;
	 * update clears it after saving.
	 */
	private boolean dirty = true;
	/**
	 * Actions changed since the last update; Entry constructors and setters append to it, and
	 * update sends and clears it.
	 */
	private List<Action> dirtyActions = new ArrayList<Action>();
	
	
	public Dock( Gui5Application application ) {

		super( application, REF );
		this.setCloseOnLogout( false );
		// Both sources are read each time update checks isUptodate to decide whether the Ballots
		// and Notifications buttons must be rebuilt.
		notifications = application.getMailMessage();
		ballots = WorkflowMessage.getInstance( application );
		updateBallotActions();
		// The order field is registered with the current list; setFieldValue and the loaders later
		// replace the order reference, and updateButtons rewrites the field on each run.
		getDocument().addValue( ORDER_FIELD, new Value( order ) );
		// Copies rather than shares the templates: the copy constructor gives each group button
		// its own empty entry set.
		for (Button button : defaultButtons.values()) {
			addButton( new Button( button ) );
		}

		// Failures while loading are only logged, so a broken settings file leaves a dock with the
		// default buttons instead of failing construction.
		try {
			load( application.getPersonalClipboard() );
		} catch (Exception e) {
			application.log( e, "Exception while loading Dock." );
		}
	}

	
	/**
	 * Builds the extra menu actions of the Ballots button from the ACL and stores them as one JSON
	 * string in the "BallotActions" field; performAction handles their action names when the field
	 * is Ballots.
	 */
	private void updateBallotActions() {
		
		List<Action> actions = new ArrayList<Action>();
		if (application.getAcl().enabledOrNull( new MenuEntryKey( "InitiatedWorkflows" ), true )) {
			actions.add( createViewAction( "InitWorkflows", new LocalizedString( "Dock", "InitiatedWorkflows" ), "workflow" ) );
		}
		if (application.getAcl().enabled( new MenuEntryKey( "WorkflowAdmin" ), false )){
			actions.add( createViewAction( "WorkflowAdmin", new LocalizedString( "Dock", "WorkflowAdmin" ), "properties" ) );
		}
		if (application.getAcl().enabled( new MenuEntryKey( "AllEventsLogs" ), false )) {
			actions.add( createViewAction( "AllEventLogs", new LocalizedString( "Dock", "EventLog" ), "ballot" ) );
		}
		if (application.getAcl().enabled( new MenuEntryKey( "LatestLogs" ), false )) {
			actions.add( createViewAction( "LatestEventLogs", new LocalizedString( "Dock", "LatestEventLog" ), "ballot" ) );
		}

		getDocument().set("BallotActions", new Value( Pojos.createJson( actions ).toString() ));
	}


	/**
	 * Builds an Action addressed to this view with the given action name. A null icon is looked up
	 * from the action itself, and an empty string means no icon is set; for example "workflow"
	 * becomes a URL from GUI5.iconUrl("workflow", false).
	 */
	private Action createViewAction( String action,
			                         LocalizedString caption,
									 String icon ) {
		
		Action entry = new Action( ActionString.action( getRef(), null, action ) );
		entry.setCaption( caption.toString( application ) );
		if (icon == null) {
			icon = Refs.getIconForAction( entry.getActionString(), application );
		}
		if (!"".equals( icon )) {
			entry.setIcon( GUI5.iconUrl( icon, false ) );
		}
		return entry;
	}


	/**
	 * Records a use now: the entry's lastUsed becomes the current time, and the entry is filed
	 * into History, into Favorites when it is a favorite, and into its area button.
	 */
	public void touch( ActionString action ) {
		
		touch( action, true );
	}
	

	/**
	 * Only refreshes the indicator of an already known entry; an unknown action is ignored rather
	 * than given a new Entry.
	 */
	public void update( ActionString action ) {

		Entry entry = entries.get( action );
		if (entry != null) {
			updateAction( entry );
		}
	}


	public void updateCaption( Action action ) {

		Entry entry = entries.get( action.getActionString() );
		if (entry != null) {
			entry.updateCaption( action );
		}
	}


	/**
	 * Drops the entry from the map and from every button. Buttons are iterated over a copy because
	 * removeButton changes the buttons map during the loop.
	 */
	public void remove( ActionString action ) {

		Entry entry = entries.remove( action );
		if (entry != null) {
			List<Button> tmp = new ArrayList<Dock.Button>( buttons.values() );
			for (Button button : tmp) {
				// This local set hides the field of the same name; from here on it means the
				// button's own entries.
				Set<Entry> entries = button.entries;
				String name = button.name;
				// A single-action button is removed whole when it holds this entry; a group button
				// only loses the entry and is removed once empty, although removeButton keeps
				// default buttons even then.
				if (button.entry != null) {
					if (button.entry.equals( entry )) {
						removeButton( name, false );
					}
				} else { 
					if (entries.remove( entry )) {
						if (entries.isEmpty()) {
							removeButton( name, false );
						}
						dirty = true;
						button.dirty = true;
					}
				}
			}
		}
	}


	/**
	 * touch with false keeps lastUsed. setFavorite has already taken the entry out of the
	 * Favorites button, and touch files it back in only when it is now a favorite, so toggling off
	 * leaves it out.
	 */
	public void toggleFavorite( ActionString action )  {

		Entry entry = getEntry( action );
		entry.setFavorite( !entry.isFavorite() );
		touch( action, false );
	}
	
	
	public void setFavorite( ActionString action, boolean favorite ) {
	
		Entry entry = getEntry( action );
		entry.setFavorite( favorite );
		touch( action, false );
	}
	
	
	/**
	 * Creates a button for one action, named by the action string, and appends it to order.
	 * Nothing happens when order already holds that name. The button goes straight into the map,
	 * not through addButton, so no document field is set for it.
	 */
	public void addSuperFavorite( ActionString action ) {
		
		Value value = new Value( action.toString() );
		if (!order.contains( value )) {
			Entry entry = getEntry( action );
			buttons.put( action.toString(), new Button( entry ) );
			order.add( value );
			dirty = true;
		}
	}

	
	/**
	 * Takes a new button order from the client. Each incoming name is removed from the old list,
	 * so what is left in old afterwards is exactly what the client dropped. Example: old [A, X]
	 * and new [A, B]: A matches, B becomes a single-action button, and old ends as [X]; if X is a
	 * group button it is recorded as removed. Other field names are ignored.
	 */
	@Override
	public void setFieldValue( String name, Value value ) {
		
		if (ORDER_FIELD.equals( name )) {
			ValueList old = order;
			order = value.collectionValue();
			for (Value item : order) {
				if (!old.remove( item )) {
					try {
						// Calls the private String overload, which adds the button without
						// touching order, since order already holds the name.
						addSuperFavorite( item.stringValue() );
					} catch (UnsupportedValueTypeException ex) {
						application.log( ex );
					} catch (JSONException ex) {
						application.log( ex );
					}
				}
			}
			for (Value item : old) {
				Button button = buttons.get( item.stringValue() );
				// Only group buttons are recorded as removed, so getButton will not recreate them
				// when their actions are touched again.
				if (button != null && button.entries != null) {
					removedButtons.add( item.stringValue() );
				}
			}
			dirty = true;
		}
	}
	
	
	@Override
	public void performAction( Gui5Application application,
	                           String action,
	                           Gui5Ref ref,
	                           String fieldName,
	                           Map<String, Value> params,
	                           Reply reply ) {
		
		// Dispatch goes by the field that raised the action: the Ballots menu actions from
		// updateBallotActions, opening the mailer for Notifications, "clear" for a group button,
		// and everything else to the base view.
		if (fieldName.equals( BUTTON_BALLOTS )) {
			if ( action.equals( "InitWorkflows" ) ) {
				UserInitiatedWorkflows.show( application, application.getUser() );
			} else if ( action.equals( "WorkflowAdmin" ) ) {
				try {
					new WorkflowAdministrator2( application );
				} catch (Exception ex) {
					throw new RuntimeException( ex );
				}
			} else if ( action.equals( "AllEventLogs" ) ) {
				new AllEventsLogView( application, application.getComponentOfType( EventLog.class ) );
			} else if ( action.equals( "LatestEventLogs" ) ) {
				new LatestLogView( application, application.getComponentOfType( EventLog.class ) );
			} else {
				// Any other action name on the Ballots field, including a click on the button
				// itself, opens the ballot manager.
				BallotManagerViewCreator.createView( application );
			}
		} else if (fieldName.equals( BUTTON_NOTIFICATIONS )) {
			try {
				application.showRef( MailerView.REF );
			} catch (Exception ex) {
				application.show( ex );
			}
		} else if ( "clear".equals( action ) ) {
			// The "Group" parameter carries the caption of the group to clear.
			clearGroup( fieldName, params.get( "Group" ).stringValue() );
		} else {
			super.performAction( application, action, ref, fieldName, params, reply );
		}
	}
	
	
	@Override
	public void createActions( Gui5Application application, Gui5Ref ref, Reply reply ) {
		
		// Do nothing
	}


	@Override
	public boolean isFieldEnabled( String name ) {
		
		return ORDER_FIELD.equals( name );
	}


	@Override
	public LocalizeableObject getDisplayValue( String fieldName ) {

		// Captions come from the templates or from areas; buttons built for a single action get no
		// caption.
		Button button = buttons.get( fieldName );
		return button == null ? Loc.untranslated( "" ) : button.caption;
	}


	/**
	 * The document hooks from here down return fixed answers: every value may be null, no field
	 * has options or properties, no field is dirty, and there is no validity state.
	 */
	@Override
	public boolean isNullAllowed( String fieldName ) {
		
		return true;
	}


	@Override
	public boolean hasOptions( String fieldName ) {
		
		return false;
	}


	@Override
	public ValueList getOptions( String name ) {
		
		return null;
	}


	@Override
	public String getCaptionsCategory( String name ) {
		
		return null;
	}


	@Override
	public Value getFieldProperty( String name, FieldProperty property ) {
		
		return null;
	}


	@Override
	public Value getFieldProperty( String name, String property ) {
		
		return null;
	}


	@Override
	public boolean isDirty( String name ) {
		
		return false;		
	}


	@Override
	public DocumentValidity getValidity() {
		
		return null;
	}


	@Override
	public void validate() {
		
		// Do nothing
	}


	@Override
	public boolean showInTimeline() {
		
		return false;
	}


	@Override
	public void setSelection( JSONValue value ) {
		
		// Do nothing
	}

	
// Load and save the list from a file or from the person's clipboard ///////////////////

	private void load( ClipboardDocument clipboard ) {

		// A version-2 file wins; the version-1 file is read only when no version-2 file exists,
		// and the clipboard only when neither exists. The following update saves in version-2
		// form, so later logins read that file.
		File file = getFile( 2 );
		if (file.exists()) {
			loadV2( file );
		} else {
			file = getFile( 1 );
			if (file.exists()) {
				loadV1( file );
			} else {
				loadClipboard( clipboard );
			}
		}
		update( false, null );
	}


	private void loadClipboard( ClipboardDocument clipboard ) {

		// Each clipboard value that is a document link becomes a favorite action that opens the
		// document; other values are skipped, and a null clipboard leaves the dock empty.
		if ( clipboard != null ) {
			for (Value value : clipboard.getEntries()) {
				DocumentLink link = value.documentLinkValue();
				if (link != null) {
					setFavorite( ActionString.open( link ), true );
				}
			}
		}
	}


	private void loadV1( File file ) {

		// This local list hides the field; the loop below fills it, and the field is replaced by
		// it at the end, even after a parse error, so a partial order survives.
		ValueList order = new ValueList();
		try {
			JSONObject json = new JSONObject( FileUtils.readFile( file ) );
			JSONObject entries = json.getJSONObject( "recents" );
			final JSONArray list = entries.names();
			for (int i = 0; i < list.length(); ++i) {
				
				JSONObject data = entries.getJSONObject( list.getString( i ) );
				ActionString action = ActionString.parse( data.getString( "action" ) );
				Entry entry = getEntry( action );
				entry.setLastUsed( data.getLong( "lastUsed" ) );
				// Passes false so the timestamp just read from the file is kept, not replaced by
				// the current time.
				touch( action, false );
			}
			
			if (json.has( "favorites" )) {
				JSONArray favorites = json.getJSONArray( "favorites" );
				for (int i = 0; i < favorites.length(); ++i) {		
					setFavorite( ActionString.parse( favorites.getString( i ) ), true );
				}
			}
			
			JSONArray dockOrder = json.getJSONObject( "dockOrder" ).getJSONArray( "v" );
			for (int i = 0; i < dockOrder.length(); ++i) {
				
				String name = dockOrder.getString( i );
				// Dock names that are neither areas nor defaults are taken as action strings of
				// single-action buttons; whatever those calls append to the field order is
				// replaced when the local list is assigned.
				if (!name.startsWith( PREFIX_AREA ) && !defaultButtons.containsKey( name )) {
					addSuperFavorite( ActionString.parse( name ) );
				}
				order.add( new Value( name ) );
			}

		} catch (JSONException ex) {
			application.log( ex );
		} catch (UnsupportedValueTypeException ex) {
			application.log( ex );
		}

		this.order = order;
	}
	

	/**
	 * Top-level keys are "order", "removed", the names of default and area buttons (each with an
	 * array of {a, l} items), and any other key, which is taken as a single-action button's action
	 * string.
	 */
	private void loadV2( File file ) {

		ValueList order = new ValueList();
		try {
			JSONObject json = new JSONObject( FileUtils.readFile( file ) );
			final JSONArray names = json.names();
			for (int i = 0; i < names.length(); ++i) {
				
				String name = names.getString( i );
				if (ORDER_FIELD.equals( name )) {
					order = loadOrder( json.getJSONArray( name ) );
				} else if ("removed".equals( name )) {
					loadRemoved( json.getJSONArray( name ) );
				} else {
					if (name.startsWith( PREFIX_AREA ) || defaultButtons.containsKey( name )) {
						loadArea( name, json.getJSONArray( name ) );
					} else {
						// Only the key is used here, so the timestamp stored under a single-action
						// key is not read back.
						addSuperFavorite( name );
					} 
				}
			}

		} catch (JSONException ex) {
			application.log( ex );
		} catch (UnsupportedValueTypeException ex) {
			application.log( ex );
		}

		this.order = order;
	}
	

	private ValueList loadOrder( JSONArray list ) throws JSONException {
		
		// Duplicate names in the file are dropped by DISCARD_DUPLICATE, so each button appears at
		// most once in the order.
		ValueList order = new ValueList();
		for (int j = 0; j < list.length(); ++j) {
			String item = list.getString( j );
			order.add( new Value( item ), ValueList.DISCARD_DUPLICATE );
		}
		return order;
	}


	private void loadRemoved( JSONArray list ) throws JSONException {
		
		// Names are appended as they are, without checking for duplicates.
		for (int j = 0; j < list.length(); ++j) {
			String item = list.getString( j );
			removedButtons.add( item );
		}
	}


	private void loadArea( String name, JSONArray list ) throws JSONException {

		// For an unknown area name, or one listed as removed, getButton(Area) yields null, and
		// its entries are then skipped.
		if (!defaultButtons.containsKey( name )) {
			// For example "Area.Sales" looks up the area "Sales"; default button names skip this
			// check.
			Area area = areas.getArea( name.substring( PREFIX_AREA.length() ) );
			if (getButton( area ) == null) {
				return;
			}
		}
		boolean isFav = BUTTON_FAVORITES.equals( name );
		for (int j = 0; j < list.length(); ++j) {
			JSONObject json = list.getJSONObject( j );
			try {
				Entry entry = getEntry( ActionString.parse( json.getString( "a" ) ) );
				entry.setLastUsed( json.getLong( "l" ) );
				// Favorites from the Favorites list are marked directly on the Action, without
				// Entry.setFavorite, so the button is not emptied and refilled while loading.
				if (isFav) {
					entry.action.setFavorite( true );
				}
				addTo( name, entry );
			} catch (UnsupportedValueTypeException e) {
				application.log( e );
			}
		}
	}
	
	
	/**
	 * Unlike the public overload it neither touches order nor sets dirty; the caller decides the
	 * order.
	 */
	private void addSuperFavorite(String action) throws JSONException, UnsupportedValueTypeException {
		
		Entry entry = getEntry( ActionString.parse( action ) );
		buttons.put( action, new Button( entry ) );
	}


	/**
	 * Every save takes the next id; saveImpl writes a snapshot only while its id is still the
	 * latest.
	 */
	private AtomicLong taskIds = new AtomicLong();

	/**
	 * A Button is either a group, with an entry set and no single entry, or a single action, with
	 * entry set and no entry set. dirty means its contents changed; actionDirty means its own
	 * Action, such as its indicator, must be sent again. limit caps the entries kept on save, and
	 * a value of zero or less means no cap.
	 */
	private static class Button {

		boolean dirty = true;
		boolean actionDirty = true;
		final String name;
		final Set<Entry> entries;
		final Entry entry;
		LocalizeableObject caption;
		String color;
		String icon;
		String indicator;
		int limit = 100;
		
		Button( Button original ) {
			
			name = original.name;
			// Copies the settings but never the contents; a group template yields a new empty set.
			entries = original.entries != null ? new LinkedHashSet<Dock.Entry>() : null;
			entry = original.entry;
			caption = original.caption;
			color = original.color;
			icon = original.icon;
			indicator = original.indicator;
			limit = original.limit;
		}

		Button( final String name ) {
		
			this.name = name;
			entries = new LinkedHashSet<Entry>();
			entry = null;
		}
		
		Button( Area area ) {

			this.name = PREFIX_AREA + area.getName();
			this.entries = new LinkedHashSet<Entry>();
			this.entry = null;
			this.caption = area.getCaption();
			this.color = GUI5.htmlColor( area.getColor() );
			// Area icons use the "_32" size variant of the area's icon name.
			this.icon = GUI5.iconUrl( area.getIcon() + "_32", true );
		}		
		
		Button( Entry entry ) {
		
			Action action = entry.action;
			this.name = action.getActionString().toString();
			this.color = action.getColor();
			this.icon = action.getIcon();
			this.entries = null;
			this.entry = entry;
		}
		
		/**
		 * A group button gets a fresh Action named after the button. Its indicator is the fixed
		 * indicator when set, otherwise the count of flagged entries, and null when none are
		 * flagged, so no badge shows; three entries with two flagged give "2". A single-action
		 * button returns its entry's Action itself, so the color and icon set below change that
		 * shared Action.
		 */
		Action getAction() {
			
			Action action;
			if (entries != null) {
				action = new Action( ActionString.action( null, null, name ) );
				String indicator = this.indicator;
				if (indicator == null && entries != null) {
					int count = 0;
					for (Entry entry : entries) {
						if (entry.indicator) {
							++count;
						}
					}
					indicator = count > 0 ? count+"" : null;
				}
				
				action.setIndicator( indicator );
			} else {
				action = this.entry.action;
			}
			action.setColor( color  );
			action.setIcon( icon );
			return action;
		}
		
		
		/**
		 * Keeps the limit newest entries by lastUsed and rebuilds the set newest first. With limit
		 * 2 and lastUsed 5, 9 and 7 the sort gives 9, 7, 5 and keeps 9 and 7. The comparator
		 * returns the sign of the long difference, since casting that difference to int could
		 * overflow. Returns whether anything was trimmed.
		 */
		boolean applyLimit() {
			
			int size = entries.size();
			if (limit > 0 && limit < size) {
				Entry[] tmp = new Entry[size];
				Arrays.sort( tmp = entries.toArray( tmp ), new Comparator<Entry>() {
					@Override
					public int compare( Entry a, Entry b ) {
						long diff = b.getLastUsed() - a.getLastUsed();
						return (diff < 0) ? -1 : (diff > 0) ? 1 : 0; 
					}
				} );
				entries.clear();
				for (int i = 0; i < tmp.length && i < limit; ++i) {
					entries.add( tmp[i] );
				}
				dirty = true;
				return true;
				
			}
			return false;
		}
		
		@Override
		public String toString() {
		
			return name;
		}
	}
	
	
	private void save() {
		
		// The snapshot is built on the calling thread, so the writer thread only ever sees this
		// JSON object and not the live collections.
		JSONObject current = new JSONObject();
		try {
			current.put( ORDER_FIELD, order.toList() );
			current.put( "removed", removedButtons );
			for (Button button : buttons.values()) {
				
				if (button.entry != null) {
					current.put( button.name, entryToJson( button.entry ) );
				} else {
					// Empty group buttons are left out of the file.
					if (button.entries.isEmpty()) {
						continue;
					}
					if (button.applyLimit()) {
						dirty = true;
					}
					final JSONArray list = new JSONArray();
					for (Entry entry : button.entries) {
						list.put( entryToJson( entry ) );
					}
					current.put( button.name, list );
				}
			}
		} catch (JSONException e) {
			// A JSON error discards the whole snapshot, so nothing is written for this save.
			current = null;
			application.log( e );
		}
		
		if (current != null) {
			SaveTask saveTask = new SaveTask( taskIds.incrementAndGet(), current );
			// Each save starts its own thread; ordering between them is settled by the ids in
			// saveImpl.
			Thread t = new Thread( saveTask );
			t.setName( "Dock save" );
			t.start();
		} 
	}

	
	private class SaveTask implements Runnable {

		private long id;
		private JSONObject dock;
		
		public SaveTask( final long id, final JSONObject json ) {
			
			this.id = id;
			this.dock = json;
		}
		
		
		@Override
		public void run() {
			
			saveImpl( id, dock );
		}
	}


	/**
	 * Synchronized so two save threads never write the file at once. If saves 3 and 4 are pending
	 * and 4 runs first, it writes and 3 then returns because 3 < 4.
	 */
	private synchronized void saveImpl( long id, JSONObject dock ) {
		
		// a newer save task supersedes this one
		if (id < taskIds.get()) {
			return;
		}
		
		File file = getFile( 2 );
		FileWriter out = null;
		try {
			out = new FileWriter( file );
			// Written as JSON indented by two spaces, in the version-2 layout that loadV2 reads.
			out.write( dock.toString( 2 ) );
		} catch (IOException e) {
			application.log( e );
		} catch (JSONException e) {
			application.log( e );
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					application.log( e );
				}
			}
		}
	}


	/**
	 * "a" holds the action string and "l" the last-used time in milliseconds, the keys loadArea
	 * reads.
	 */
	private JSONObject entryToJson( Entry entry )
			throws JSONException {
		
		JSONObject json = new JSONObject();
		json.put( "a", entry.action.getActionString() );
		json.put( "l", entry.getLastUsed() );
		return json;
	}


	/**
	 * Version 1 or null gives no suffix. For client 7 and user 42, version 2 gives
	 * "favs2-7-42.json" and version 1 gives "favs-7-42.json", both under data/settings as resolved
	 * by Fullname.
	 */
	private File getFile( Integer version ) {

		File dir = new File( Fullname.fullname( "data/settings" ) );
		String suffix = version != null && version != 1 ? version + "" : "";
		String name = "favs" + suffix + "-" + application.getClientId() + "-" + application.getUserId() + ".json";
		return new File( dir, name );
	}
	
	
	/**
	 * Removes from a group button every entry whose day category caption (today, yesterday or
	 * recently, localized) equals the given group text. The button must exist and be a group
	 * button. Comparing sizes detects whether anything changed; entries stay in the entry map.
	 */
	private void clearGroup( String field, String group ) {
		
		Button button = buttons.get( field );
		Set<Entry> entries = button.entries;
		int size = entries.size();
		Iterator<Entry> iter = entries.iterator();
		while (iter.hasNext()) {
			
			Entry entry = iter.next();
			if (J.equal( group, Category.forEntry( entry ).getCaption( application ) )) {
				iter.remove();
			}
		}
		if (size != entries.size()) {
			if (entries.isEmpty()) {
				removeButton( field, false );
			}
			dirty = true;
			button.dirty = true;
		}
	}

	
	/**
	 * Returns the existing button, or a new one unless the name is listed as removed; a null area
	 * or a removed name gives null. addButton ignores both null and names already present, so
	 * calling it for an existing button does nothing.
	 */
	private Button getButton( Area area ) {

		if (area == null) {
			return null;
		}
		String name = PREFIX_AREA + area.getName();
		Button button = buttons.get( name );
		if (button == null && !removedButtons.contains( name )) {
			button = new Button( area );
		}
		addButton( button );
		return button;
	}


	private Button getButton( String name ) {
		
		Button button = buttons.get( name );
		if (button == null && !removedButtons.contains( name )) {
			button = new Button( name );
		}
		addButton( button );
		return button;
	}


	/**
	 * Registers a button only under a new name. Non-default names are appended to order, and group
	 * buttons get a document field of collection type.
	 */
	private void addButton( Button button ) {
		
		if (button == null) {
			return;
		}

		String name = button.name;
		if (!buttons.containsKey( name )) {
			buttons.put( name, button );
			if (!defaultButtons.containsKey( name )) {
				order.add( new Value( name ), ValueList.DISCARD_DUPLICATE );
			}
			if (button.entries != null) {
				getDocument().set( name, new Value( getFieldTypeFor( button ) ) );
			}
			dirty = true;
		}
	}


	/**
	 * Default buttons are never removed. With permanent set, the name is also recorded so
	 * getButton will not recreate it. Returns the removed button or null.
	 */
	private Button removeButton( String name, boolean permanent ) {
		
		Button button = null;
		if (!defaultButtons.containsKey( name )) {
			button = buttons.remove( name );
			if (button != null) {
				if (button.entries != null) {
					getDocument().setValue( name, new Value( getFieldTypeFor( button ) ) );
				}
				order.remove( new Value( name ) );
				dirty = true;
			}
			if (permanent) {
				removedButtons.add( name );
			}
		}
		return button;
	}


	private byte getFieldTypeFor( Button button ) {

		return button.entry != null ? Value.STRING : Value.COLLECTION;
	}


	/**
	 * A new Entry queues its Action in its constructor, and the dock is marked dirty so the new
	 * entry reaches the next save.
	 */
	private Entry getEntry(final ActionString action) {
		
		Entry entry = entries.get( action );
		if (entry == null) {
			entries.put( action, entry = new Entry( action ) );
			dirty = true;
		}
		return entry;
	}


	private void touch( ActionString actionString, boolean setLastUsed ) {
		
		// The indicator is refreshed before filing, so the buttons receive the entry in its
		// current state.
		Entry entry = getEntry( actionString );
		if (setLastUsed) {
			entry.setLastUsed( System.currentTimeMillis() );
		}
		updateAction( entry );
		addTo( BUTTON_HISTORY, entry );
		if (entry.isFavorite()) {
			addTo( BUTTON_FAVORITES, entry );
		}
		// An action without an area yields null, and getButton(Area) then returns null, so no area
		// button is touched.
		Area area = Refs.getAreaForAction( actionString, areas );
		addTo( area, entry );
	}


	private void updateAction( Entry entry ) {
		
		// Entries whose action has no view ref keep their indicator unchanged.
		Gui5Ref ref = entry.action.getRef();
		if (ref != null) {
			entry.setIndicator( Refs.isViewDirty( ref, (Gui5Application) application ) );
		}
	}
	
	
	private void addTo( String name, Entry entry ) {

		Button button = getButton( name );
		// The set keeps first-insert order and rejects an entry that is already present, so
		// touching an action again neither moves it nor marks the button dirty.
		if (button != null && button.entries.add( entry )) {
			dirty = true;
			button.dirty = true;
		}
	}


	private void addTo( Area area, Entry entry ) {
		
		Button button = getButton( area );
		if (button != null && button.entries.add( entry )) {
			dirty = true;
			button.dirty = true;
		}	
	}


	public void update( boolean force, Reply reply ) {

		// The application's current transaction reply is preferred; the passed reply is only the
		// fallback, and that case is logged.
		Reply r = ((Gui5Application) application).getCurrentTransaction();
		if ( r == null ) {
			r = reply;
			application.log( new BsmRuntimeException( Loc.untranslated( "dock application transaction reply is null; " +
			         "given reply is null: " + (reply == null) ) ) );
		}
		
		// Queued Actions are sent first, followed by those from buttons (forced or dirty), ballots
		// (forced or stale) and notifications (forced or stale).
		List<Action> actions = new ArrayList<Action>( dirtyActions );
		if (force || dirty) {
			actions.addAll( updateButtons( force ) );
		}
		if (force || !ballots.isUptodate()) {
			actions.addAll( updateBallots() );
		}
		if (force || !notifications.isUptodate()) {
			actions.addAll( updateNotifications() );
		}
		
		if (actions.size() > 0) {
			if (r != null) {
				r.getActions().addAll( actions );
			}
			dirtyActions.clear();
		}
		
		// Saving follows the reply, so each batch of changes causes at most one snapshot.
		if (dirty) {
			save();
			dirty = false;
		}
	}


	private List<Action> updateButtons( boolean force ) {
		List<Action> actions = new ArrayList<Action>();
		Document document = getDocument();
		
		for (String name : buttons.keySet()) {
			
			// These two buttons are rebuilt by updateBallots and updateNotifications instead.
			if (name.equals( BUTTON_BALLOTS ) || name.equals( BUTTON_NOTIFICATIONS )) {
				continue;
			}
			Button button = buttons.get( name );
			if (force || button.dirty) {
				if (button.entries != null) {
					
					// A group field holds one JSON string per entry, as built by
					// Entry.toString(Application); a forced update also resends every entry's
					// Action.
					ValueList list = new ValueList();
					for (Entry entry : button.entries) {
						list.add( entry.toString( application ) );
						if (force) {
							actions.add( entry.action );
						}
					}
					document.setValue( name, new Value( list ) );
				} else {
					actions.add( button.entry.action );
				}
			}
			if ((force || button.actionDirty) && BUTTON_HISTORY.equals( name )) {
				// History also gets a "clear" action on this view; performAction routes that
				// action name to clearGroup.
				Action action = new Action( ActionString.action( getRef(), name, "clear" ) );
				action.setCaption( application.getCaption( "System", "clear" ) );
				action.setIcon( GUI5.iconUrl( "clear_recents", true ) );
				actions.add( action );
			}
			if (force || button.actionDirty) {
				actions.add( button.getAction() );
			}
			// Flags are reset for every button visited, even those sent nothing on this run.
			button.actionDirty = false;
			button.dirty = false;
		}
		document.setValue( ORDER_FIELD, new Value( order ) );
		return actions;
	}


	private List<Action> updateBallots() {
		List<Action> actions = new ArrayList<Action>();
		
		ValueList list = new ValueList();
		final LocalizedString message = ballots.getMessage();
		String group = message == null ? null : message.toString( application );
		// Lists at most ten open ballots. Each gets a temporary Entry outside the entry map, with
		// the ballots message as its group so all of them share one group header. Their
		// constructors also queue their Actions in dirtyActions, but update clears that queue
		// after copying it, so they reach the reply only through the returned list.
		for (BallotPreview preview : ballots.getOpenBallots( 10 ))  {
			
			Entry entry = new Entry( ActionString.open( new Gui5Ref( "BallotManager", preview.getId() ) ) );
			entry.group = group;
			entry.action.setCaption( preview.getDescription() );
			list.add( entry.toString( application ) );
			actions.add( entry.action );
		}

		final int delegationBallotCount = ballots.getDelegationBallotCount();
		// A single extra entry for delegated ballots is added only when there is at least one.
		if (delegationBallotCount > 0) {
			Entry entry = new Entry( ActionString.open( BallotManagerView.REF ) );
			entry.group = group;
			entry.action.setCaption(
					application.getCaption( "Workflow", "Delegated Ballots: $0", 
					              NumberUtils.formatInt( delegationBallotCount ) ) );
			list.add( entry.toString( application) );
			actions.add( entry.action );
		}
		
		getDocument().setValue( Dock.BUTTON_BALLOTS, new Value( list ) );
		
		final Button button = buttons.get( Dock.BUTTON_BALLOTS );
		// The fixed indicator is the total ballot count as text, even "0", so getAction does not
		// count flagged entries for this button.
		button.indicator = ballots.getBallotCount() + "";
		actions.add( button.getAction() );
		
		return actions;
	}


	private List<Action> updateNotifications() {
		List<Action> actions = new ArrayList<Action>(); 
		
		ValueList list = new ValueList();
		final LocalizedString message = notifications.getMessage();
		String group = message == null ? null : message.toString( application );
		// Same scheme as the ballots, with at most five unread mails, each opening its mail.
		for (MailPreview preview : notifications.getUnreadMails( 5 )) {
			Entry entry = new Entry( ActionString.open( MailReference.createLink( preview.getId() ) ) );
			entry.group = group;
			entry.action.setCaption( preview.getSubject() );
			list.add( entry.toString( application ) );
			actions.add( entry.action );
		}
		getDocument().setValue( Dock.BUTTON_NOTIFICATIONS, new Value( list ) );
		
		final Button button = buttons.get( Dock.BUTTON_NOTIFICATIONS );
		button.indicator = notifications.getMailCount() + "";
		actions.add( button.getAction() );
		
		return actions;
	}

	
	static {
		// Template order here sets the buttons' map order in every dock. History keeps up to 250
		// entries; Favorites uses -1, so applyLimit never trims it; Ballots and Notifications keep
		// the default limit and get no color or icon.
		Button button = new Button( BUTTON_HISTORY ); 
		button.caption = new LocalizedString( "Dock", "History" );
		button.color = "transparent";
		button.icon = GUI5.iconUrl( "folder_timeline_32", true );
		button.limit = 250;
		defaultButtons.put( button.name, button );

		button = new Button( BUTTON_FAVORITES );
		button.caption = Loc.name( 2, "Favorite" );
		button.color = "transparent";
		button.icon = GUI5.iconUrl( "folder_favorite_32", true );
		button.limit = -1;
		defaultButtons.put( button.name, button );

		button = new Button( BUTTON_BALLOTS ); 
		button.caption = Loc.name( "Ballot" );
		defaultButtons.put( button.name, button );

		button = new Button( BUTTON_NOTIFICATIONS );
		button.caption = Loc.name( "Messages" );
		defaultButtons.put( button.name, button );
	}
	
	
	/**
	 * Inner class, so entries reach the dock's application, buttons, dirtyActions and dirty flag.
	 * lastUsed starts at -1 before any use is recorded; group and groupIndex, when set, replace
	 * the day category in the JSON sent to the client.
	 */
	private class Entry {
	
		final Action action;
		private long lastUsed = -1;
		Integer groupIndex;
		String group;
		boolean indicator;
		
		Entry( ActionString actionString ) {
			
			action = new Action( actionString );
			action.setCaption( Refs.getCaption( actionString, application, true ) );
			action.setShortCaption( Refs.getCaption( actionString, application, false ) );
			action.setTooltip( actionString.getCaption( application, true, null ) );
			final String icon = Refs.getIconForAction( actionString, application );
			// Actions without an icon of their own fall back to the "ids" icon.
			if ( J.notEmpty( icon ) ) {
				action.setIcon( GUI5.iconUrl( icon, false ) );
			} else {
				action.setIcon( GUI5.iconUrl( "ids", true ) );
			}
			action.setColor( "transparent" );
			action.setIconCls( "bsm-btn-icon-small" );
			dirtyActions.add( action );
		}


		boolean isFavorite() {

			// A missing favorite flag counts as not favorite.
			Boolean favorite = action.getFavorite();
			return favorite != null && favorite;
		}


		void setFavorite( boolean favorite ) {
			
			Boolean old = action.getFavorite();
			// The old flag counts as false when null, and the test passes only when the new value
			// differs from it: with old null and favorite true, !false == true holds and the flag
			// changes; with old true and favorite true nothing happens. On any change the entry
			// leaves the Favorites button, and touch adds it back when it is now a favorite.
			if (!(old != null && old) == favorite) {
				action.setFavorite( favorite );
				dirtyActions.add( action );
				Button button = buttons.get( BUTTON_FAVORITES );
				button.entries.remove( this );
				button.dirty = dirty = true;
			}
		}


		long getLastUsed() {
			
			return lastUsed;
		}


		/**
		 * The action's order string is derived from the timestamp so the client can sort by
		 * recency. When the day category changes, for example from yesterday to today, every group
		 * holding the entry is marked dirty because its "g" and "gi" values change.
		 */
		public void setLastUsed( long lastUsed ) {

			Category old = Category.forEntry( this );
			this.lastUsed = lastUsed;
			action.setOrder( Action.createAlphanumOrderFromTimestamp( lastUsed ) );
			dirtyActions.add( action );
			if (old != Category.forEntry( this )) {
				for (Button button : buttons.values()) {
					if (button.entries != null && button.entries.contains( this )) {
						button.dirty = dirty = true;
					}
				}
			}
		}

		
		/**
		 * Only actionDirty is set on the buttons holding the entry, since their count indicator
		 * may change while their contents stay the same.
		 */
		public void setIndicator( boolean indicator ) {
			
			this.indicator = indicator;
			if (indicator) {
				action.setIndicator( "*" );
				action.setExtraIcon( GUI5.iconUrl( "star_white_on_red_12", true ) );
			} else {
				action.setIndicator( null );
				action.setExtraIcon( null );
			}
			dirtyActions.add( action );
			for (Button button : buttons.values()) {
				if (button.entries != null && button.entries.contains( this )) {
					button.actionDirty = dirty = true;
				}
			}
		}


		public void updateCaption( Action action ) {

			this.action.setCaption( action.getCaption() );
			this.action.setShortCaption( action.getShortCaption() );
			this.action.setTooltip( action.getTooltip() );
		}


		/**
		 * "g" is the explicit group or the localized category caption; "gi" is the explicit index
		 * or the category's ordinal plus one: 1 for today, 2 for yesterday, 3 for recent. JSON
		 * errors are rethrown unchecked.
		 */
		public String toString( Application application ) {
			
			Category category = Category.forEntry( this );
			try {
				JSONObject json = new JSONObject();
				json.put( "a", action.getActionString() );
				json.put( "g", group != null ? group : category.getCaption( application ) );
				json.put( "gi", groupIndex != null ? groupIndex : category.ordinal() + 1 );
				return json.toString();
			} catch (JSONException ex) {
				throw new BsmRuntimeException( ex );
			}
		}
		
		
		/**
		 * The action string text is the entry's identity; hashCode and equals build on it, which
		 * is what lets the map and the button sets treat two entries for the same action as one.
		 */
		@Override
		public String toString() {
		
			return action.getActionString().toString();
		}
		
		
		@Override
		public int hashCode() {
		
			return toString().hashCode();
		}
		
		
		@Override
		public boolean equals( Object other ) {
		
			if (super.equals( other )) {
				return true;
			}
			// An Entry also equals an ActionString whose text is the same.
			if (other instanceof Entry || other instanceof ActionString) {
				return toString().equals( other.toString() );
			}
			return false;
		}
	}

	
	/**
	 * Buckets entries by the day of their last use. Declaration order matters because the ordinal
	 * becomes the group index sent to the client.
	 */
	private enum Category {
		today( "Today", "System" ),
		yesterday( "YESTERDAY", "Value.Field_TimeTracker" ),
		recent( "recently", "System" );
		
		private String caption;
		private String category;


		private Category( String caption, String category ) {
			
			this.caption = caption;
			this.category = category;
		}

		
		protected static Category forEntry( Entry entry ) {
			
			long lastUsed = entry.getLastUsed();
			// Today is checked before yesterday; everything else, including times before
			// yesterday, is recent.
			if (DateUtils.isToday( lastUsed )) {
				return today;
			}
			if (DateUtils.isYesterday( lastUsed )) {
				return yesterday;
			}
			return recent;
		}
		
		
		/**
		 * Looks up the caption key within its own caption category; yesterday, for example, looks
		 * up "YESTERDAY" in "Value.Field_TimeTracker".
		 */
		public String getCaption( Application application ) {
			
			return application.getCaption( category, caption );
		}
	}
}
