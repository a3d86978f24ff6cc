/*
 * Presents calendar entries and holidays for a chosen set of employees by keeping them in this
 * view's document, with every field name prefixed by instanceId. The constructor builds the fields
 * through install, and later reloads overwrite their values through setValues; both then call
 * loadEntries, which asks the backend for entries over rangeLoaded and writes one
 * "_Entries_<user>" list per displayed employee plus a "_Holiday" list of JSON strings. Client
 * requests reach performAction and setFieldValue, which either reload entries or only run the
 * backend's beforeUpdateChanges/updateChanges pair. The entry callbacks (entryChanged, entrySaved,
 * entryDeleted) patch the per-employee lists in place and send only the affected fields in the
 * reply.
 */
package com.cyteto.v20.gui.gui5.teamcalendar;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.J;
import com.cyteto.v20.access.Access;
import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.impl.DocumentBasedField;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewEvent;
import com.cyteto.v20.gui.gui5.GUI5;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.buffer.CommitBuffer;
import com.cyteto.v20.gui.gui5.buffer.CommitBufferEntry;
import com.cyteto.v20.gui.gui5.json.JSONMaker;
import com.cyteto.v20.gui.gui5.protocol.DropDownOptions;
import com.cyteto.v20.gui.gui5.protocol.Problem;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.protocol.Values;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.gui.gui5.views.Gui5JavascriptView;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.pojo.Pojos;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.time.PureDate;

import java.awt.event.ActionEvent;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Team calendar.
 * 
 */
public class TeamCalendar
   extends Gui5JavascriptView
   implements UpdateCallback
{

   /**
    * Reference handed to the superclass constructor as this view's identity.
    */
   public static final Gui5Ref REF = new Gui5Ref( "TeamCalendar" );

   public static final String ICON = "calendar";

   /**
    * Caption and ICON are applied once in the constructor.
    */
   public static final LocalizeableObject CAPTION = Loc.name(
      "TeamCalendar" );


   /**
    * Source of every setting, entry and holiday shown here, and the place where create, move,
    * resize and view-config actions are carried out; the constructor registers this view with it
    * through setTeamCalendar.
    */
   private TeamCalendarBackend backend;

   /**
    * Prefix of every field name in the document, for example "<id>_Employees" and
    * "<id>_Entries_<user>"; the bare id is itself a field that always holds an empty string.
    */
   private String              instanceId;

   /**
    * Period whose entries are loaded; null until the first load sets a default, after which the
    * "load" action only ever widens it.
    */
   private TimePeriod          rangeLoaded;


   /**
    * The order matters: the interval collection is registered before install adds the field that
    * names it, and the backend receives this view before load(true) reads its settings and fetches
    * the entries.
    */
   public TeamCalendar(
      final Gui5Application application,
      final TeamCalendarBackend backend,
      final String instanceId )
   {
      super( application, REF );

      this.backend = backend;
      this.instanceId = instanceId;

      setType( "p-teamcalendar" );
      setJavascriptBaseClass( "projectile.tc.TeamCalendar" );

      // Set only here; setValues does not refresh it, so a later change in the backend is not sent
      // until the view is recreated.
      setJavascriptProperty( "compactView",
         new com.cyteto.v20.document.Value( backend.getCompactView() ) );

      setIcon( ICON );
      setCaption( CAPTION );
      setRecreatable( true );
      setActionListener( new ActionListenerHelper( this ) );

      initTeamCalendar();
      backend.setTeamCalendar( this );
      load( true );
   }


   /**
    * Holds the three holiday values that loadEntries turns into JSON with Pojos.createJson, with
    * the date converted to a PureDate.
    */
   class HolidayEntry
   {

      public PureDate date;

      public String   text;

      public Boolean  half;


      public HolidayEntry(
         final Holiday holiday )
      {
         this.date = new PureDate( holiday.getDate() );
         this.text = holiday.getText();
         // The primitive boolean is boxed, so this field is never null for an entry built here.
         this.half = holiday.getHalf();
      }

   }


   /**
    * Runs on every construction; install later points the Interval field at the collection named
    * "TeamCalendarInterval".
    */
   private void initTeamCalendar()
   {
      ServerCollectionManager.getInstance().add(
         TeamCalendarInterval.class );
   }


   /**
    * 
    * @param application
    */
   private void updateInitialReply(
      final Gui5Application application )
   {
      // Adds one caption per listed employee to the current reply, keyed by the link's string
      // form, which is the same form loadEntries appends to the "_Entries_" field names.
      final Reply reply = application.getCurrentTransaction();
      final Map<String, String> captions = reply.getCaptions();

      final ValueList employees = getDocument().collectionValue(
         this.instanceId + "_Employees" );
      for ( final Value employeeLink : employees )
      {
         captions.put( employeeLink.stringValue(),
            application.getCaption( employeeLink.documentLinkValue(), false ) );
      }
   }


   /**
    * 
    * @param entry
    * @param buffer
    */
   private void updateEntryView(
      final Document entry,
      final CommitBuffer buffer )
   {
      // Looks for an open view of this entry in the commit buffer; if one is found, every field of
      // the freshly loaded entry is copied into that view's document, and if none is found nothing
      // happens.
      final CommitBufferEntry bufferEntry = buffer.get(
         new Gui5Ref( entry ) );
      if ( bufferEntry != null )
      {
         final Document document = bufferEntry.getView().getDocument();
         for ( final String field : entry.names() )
         {
            document.setValue( field, entry.getValue( field ) );
         }
      }
   }


   /**
    * 
    * @param range
    */
   private void loadEntries(
      final TimePeriod range )
   {
      final Document document = getDocument();

      // Split into employee entries
      final ValueList employees = document.collectionValue(
         this.instanceId + "_Employees" );
      // Keyed by the user Value, so grouping depends on Value's equals and hashCode.
      final Map<Value, ValueList> userEntries = new HashMap<>();

      final CommitBuffer buffer = ((Gui5Application)this.application)
         .getCommitBuffer();

      // With no employees the backend is never asked for entries; holidays are still loaded below.
      ValueList entries = new ValueList();
      if ( employees.size() > 0 )
      {
         entries = this.backend.getEntries( employees, range.getStart(),
            range.getEnd() );
      }
      for ( final Value entry : entries )
      {
         final Document teamCalendarEntry = entry.documentLinkValue()
            .checkDocument();

         // Update an open view of the entry in the commit buffer
         updateEntryView( teamCalendarEntry, buffer );

         // Distribute to employees involved
         final Value users = teamCalendarEntry.getValue( "User" );
         // An entry is added to the list of every user it names, so an entry with users A and B
         // ends up in both lists; users who are not displayed also get lists here, but those lists
         // are never written out.
         for ( final Value user : users.collectionValue() )
         {
            ValueList list = userEntries.get( user );
            if ( list == null )
            {
               list = new ValueList();
               userEntries.put( user, list );
            }
            list.add( entry );
         }
      }

      // Every displayed employee gets a field, with an empty list when they have no entries, so
      // entries that disappeared on reload are cleared instead of left stale.
      final String prefix = this.instanceId + "_Entries_";
      for ( final Value user : employees )
      {
         ValueList list = userEntries.get( user );
         if ( list == null )
         {
            list = new ValueList();
         }
         document.set( prefix + user, new Value( list ) );
      }

      // Determine holiday for given range and map to serializable entries
      final List<Holiday> holidayList = this.backend.getHoliday(
         range.getStart(), range.getEnd() );

      // Holidays depend only on the range, not on the employees, and each one is stored as a JSON
      // string.
      final ValueList holidayListJson = new ValueList();
      for ( final Holiday holiday : holidayList )
      {
         holidayListJson.add( new Value(
            Pojos.createJson( new HolidayEntry( holiday ) ).toString() ) );
      }
      document.set( this.instanceId + "_Holiday", new Value( holidayListJson ) );
   }


   /**
    * install=true (construction only) rebuilds all fields and their properties; false only
    * overwrites their values from the backend. Entries are reloaded in both cases.
    */
   private void load(
      final boolean install )
   {
      if ( install )
      {
         install();
      }
      else
      {
         setValues();
      }

      if ( this.rangeLoaded == null )
      {
         // Default range: from seven days before the 1st of the current month up to the 1st of the
         // month after next. For example, any day in month M gives a start in the last week of M-1
         // and an end on the 1st of M+2.
         final DateTime start = this.application.getLocalTime().today();
         // The copy is made before start is changed, so the end is computed from today and not
         // from the shifted start.
         final DateTime end = new DateTime( start );
         start.set( Calendar.DAY_OF_MONTH, 1 );
         start.add( Calendar.DATE, -7 );
         end.set( Calendar.DAY_OF_MONTH, 1 );
         end.add( Calendar.MONTH, 2 );
         this.rangeLoaded = new TimePeriod( start, end );
      }
      loadEntries( this.rangeLoaded );
   }


   /**
    * Runs the same two-step backend update that setFieldValue uses for changes that need no
    * reload.
    */
   public void afterShow(
      final ActionEvent event,
      final View view )
   {
      beforeUpdateChanges();
      updateChanges();
   }


   /**
    * Clears both the document and the view's fields, then adds each field with its initial value
    * and properties, one per geometry line.
    */
   private void install()
   {
      final Document document = getDocument();
      document.clear();
      clear();

      Geometry geometry = new Geometry();
      String fieldName;

      document.setProperty(
         com.cyteto.v20.gui.ViewEvent.AfterShow.name(),
         "actionEvent:AfterShow" );

      // Field named by the bare instance id, always holding an empty string.
      fieldName = this.instanceId;
      document.addValue( fieldName, new Value( "" ) );
      addField( geometry, fieldName );
      geometry = geometry.newLine();

      // View config
      fieldName = this.instanceId + "_ViewConfig";
      document.addValue( fieldName,
         new Value( this.backend.getViewConfig() ) );
      document.setProperty( fieldName, "AllowedDocumentType",
         this.backend.getViewConfigTemplate() );
      document.setProperty( fieldName, "NewAction",
         new Value( "actionEvent:CreateViewConfig" ) );
      document.setProperty( fieldName, "Collection",
         this.backend.getCollectionNameViewConfigs() );
      addField( geometry, fieldName );
      geometry = geometry.newLine();

      // Last view mode
      fieldName = this.instanceId + "_View";
      document.addValue( fieldName,
         new Value( this.backend.getViewMode() ) );
      addField( geometry, fieldName );
      geometry = geometry.newLine();

      // Interval
      fieldName = this.instanceId + "_Interval";
      document.addValue( fieldName,
         new Value( this.backend.getInterval() ) );
      document.setProperty( fieldName, "CaptionsCategory", "Timeline" );
      document.setProperty( fieldName, "Collection", "TeamCalendarInterval" );
      document.setProperty( fieldName, "Null", "0" );
      addField( geometry, fieldName );
      geometry = geometry.newLine();

      // Rows are days
      fieldName = this.instanceId + "_RowsAreDays";
      document.addValue( fieldName,
         new Value( this.backend.getRowsAreDays() ) );
      addField( geometry, fieldName );
      geometry = geometry.newLine();

      // Period
      fieldName = this.instanceId + "_Period";
      document.addValue( fieldName, new Value( "" ) );
      addField( geometry, fieldName );
      geometry = geometry.newLine();

      // Start
      fieldName = this.instanceId + "_Start";
      // Starts at the current time, and setValues resets it to the current time on every reload.
      document.addValue( fieldName, new Value( application.now(),
         Value.DATE ) );
      addField( geometry, fieldName );
      geometry = geometry.newLine();

      // Types
      fieldName = this.instanceId + "_Types";
      document.addValue( fieldName, new Value( this.backend.getEntryTypes() ) );
      document.setProperty( fieldName, "Collection",
         this.backend.getCollectionNameVisibleTypes() );
      document.setProperty( fieldName, "AllowedDocumentType",
         this.backend.getTypeTemplate() );
      // Types and Employees both get this property, and these are the only two fields whose
      // "remove" action performAction handles.
      document.setProperty( fieldName, FieldProperty.ForceReadOnlyList,
         new Value( true ) );
      addField( geometry, fieldName );
      geometry = geometry.newLine();

      // Employee
      fieldName = this.instanceId + "_Employee";
      // Single employee selection; picking one also adds it to the Employees list, as handled in
      // setFieldValue.
      document.addValue( fieldName,
         new Value( this.backend.getMainUser() ) );
      document.setProperty( fieldName, "Query", "Employees" );
      document.setProperty( fieldName, "AllowedDocumentType",
         new Value( "Employee" ) );
      document.setProperty( fieldName, "Null", false );
      addField( geometry, fieldName );
      geometry = geometry.newLine();

      // Employees
      fieldName = this.instanceId + "_Employees";
      document.addValue( fieldName, new Value( this.backend.getUsers() ) );
      document.setProperty( fieldName, "Query", "Employees" );
      document.setProperty( fieldName, "AllowedDocumentType",
         new Value( "Employee" ) );
      document.setProperty( fieldName, FieldProperty.ForceReadOnlyList,
         new Value( true ) );
      addField( geometry, fieldName );
      geometry = geometry.newLine();
   }


   /**
    * Mirrors the values that install sets but leaves fields and properties alone; any field added
    * to install needs a matching line here, or it keeps its old value after a reload.
    */
   private void setValues()
   {
      final Document document = getDocument();
      document.setValue( this.instanceId, new Value( "" ) );
      document.setValue( this.instanceId + "_ViewConfig",
         new Value( this.backend.getViewConfig() ) );
      document.setValue( this.instanceId + "_View",
         new Value( this.backend.getViewMode() ) );
      document.setValue( this.instanceId + "_Interval",
         new Value( this.backend.getInterval() ) );
      document.setValue( this.instanceId + "_RowsAreDays",
         new Value( this.backend.getRowsAreDays() ) );
      document.setValue( this.instanceId + "_Period", new Value( "" ) );
      document.setValue( this.instanceId + "_Start", new Value( application.now(),
         Value.DATE ) );
      document.setValue( this.instanceId + "_Types",
         new Value( this.backend.getEntryTypes() ) );
      document.setValue( this.instanceId + "_Employee",
         new Value( this.backend.getMainUser() ) );
      document.setValue( this.instanceId + "_Employees",
         new Value( this.backend.getUsers() ) );
   }


   /**
    * Copies the linked configuration into the backend: ViewMode only if it is one of the backend's
    * allowed modes, Interval and RowsAreDays whenever they are non-null. Any exception stops the
    * copy and keeps the settings already applied.
    */
   private void updateViewConfig()
   {
      try
      {
         com.cyteto.v20.document.Document viewConfig = this.application
            .getDocument( this.backend.getViewConfig() );

         com.cyteto.v20.document.Value value;
         value = viewConfig.getValue( "ViewMode" );
         if ( ! value.isNull() && this.backend.getViewModes().contains( value ) )
         {
            this.backend.setViewMode( value );
         }

         value = viewConfig.getValue( "Interval" );
         if ( ! value.isNull() )
         {
            this.backend.setInterval( value.stringValue() );
         }

         value = viewConfig.getValue( "RowsAreDays" );
         if ( ! value.isNull() )
         {
            this.backend.setRowsAreDays( value.booleanValue() );
         }

      }
      catch ( final Exception ignore )
      {
         // ignore
      }
   }


   /**
    * The backend is updated before the field is stored and before load(false) runs, because
    * setValues rewrites the fields from the backend getters. A change that leaves the backend in a
    * different state would therefore be overwritten by the reload.
    */
   @Override
   public void setFieldValue(
      final String name,
      final Value value )
   {
      boolean load = false;
      boolean updateChanges = false;
      // Changing the configuration always triggers a full reload, and setValues then puts the
      // configuration's mode, interval and rows setting into their fields.
      if ( name.equals( this.instanceId + "_ViewConfig" ) )
      {
         this.backend.setViewConfig( value.documentLinkValue() );
         updateViewConfig();
         load = true;
      }
      else if ( name.equals( this.instanceId + "_Employees" ) )
      {
         // Entries are reloaded only when the list really differs from the backend's; an equal
         // list only refreshes the display.
         final ValueList oldUsers = this.backend.getUsers();
         if ( ! oldUsers.equals( value.collectionValue() ) )
         {
            setUsers( value.collectionValue() );
            load = true;
         }
         else
         {
            updateChanges = true;
         }
      }
      else if ( name.equals( this.instanceId + "_Employee" ) )
      {
         // For example, with Employees [A, B], choosing C sets C as the user, extends Employees to
         // [A, B, C] and reloads; choosing A causes no reload.
         final DocumentLink link = value.documentLinkValue();
         this.backend.setUser( link );

         final ValueList users = this.backend.getUsers();
         if ( ! users.contains( new Value( link ) ) )
         {
            users.add( link );
            setUsers( users );
            // Writes the extended list back into the Employees field so the client sees the added
            // employee.
            getDocument().setValue( this.instanceId + "_Employees",
               users );
            load = true;
         }
         else
         {
            updateChanges = true;
         }
      }
      else if ( name.equals( this.instanceId + "_Types" ) )
      {
         final ValueList oldTypes = this.backend.getEntryTypes();
         if ( ! oldTypes.equals( value.collectionValue() ) )
         {
            this.backend.setEntryTypes( value.collectionValue() );
            load = true;
         }
         else
         {
            updateChanges = true;
         }
      }
      else if ( name.equals( this.instanceId + "_Interval" ) )
      {
         // Interval and rows-are-days change only the presentation, so the entries are not fetched
         // again.
         this.backend.setInterval( value.stringValue() );
         updateChanges = true;
      }
      else if ( name.equals( this.instanceId + "_RowsAreDays" ) )
      {
         this.backend.setRowsAreDays( value.booleanValue() );
         updateChanges = true;
      }

      // Set the field value
      super.setFieldValue( name, value );

      // Field names other than the ones handled above set neither flag and are only stored.
      if ( load )
      {
         // Load entries for new users / types
         load( false );
      }
      else if ( updateChanges )
      {
         beforeUpdateChanges();
         updateChanges();
      }
   }


   /**
    * 
    * @param users
    */
   private void setUsers(
      final ValueList users )
   {
      // Drops the cached entry fields of users who are no longer listed. For example, going from
      // [A, B] to [B, C] removes "<id>_Entries_A"; C's field is created by the next loadEntries.
      final ValueList oldUsers = this.backend.getUsers();
      this.backend.setUsers( users );

      // Remove cached entries for users no longer present
      final String prefix = this.instanceId + "_Entries_";
      for ( final Value old : oldUsers )
      {
         if ( users.contains( old ) )
         {
            continue;
         }
         getDocument().removeValue( prefix + old );
      }
   }


   @Override
   public void performAction(
      final Gui5Application application,
      final String action,
      final Gui5Ref ref,
      final String fieldName,
      final Map<String, Value> params,
      final Reply reply )
   {
      if ( action.equals( "edit" ) )
      {
         // The entry arrives as a string reference; when the backend returns no view, nothing is
         // shown.
         String entryRef = params.get( "entry" ).stringValue();
         Gui5EnabledView view = this.backend.createEditView( entryRef );
         if ( view != null )
         {
            application.show( view );
            // A view of the entry left in the commit buffer keeps its old snapshot: send all values
            application.getCommitBuffer().get( view.getRef() ).clearSnapshot();
         }
      }
      else if ( action.equals( "create" ) )
      {
         try
         {
            // Both bounds and the list of users come from the client; users are converted to
            // document links before being passed on, and a parse failure becomes a problem in the
            // reply.
            Date start = GUI5.parseDate( params.get( "start" ).stringValue(),
               true, false );
            Date end = GUI5.parseDate( params.get( "end" ).stringValue(),
               true, false );
            ValueList users = params.get( "users" ).collectionValue();
            ValueList list = new ValueList();
            for ( Value user : users )
            {
               list.add( user.documentLinkValue() );
            }

            Gui5EnabledView view = this.backend.createCreateView( start, end,
               list );

            if ( view != null )
            {
               application.show( view );
            }
         }
         catch ( ParseException ex )
         {
            reply.addProblem( new Problem( ex, application ) );
         }
      }
      else if ( action.equals( "load" ) )
      {
         try
         {
            // The loaded range only grows. For example, with [S, E] loaded, a request from S-14
            // days to E-3 days moves the start to S-14 days, keeps E, and reloads.
            Date start = GUI5.parseDate( params.get( "start" ).stringValue(),
               true, false );
            Date end = GUI5.parseDate( params.get( "end" ).stringValue(), true,
               false );

            // A true "refresh" forces a reload even when the requested range is already covered.
            boolean reload = params.get( "refresh" ).booleanValue();
            // A null parse result leaves that bound unchanged; rangeLoaded is non-null here
            // because the constructor's load has set it.
            if ( start != null
               && start.before( this.rangeLoaded.getStart().getTime() ) )
            {
               this.rangeLoaded.setStart( start );
               reload = true;
            }
            if ( end != null
               && end.after( this.rangeLoaded.getEnd().getTime() ) )
            {
               this.rangeLoaded.setEnd( end );
               reload = true;
            }
            if ( reload )
            {
               // Reload backend
               this.backend.reload();

               // ... and refresh view config dropdown
               application.updateDropdown( this, this.instanceId
                  + "_ViewConfig" );

               loadEntries( this.rangeLoaded );
            }
            else
            {
               // Clear the snapshot and send all changes
               final CommitBuffer buffer = application.getCommitBuffer();
               // Without a reload, clearing this view's snapshot makes the following update send
               // all values instead of only the changed ones.
               final CommitBufferEntry entry = buffer.get( getRef() );
               entry.clearSnapshot();

               beforeUpdateChanges();
               updateChanges();
            }
         }
         catch ( ParseException ex )
         {
            reply.addProblem( new Problem( ex, application ) );
         }
      }
      else if ( action.equals( "move" ) )
      {
         try
         {
            // The entry is moved to the drop day minus offset days; for example, a drop on day 10
            // with offset 3 gives day 7. The users come in as values and are passed on as document
            // links.
            DocumentLink entryLink = params.get( "entry" ).documentLinkValue();
            DateTime target = new DateTime(
               GUI5.parseDate( params.get( "target" ).stringValue(), true,
                  false ) );
            int offset = params.get( "offset" ).intValue();
            target.add( Calendar.DAY_OF_MONTH, -offset );
            ValueList users = params.get( "users" ).collectionValue();
            ValueList list = new ValueList();
            for ( Value user : users )
            {
               list.add( user.documentLinkValue() );
            }

            this.backend.move( entryLink, target, list, reply );
         }
         catch ( ParseException ex )
         {
            reply.addProblem( new Problem( ex, application ) );
         }
      }
      else if ( action.equals( "resize" ) )
      {
         // Length, the isEnd flag and the users go straight to the backend, and no parse step is
         // involved here.
         DocumentLink entryLink = params.get( "entry" ).documentLinkValue();
         int size = params.get( "length" ).intValue();
         boolean changeEnd = params.get( "isEnd" ).booleanValue();
         ValueList users = params.get( "users" ).collectionValue();
         ValueList list = new ValueList();
         for ( Value user : users )
         {
            list.add( user.documentLinkValue() );
         }

         this.backend.resize( entryLink, size, changeEnd, list, reply );
      }
      else if ( action.equals( "New" )
         && fieldName.equals( this.instanceId + "_ViewConfig" ) )
      {
         // The new configuration is built from the values currently in the document fields, not
         // from the backend's state.
         final com.cyteto.v20.document.Document document = getDocument();

         this.backend.createViewConfig(
            document.stringValue( this.instanceId + "_View" ),
            document.stringValue( this.instanceId + "_Interval" ),
            document.booleanValue( this.instanceId + "_RowsAreDays" ),
            document.collectionValue( this.instanceId + "_Types" ),
            document.collectionValue( this.instanceId + "_Employees" ),
            document.documentLinkValue( this.instanceId + "_Employee" ) );
      }
      else if ( action.equals( "remove" ) && (fieldName.equals( this.instanceId
         + "_Employees" ) || fieldName.equals( this.instanceId + "_Types" )) )
      {
         // Need to return an updated value list of all remaining elements
         final ValueList collection = getDocument().collectionValue(
            fieldName );
         // Only when getSelected(true) is non-empty is the whole collection sent back through
         // setFieldValue, which then compares it with the backend's list and either reloads or
         // only updates.
         if ( collection.getSelected( true ).size() > 0 )
         {
            setFieldValue( fieldName, new Value( collection ) );
         }
      }
      else
      {
         // Every other action, including "New" on any other field, goes to the superclass.
         super.performAction( application, action, ref, fieldName, params,
            reply );
      }
   }


   @Override
   public ValueList getOptions(
      final String fieldName )
   {
      return super.getOptions( fieldName );
   }


   /**
    * Rewrites the values and entries, then sends every field of the document, so the client
    * receives a full refresh.
    */
   @Override
   public void reloadAll(
      final Reply reply )
   {
      load( false );

      final List<String> fields = new ArrayList<>();
      for ( final DocumentField field : getDocument().getFields() )
      {
         fields.add( field.getName() );
      }
      updateFields( fields, reply );
   }


   @Override
   public void entryDeleted(
      final Document entry,
      final Reply reply )
   {
      // Only users who are displayed employees are touched; the entry is removed from each of
      // their list fields, and only those fields are sent.
      final ValueList users = entry.collectionValue( "User" );
      final ValueList employees = this.backend.getUsers();

      final List<String> fields = new ArrayList<String>();
      for ( final Value user : users )
      {
         if ( employees.contains( user ) )
         {
            final String field = this.instanceId + "_Entries_" + user;
            fields.add( field );

            final ValueList entries = getDocument().collectionValue( field );
            entries.remove( new Value( entry ) );
         }
      }

      updateFields( fields, reply );
      updateChanges();
   }


   @Override
   public void entrySaved(
      final Document oldEntry,
      final Document newEntry,
      final Reply reply )
   {
      // Saving is treated the same as any other change.
      entryChanged( oldEntry, newEntry, reply );
   }


   @Override
   public void entryChanged(
      final Document oldEntry,
      final Document newEntry,
      final Reply reply )
   {
      // Update timeline
      final List<String> entryFields = new ArrayList<>();
      for ( final DocumentField entryField : newEntry.getFields() )
      {
         // Only the entry's field names without an underscore are sent, under the entry's own
         // reference.
         if ( entryField.getName().indexOf( '_' ) == -1 )
         {
            entryFields.add( entryField.getName() );
         }
      }
      updateEntryFields( newEntry, entryFields, reply );

      // Update team calendar
      updateTeamCalenderEntries( oldEntry, newEntry, reply );

      // Unlike setFieldValue, these entry callbacks call updateChanges without calling
      // beforeUpdateChanges first.
      updateChanges();
   }


   @Override
   public void beforeUpdateChanges()
   {
      this.backend.beforeUpdateChanges();
   }


   private void updateChanges()
   {
      this.backend.updateChanges();
   }


   /**
    * Updates the entry lists of the displayed employees after an entry has
    * changed.
    * 
    * @param oldEntry
    * @param newEntry
    * @param reply
    */
   private void updateTeamCalenderEntries(
      final Document oldEntry,
      final Document newEntry,
      final Reply reply )
   {
      // Collects each changed "_Entries_" key once, so every affected field is sent only once.
      final List<String> employeeEntries = new ArrayList<>();
      final ValueList employees = this.backend.getUsers();

      final ValueList newUsers = newEntry.collectionValue( "User" );
      ValueList oldUsers = new ValueList();
      // With no old entry, every new user counts as changed; otherwise entryLinkChanged is true
      // only when the two entries' keys differ.
      boolean entryLinkChanged = true;
      if ( oldEntry != null )
      {
         oldUsers = oldEntry.collectionValue( "User" );
         entryLinkChanged = ! oldEntry.equalKeys( newEntry );
      }

      // Examine removed users
      for ( final Value oldUser : oldUsers )
      {
         if ( ! employees.contains( oldUser ) )
         {
            // Displayed employees only
            continue;
         }
         // Continues unless the user was dropped from the entry or the keys changed. For example,
         // old users [A, B] and new users [B] with the same keys remove the entry only from A's
         // list.
         if ( ! (! newUsers.contains( oldUser ) || entryLinkChanged) )
         {
            continue;
         }

         final String key = this.instanceId + "_Entries_" + oldUser;
         if ( ! employeeEntries.contains( key ) )
         {
            employeeEntries.add( key );
         }
         final ValueList entries = getDocument().collectionValue( key );
         entries.remove( new Value( oldEntry ) );
      }

      for ( final Value newUser : newUsers )
      {
         if ( ! employees.contains( newUser ) )
         {
            // Displayed employees only
            continue;
         }

         final String key = this.instanceId + "_Entries_" + newUser;
         final ValueList entries = getDocument().collectionValue( key );

         // The entry is added unless the user was already on it, the keys are unchanged and the
         // list already holds it; a kept user whose list lacks the entry still gets it added.
         if ( oldUsers.contains( newUser ) && ! entryLinkChanged
            && entries.contains( new Value( newEntry ) ) )
         {
            continue;
         }

         if ( ! employeeEntries.contains( key ) )
         {
            employeeEntries.add( key );
         }
         entries.add( new Value( newEntry ) );
      }

      // Sends nothing when no displayed employee's list changed.
      if ( ! employeeEntries.isEmpty() )
      {
         updateFields( employeeEntries, reply );
      }
   }


   /**
    * 
    * @param entry
    * @param fields
    * @param reply
    */
   private void updateEntryFields(
      final Document entry,
      final List<String> fields,
      final Reply reply )
   {
      // Sends the given fields of the entry under the entry's own reference, not under this view's
      // reference.
      formatValuesForGui5( (Gui5Application)this.application, entry,
         new Gui5Ref( entry ), fields, reply );
   }


   /**
    * 
    * @param fields
    * @param reply
    */
   private void updateFields(
      final List<String> fields,
      final Reply reply )
   {
      // Sends the named fields of this view; a JSONException is reported as a problem in the reply
      // and is not rethrown.
      try
      {
         this.getValues( (Gui5Application)this.application, getRef(), fields,
            reply );
      }
      catch ( final JSONException ex )
      {
         reply.addProblem( new Problem( ex, this.application ) );
      }
   }


   @Override
   public boolean showInTimeline()
   {
      return true;
   }


   /**
    * 
    * @param application
    * @param document
    * @param ref
    * @param fields May be null, then all fields are added
    * @param reply
    */
   static public void formatValuesForGui5(
      final Gui5Application application,
      final Document document,
      final Gui5Ref ref,
      final List<String> fields,
      final Reply reply )
   {
      final Values values = reply.getValues();

      List<String> fieldList = fields;
      // A null list means every name in the document is sent.
      if ( fieldList == null )
      {
         fieldList = new ArrayList<>();
         J.addAll( fieldList, document.getNames() );
      }

      // Add field values
      for ( final String name : fieldList )
      {
         // A name the document lacks is reported as an Error problem for that reference and
         // skipped; "*" always passes this check.
         if ( ! (document.has( name ) || name.equals( "*" )) )
         {
            final Problem problem = new Problem();
            problem.ref = ref;
            problem.message = Phrase.notAvailable(
               Loc.name( "field" ).append( name ) ).toString( application );
            problem.setSeverity( Severity.Error );
            reply.addProblem( problem );
            continue;
         }

         com.cyteto.v20.gui.gui5.protocol.Value valueJson = createJSON(
            application, document, name );

         values.addValue( ref, valueJson );
      }
   }


   /**
    * 
    * @param application
    * @param document
    * @param name
    * @return
    */
   static public com.cyteto.v20.gui.gui5.protocol.Value createJSON(
      final Gui5Application application,
      final Document document,
      final String name )
   {
      final Value value = document.get( name );
      // The index is -1 for a name outside the template, and in that case descriptive is false.
      final int index = document.getIndex( name );
      final LocalizeableObject displayValue = document.getDisplayValue( index );

      final boolean editable = document.isEnabled( name );
      final boolean nullAllowed = ! document.isRequired( name );
      final boolean hasOptions = new DocumentBasedField( document, name )
         .hasValueSelection();
      final boolean descriptive = index != -1
         ? document.isDescriptive( index )
         : false;

      final com.cyteto.v20.document.Value subType = document.getProperty(
         name, "SubType" );
      final com.cyteto.v20.document.Value defaultType = document
         .getProperty( name, "DefaultType" );

      String bgColor = JSONMaker.getBackgroundColor( document, name,
         application, null );

      // Stays null, rather than false, unless the value is a collection whose list style is
      // editable.
      Boolean editableList = null;
      // 7: list value
      if ( value.getType() == Value.COLLECTION )
      {
         final ListStyle listStyle = new DocumentBasedField( document, name )
            .getListStyle();
         if ( listStyle != null && listStyle.isEditable() )
         {
            editableList = true;
         }
      }

      // The reply used for the JSON is the application's current transaction, which may differ
      // from any reply the caller holds.
      final Reply reply = application.getCurrentTransaction();

      return JSONMaker.createJSON( application, value, displayValue, name,
         index, editable, nullAllowed, descriptive, false,
         hasOptions, null, editableList, reply, null, null, null,
         Access.ALL_RIGHTS, null, subType,
         defaultType, bgColor, null, null );
   }


   @Override
   public DropDownOptions getDropDownOptions(
      final String name )
   {
      // The view-configuration field gets its own dropdown options; all other fields use the
      // superclass's.
      if ( name.equals( this.instanceId + "_ViewConfig" ) )
      {
         return new ViewConfigDropDownOptions( this, name );
      }
      return super.getDropDownOptions( name );
   }


   @Override
   public LocalizeableObject getDisplayValue(
      final String name )
   {
      // A linked configuration marked "Default" is shown as the localized "Value.CalendarViewMode"
      // text with its Name; any other configuration falls through to the superclass.
      if ( name.equals( this.instanceId + "_ViewConfig" ) )
      {
         DocumentLink link = getDocument().documentLinkValue( name );
         if ( link != null )
         {
            // When checkDocument gives no document, it is loaded through the application; a
            // failure leaves it null.
            Document document = link.checkDocument();
            if ( document == null )
            {
               try
               {
                  document = this.application.getDocument( link );
               }
               catch ( final Exception ex )
               {
                  // Invalid links, ignore
               }
            }
            if ( document != null && document.booleanValue( "Default" ) )
            {
               return new LocalizedString( "Value.CalendarViewMode",
                  (document.stringValue( "Name" )) );
            }
         }
      }
      final String prefix = this.instanceId + "_Entries_";
      // A per-employee list field is labelled with that employee's caption: the suffix after the
      // prefix is the link's string form written by loadEntries, turned back into a link here.
      if ( name.startsWith( prefix ) )
      {
         final Value vLink = new Value( name.substring( prefix.length() ) );
         return Loc
            .untranslated( this.application.getCaption( vLink
               .documentLinkValue(), false ) );
      }
      return super.getDisplayValue( name );
   }


   /**
    * No field of this view is ever reported as having unsaved changes.
    */
   @Override
   public boolean isDirty(
      final String name )
   {
      return false;
   }

}
