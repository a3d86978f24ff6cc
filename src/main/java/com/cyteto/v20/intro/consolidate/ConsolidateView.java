/*
 * Gathers entries from every plugin in the container into four time groups (overdue, today,
 * tomorrow and a preview range) and draws them as rows of links and icons. The constructor reads
 * the optional config document and stored preferences and seeds the form values. It then calls
 * reloadData to fill the four sorted maps, and update to rebuild the tables from them. close,
 * reopen, reallyDelete and reloadCalendar first copy form values back through updateModel, then
 * reload and redraw. allEntries is cleared on each update and refilled as rows are drawn, so the
 * ids in icon commands resolve only to entries from the latest drawing.
 */
package com.cyteto.v20.intro.consolidate;

import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.application.components.InstantiatingComponent;
import com.cyteto.v20.application.config.ClientsDatastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.DocumentValidityTypes;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewCallback;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.html.Pane;
import com.cyteto.v20.gui.cgi.html.PaneImpl;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.gui.cgi.impl.SimpleActionTag;
import com.cyteto.v20.gui.cgi.impl.SimpleLinkTag;
import com.cyteto.v20.gui.constants.ViewCallbackType;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.locale.Weekday;
import com.cyteto.v20.userpref.UserPreferences;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.StringUtils;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class ConsolidateView extends View implements ApplicationComponent,
        InstantiatingComponent, ViewCallback {
    
    
    /**
     * Keys come from sortEntries as (time, priority, insertion counter), so iteration runs by
     * time, then by priority, then by load order. Each map is null until the constructor's
     * reloadData runs.
     */
    private SortedMap<Comparable<?>, ConsolidateEntry> today = null;
    private SortedMap<Comparable<?>, ConsolidateEntry> tomorrow = null;
    private SortedMap<Comparable<?>, ConsolidateEntry> soon = null;
    /**
     * Stays empty when showOverdue is false or when no plugin reports an overdue date earlier than
     * today's start.
     */
    private SortedMap<Comparable<?>, ConsolidateEntry> overdue = null;
    /**
     * Set as the view's listener and given to the remove, close and reopen icons, whose commands
     * carry the entry id.
     */
    private ActionListenerHelper actionHelper = new ActionListenerHelper( this );
    private ConsolidatePluginContainer plugins;
    private boolean showOverdue = true;
    private boolean showClosed = false;
    /**
     * Keyed by plugin name, "_" and entry id; for example, a plugin named Tasks with entry id 42
     * gives Tasks_42. The plugin prefix keeps equal ids from different plugins apart.
     */
    private Map<String, ConsolidateEntry> allEntries  = new HashMap<String, ConsolidateEntry>();
    
    
    private static final String PREFERENCE_PREFIX = "intro.consolidate.";
    private UserPreferences userPreferences;
    /**
     * Filled by findEarliestOverdue and read by sortEntries for the overdue group. A null value
     * means the plugin reported no overdue date.
     */
    private Map<String, Date> earliestByPlugin = new HashMap<String, Date>();
    /**
     * Length in days of the "soon" range after tomorrow; kept at zero or above.
     */
    private int previewDays = 7;
    private Document config;
    
    
    public ConsolidateView( Application application, ConsolidatePluginContainer plugins,
            UserPreferences userPreferences ) {
        
        super( application );
        
        this.plugins = plugins;
        this.userPreferences = userPreferences;
        
        ClientsDatastore clientsDatastore =
            application.getComponentOfType( ClientsDatastore.class );
        
        // Config may be null; installRav, updateEntries, sortEntries and callBack check for that.
        config = clientsDatastore.getConfigDocument( "ConsolidateViewConfig", "Default" );
        // Components must exist before update looks up lblDateToday and the entry tables.
        installRav();
        
        
        
    
        /*
            Load preferences
         */

        Value pref = userPreferences.get( PREFERENCE_PREFIX + "ShowOverdue" );
        // A stored preference overrides a field default only when present.
        if ( pref != null )
            showOverdue = pref.booleanValue();
        
        pref = userPreferences.get( PREFERENCE_PREFIX + "ShowClosed" );
        if ( pref != null )
            showClosed = pref.booleanValue();

        pref = userPreferences.get( PREFERENCE_PREFIX + "PreviewDays" );
        if ( pref != null )
        {
            previewDays = pref.intValue();
            // A stored negative value such as -3 becomes 0, which leaves the soon range empty.
            if ( previewDays < 0 ) previewDays = 0;
        }
        
        
        
        getDocument( true );
        
        document.addValue( "ShowOverdue", new Value( showOverdue ), false );
        document.addValue( "ShowClosed", new Value( showClosed ), false );
        document.addValue( "PreviewDays", new Value( previewDays) );
        
        // Despite its name, this holds the current time; it becomes tomorrow unless the
        // Appointments config enables TodayForNewEntry.
        DateTime tomorrow = application.now();
        
        ConfigDatastore configDatastore =
            application.getComponentOfType( ConfigDatastore.class );
        
        Document ac = configDatastore.getConfigDocument( "Module", "Appointments" );
        
        // A missing config document, a missing or null value, or false all move the default to
        // tomorrow; only an explicit true keeps today.
        if ( ac == null ||
                !ac.hasValue( "TodayForNewEntry" ) ||
                    ac.getValue( "TodayForNewEntry" ).isNull() ||
                        !ac.booleanValue( "TodayForNewEntry" ) )
        {
            tomorrow.add( Calendar.DATE, 1 );
        }        
        
        
        document.addValue( "NewDate", new Value( tomorrow.dateOnly() ), false );
        document.setProperty( "NewDate", "ViewDetails", new Value( -2 ) );
        
        document.addValue( "NewEntryType", new Value( Value.STRING ), false );
        
        // The shared collection is cleared before it is refilled, so it lists only this
        // container's plugins that support new entries. NewEntryType then chooses from it.
        ValueList collection = application.getCollectionManager().get( "ConsolidatePlugins_SupportsNewEntry" );
        collection.clear();
        
        for ( ConsolidatePlugin plugin : plugins.getPlugins() )
        {
            if ( plugin.getSupportsNewEntry() )
                collection.add( new Value( plugin.getName() ) );
        }
        
        document.setProperty( "NewEntryType", "Collection",
                new Value( "ConsolidatePlugins_SupportsNewEntry" ) );
        
        document.setProperty( "NewEntryType", "CaptionsCategory", new Value( "ConsolidatePlugins" ) );
        
        document.addValue( "NewText", new Value( Value.STRING ), false );
        document.setProperty( "NewText", "TextColumns", new Value( 30 ) );
        
        setActionListener( actionHelper );
        
        // update reads the four maps, so reloadData has to run first; otherwise entries.values()
        // in updateEntries would hit a null map.
        reloadData();
        update();
        
    }

    
    /**
     * clear() drops all current components before the view definition is installed again, so
     * repeated calls do not stack components. The AllowCreateNewEntry definition is enabled only
     * when a config exists and either lacks that value or has it set true. With no config, the
     * new-entry section stays off.
     */
    private void installRav() {
          
          clear();
          
          Set<String> ravDefinitions = new HashSet<String>();

          if ( ( config != null ) &&
              ( ( !config.hasValue( "AllowCreateNewEntry" ) ) || config.booleanValue( "AllowCreateNewEntry" ) ) )
            ravDefinitions.add( "AllowCreateNewEntry" );

        try
        {
            RapidView rapidView = new RapidView( application, this, "ConsolidateView.rav", ravDefinitions );
            rapidView.install( this );
        }
        catch ( IOException ex )
        {
            application.log( ex );
            // Construction and reloadCalendar fail with this unchecked exception when the
            // definition file cannot be read.
            throw new RuntimeException( "Cannot load view definition file 'ConsolidateView.rav'" );
        }

    } // installRav
      
    
    
    private void update() {
        
        DateTime now = application.now();
        // setMidnight(false) keeps the current date, so the first label shows today.
        now.setMidnight( false );
        
        ( ( LabelComponent ) getFromTab( null, "lblDateToday" ) )
            .setCaption( "<nobr>" + Weekday.forDate( now ).getShortCaption().toString( application ) +
                    ", " + now.getDateString() + "</nobr>" );

        // Moving on to setMidnight(true) lands on the next date, so the second label shows
        // tomorrow.
        now.setMidnight( true );

        ( ( LabelComponent ) getFromTab( null, "lblDateTomorrow" ) )
            .setCaption( "<nobr>" + Weekday.forDate( now ).getShortCaption().toString( application ) +
                    ", " + now.getDateString() + "</nobr>" );

        // Clearing here keeps ids from earlier drawings from resolving. In gui5 mode nothing
        // refills the map.
        allEntries.clear();


        if ( !application.gui5() )
        {

            // Only the overdue and soon groups show dates, because they can span several days;
            // today and tomorrow show times only.
            updateEntries( "EntriesOverdue", overdue, true );
            updateEntries( "EntriesToday", today, false );
            updateEntries( "EntriesTomorrow", tomorrow, false );
            updateEntries( "EntriesSoon", soon, true );

        }

        redisplay();
            
    } // update
    
    
    /**
     * Removes every component in the named table and then adds one row per entry in map order.
     * Each row holds an optional plugin icon, a time link, a caption link and a pane with remove,
     * close or reopen icons. Each drawn entry is also recorded in allEntries under its unique id.
     */
    private void updateEntries( String table, SortedMap<Comparable<?>, ConsolidateEntry> entries, boolean showDate ) {
        
        // Refresh container - always remove all componentes (expensive, but easier)
        
        List<ViewComponent> removeables = getAll( ( byte ) -1, table );
        
        if ( removeables != null )
        {
            for ( ViewComponent viewComponent : removeables )
            {
                removeComponent( viewComponent, getCurrentTab() );
            }
        }

        Geometry g = new Geometry( 1, 1, 0, -1 );
        DateTime lastDate = null;
        
        String time;
        
        for ( ConsolidateEntry entry : entries.values() )
        {
    
            if ( showDate )
            {
                // In dated groups, an extra line is added when the day of year changes from the
                // previous entry. This visually separates the days; the first entry has no
                // previous day to compare with.
                if ( lastDate != null )
                { // Don't do it for the first entry

                    if ( lastDate.get( Calendar.DAY_OF_YEAR ) !=
                        new DateTime(entry.getTime()).get( Calendar.DAY_OF_YEAR ) )
                    {
                        // Break line only on changed date
                        
                        g = g.newLine ();
                    }
                }
            }

            Action action = entry.getAction();
            time = "";

            // Untimed entries get an empty time text. An end time is appended only when it is
            // strictly after the start, giving for example "09:00 - 10:30"; an equal or earlier
            // end is left out.
            if ( entry.getHasTime() )
            {

                time = new DateTime( entry.getTime() ).getManualDateTimeString( false, true, false );
                
                if ( entry.getEndTime() != null )
                {
                    if ( entry.getEndTime().after( entry.getTime() ) )
                    {
                        time += " - " +
                            new DateTime( entry.getEndTime() ).getManualDateTimeString( false, true, false );
                    }                                
                }
            }

            if ( showDate )
            {
                // Prefixes weekday and date, so an untimed entry shows just the date followed by a
                // space.
                time = Weekday.forDate( entry.getTime() ).getShortCaption().toString( application ) +
                    ", " + new DateTime(entry.getTime()).getDateString() + " " + time;
            }
            
            ConsolidatePlugin plugin = entry.getPlugin();
            
            String caption = action.getCaption().toString( application );
            
            // Both links use the plugin as listener with the action's command, and register the
            // view callbacks on click when the plugin supports auto close.
            LinkTagWithCallback
            timeTag = new LinkTagWithCallback( ( ServletApplication ) application, time, action.getCommand(),
                    plugin, plugin.getSupportsAutoClose() );
            
            timeTag.setEnabled( entry.getMayVisit() );
            
            LinkTagWithCallback
            captionTag = new LinkTagWithCallback( ( ServletApplication ) application, caption, action.getCommand(),
                    plugin, plugin.getSupportsAutoClose() );
            
            captionTag.setEnabled( entry.getMayVisit() );

            if ( entry.getClosed() )
            {
                captionTag.setStrikethrough( true );
            }

            // g moves to a fresh line for this entry, and gl is a copy that steps across that
            // line's columns with next().
            Geometry gl = new Geometry( g = g.newLine().move( -1, 0 ) );

            // ShowEntryIcon defaults to true and is read from config for each entry.
            boolean showEntryIcon = true;
            if ( config != null )
            {
                if ( config.hasValue( "ShowEntryIcon" ) )
                    showEntryIcon = config.booleanValue( "ShowEntryIcon" );
            }            

            if ( showEntryIcon )
            {
                // When the entry may not be visited, the icon gets a null command.
                SimpleActionTag
                    actionTag = new SimpleActionTag(
                            ( ServletApplication ) application,
                                action.getImage(), entry.getMayVisit() ? action.getCommand() : null, entry.getPlugin() );
                Pane pane = new PaneImpl();
                pane.add( actionTag );
                addContainer( gl = gl.next(), pane, table );
                addSpace( gl = gl.next(), table ).setWidth( "10" );
            }
            
            Pane pane = new PaneImpl();
            pane.add( timeTag );
            addContainer( gl = gl.next(), pane, table );            
            addSpace( gl = gl.next(), table ).setWidth( "15" );

            pane = new PaneImpl();
            pane.add( captionTag );
            addContainer( gl = gl.next(), pane, table );            
            addSpace( gl = gl.next(), table ).setWidth( "25" );

            pane = new PaneImpl();
            addContainer( gl = gl.next(), pane, table );
            
            String uniqueEntryId = entry.getPlugin().getName() + "_" + entry.getId();
            allEntries.put( uniqueEntryId, entry );
            
            pane.add( new Text( "<nobr>" ) );

            // remove appears whenever allowed. close appears only for open entries and reopen only
            // for closed ones, so those two never show together.
            if ( entry.getMayRemove() )
            {
                String tooltip = application.getCaption( "Tooltip", "delete" );
                SimpleActionTag
                    removeTag = new SimpleActionTag(
                            ( ServletApplication ) application,
                            "delete_i1_16.gif", "Remove_" + uniqueEntryId, actionHelper, tooltip );
                pane.add( Text.SPACE );
                pane.add( removeTag );    
            }

            if ( entry.getMayClose() && !entry.getClosed() )
            {
                String tooltip = application.getCaption( "Tooltip", "close" );
                SimpleActionTag
                    closeTag = new SimpleActionTag(
                            ( ServletApplication ) application,
                            "invert_b1_lightgray_16.gif", "Close_" + uniqueEntryId, actionHelper, tooltip );
                
                pane.add( Text.SPACE );
                pane.add( closeTag );    
            }

            if ( entry.getMayReopen() && entry.getClosed() )
            {
                String tooltip = application.getCaption( "Tooltip", "reopen" );
                SimpleActionTag
                    reopenTag = new SimpleActionTag(
                            ( ServletApplication ) application,
                            "checked_i1_16.gif", "Reopen_" + uniqueEntryId, actionHelper, tooltip );
                pane.add( Text.SPACE );
                pane.add( reopenTag );    
            }
            
            pane.add( new Text( "</nobr>" ) );
            
            // Remembered so that the next entry can detect a change of day.
            lastDate = new DateTime( entry.getTime() );
            
        }
        
    }
    
    
    /**
     * Replaces all four maps with new ones. The overdue window runs from the earliest overdue date
     * to today's start. The other windows are built by shifting one start/end pair forward day by
     * day.
     */
    private void reloadData() {
        
        DateTime start = null;
        DateTime end = application.now();
        end.setMidnight( false );
        
        
        /*
            Load entries per include behavior
         */
        
        overdue = new TreeMap<Comparable<?>, ConsolidateEntry>();

        if ( showOverdue )
        {
            
            // The result is never later than end. When no plugin reports an earlier date, start
            // equals end and sortEntries loads nothing.
            start = findEarliestOverdue( end );
            
            if ( start != null )
            {
                
                // Closed entries are never loaded as overdue. The last flag makes each plugin
                // start at its own earliest date.
                sortEntries( start, end, overdue, false, true );
   
            }
            
        } 
        
        start = application.now();
        end = application.now();
        
        today = new TreeMap<Comparable<?>, ConsolidateEntry>();
        
        start.setMidnight( false );
        end.setMidnight( true );
        
        // setMidnight(false) and setMidnight(true) bound the current day, as the date labels in
        // update show. Closed entries are included here only when showClosed is set.
        sortEntries( start, end, today, showClosed, false );
        
        tomorrow = new TreeMap<Comparable<?>, ConsolidateEntry>();
        
        // Moving both ends by one day turns today's window into tomorrow's.
        start.add( Calendar.DATE, 1 );
        end.add( Calendar.DATE, 1 );
        
        sortEntries( start, end, tomorrow, showClosed, false );

        soon = new TreeMap<Comparable<?>, ConsolidateEntry>();
        
        start.add( Calendar.DATE, 1 );
        // start now sits where tomorrow ended, and end advances previewDays. For example, 7 gives
        // a seven-day window after tomorrow, while 0 leaves start equal to end, so nothing loads.
        end.add( Calendar.DATE, previewDays );
        
        sortEntries( start, end, soon, showClosed, false );
        
    }
    

    
    /**
     * Asks each plugin once and keeps the minimum date below end. For example, with end at today's
     * start, plugin A reporting three days ago and plugin B reporting null, the result is three
     * days ago and earliestByPlugin holds {A: three days ago, B: null}. sortEntries then reuses
     * these values instead of asking again.
     */
    private DateTime findEarliestOverdue( DateTime end ) {
        
        // Consider all plugins to find overdue entries

        DateTime result = new DateTime( end );
        earliestByPlugin.clear();
        
        for ( ConsolidatePlugin plugin : plugins.getPlugins() )
        {
            /*
                Make sure all plugins write something to earliestByPlugin, also for entries null,
                so we can avoid calling the plugin multiple times!
             */

            Date earliest = plugin.findEarliestOverdue();
            
            if ( earliest != null )
            {
                if ( earliest.before( result.getTime() ) )
                    result = new DateTime( earliest );
            }
            
            earliestByPlugin.put( plugin.getName(), earliest );
            
        }
        
        return result;
        
    }
    
    
    /**
     * Adds each non-excluded plugin's entries in [start, end) to result. For the overdue group,
     * each plugin's start is raised to its own earliest date, and a null earliest counts as
     * today's start.
     */
    private void sortEntries( DateTime start, DateTime end, SortedMap<Comparable<?>, ConsolidateEntry> result,
            boolean loadClosed, boolean considerEarliestDates ) {
    
        DateTime now = application.now();
        now.setMidnight( false );


        // Without a config no plugin is excluded; with one, its ExcludedPlugins collection is used.
        ValueList excludedPlugins = ( config != null ) ? config.collectionValue( "ExcludedPlugins" ) : null;

        
        for ( ConsolidatePlugin plugin : plugins.getPlugins() )
        {

            String pluginName = plugin.getName();

            if ( ( excludedPlugins != null ) && excludedPlugins.contains( new Value( pluginName ) ) )
            {
                // Plugin is excluded by configuration
                continue;
            }
            
            DateTime currentStart = new DateTime( start );

            // For example, with start three days ago and end at today's start: B's null becomes
            // today's start, which equals end, so B is skipped. A plugin reporting one day ago
            // loads only from then.
            if ( considerEarliestDates )
            {

                Date earliest = earliestByPlugin.get( pluginName );

                if ( earliest == null )
                {
                    // Plugin earliest is now
                    earliest = now.getTime();
                }
                
                if ( earliest.after( currentStart.getTime() ) )
                {
                    // Only use earliest if its later than the regular start
                    currentStart = new DateTime( earliest );
                }
            }

            // A plugin is asked only when its window is non-empty.
            List<ConsolidateEntry>
                entries = currentStart.getTime().before( end.getTime() ) ?
                        plugin.loadEntries( currentStart.getTime(), end.getTime(), loadClosed ) : null;
            
            if ( entries != null )
            {
                for ( ConsolidateEntry entry : entries )
                {
                    // The third key part is the map size before the put, which grows with each new
                    // key. Entries with equal time and priority therefore stay distinct and keep
                    // their load order.
                    result.put( new SimpleCompoundComparable(
                            new Comparable[] {
                                    entry.getTime(),
                                            entry.getPriority(),
                                                    new Integer( result.size() ) } ), entry );
                }
            }
        }
    
    }
    
    
    public void reload( ActionEvent e, View v ) {

        reloadCalendar();

    }


    /**
     * Copies the three form values back into the fields and writes a preference only for a value
     * that changed. A PreviewDays of -2 is stored as 0.
     */
    private void updateModel() {
        
        boolean newShowOverdue = document.booleanValue( "ShowOverdue" );
        
        if ( newShowOverdue != showOverdue )
        {
            showOverdue = newShowOverdue;
            userPreferences.set( PREFERENCE_PREFIX + "ShowOverdue", new Value( showOverdue ) );
        }
        
        boolean newShowClosed = document.booleanValue( "ShowClosed" );
        
        if ( newShowClosed != showClosed )
        {
            showClosed = newShowClosed;
            userPreferences.set( PREFERENCE_PREFIX + "ShowClosed", new Value( showClosed ) );
        }

        int newPreviewDays = document.intValue( "PreviewDays" );
        
        if ( newPreviewDays != previewDays )
        {
            previewDays = newPreviewDays;
            if ( previewDays < 0 ) previewDays = 0;
            userPreferences.set( PREFERENCE_PREFIX + "PreviewDays", new Value( previewDays ) );
        }

    } // updateModel
    
    
    public void close( ActionEvent e, Object o, String uniquEntryId ) throws ApplicationException, DatastoreException {

        // Reading the form first keeps checkbox and preview changes made before the click when the
        // data is reloaded.
        updateModel();
        
        // The id comes from the Close_ command built in updateEntries, so only entries from the
        // latest drawing are found.
        ConsolidateEntry entry = allEntries.get( uniquEntryId );
        entry.close();
        
        reloadData();
        update();

    }


    public void reopen( ActionEvent e, Object o, String uniquEntryId ) throws ApplicationException, DatastoreException {

        updateModel();

        ConsolidateEntry entry = allEntries.get( uniquEntryId );
        entry.reopen();

        reloadData();
        update();

    }
    

    /**
     * Only asks for confirmation. The dialog's command carries ReallyDelete_ plus the id, and the
     * actual removal happens in reallyDelete.
     */
    public void remove( ActionEvent e, Object o, String uniquEntryId ) throws ApplicationException, DatastoreException {
        
        ConsolidateEntry entry = allEntries.get( uniquEntryId );

        showDialog( new ViewDialog( ViewDialog.CONFIRM,
                application.getCaption( "System", "Entry" ) + ": " + entry.getAction().getCaption() + "\n\n" +
                    application.getCaption( "Question", "REALLY_DELETE" ),
                        "actionEvent:ReallyDelete_" + uniquEntryId,
                            ViewDialog.yesNoOptions(),
                                ViewDialog.yesNoCaptions( application ) ) );        

    }
    
    
    public void reallyDelete( ActionEvent e, Object o, String uniquEntryId )
        throws ApplicationException, DatastoreException {

        updateModel();

        // Only an id ending in Yes deletes, for example Tasks_42Yes becomes the key Tasks_42. Any
        // other answer just reloads and redraws.
        if ( uniquEntryId.endsWith( "Yes" ) )
        {            
            uniquEntryId = StringUtils.before( uniquEntryId, "Yes" );            

            ConsolidateEntry entry = allEntries.get( uniquEntryId );
            entry.remove();
        }

        reloadData();
        update();
        
    } // reallyDelete


    /**
     * Creates an entry through the plugin chosen in NewEntryType, or asks the user to pick a type.
     * The list is not reloaded here. For auto-close plugins, the callbacks registered on the
     * current view call reloadCalendar after an insert, update or delete.
     */
    public void save( ActionEvent e, Object o )
        throws ApplicationException, DatastoreException {
        
        String pluginName = document.stringValue( "NewEntryType" );
        DateTime date = document.dateTimeValue( "NewDate" );
        String text = document.stringValue( "NewText" );

        if ( pluginName != null )
        {
            ConsolidatePlugin plugin = plugins.get( pluginName );
            plugin.createNew( date, text );
            
            if ( plugin.getSupportsAutoClose() )
                // Register click stop for all plugins that return a click action
                registerCallbacks();
        }
        else
        {

            LocalizedString message = Phrase.pleaseSelect( Loc.name( "DocumentType" ) );

            application.getCurrentView().showMessage( message );

        } // if else ( pluginName != null )

    } // save


    /**
     * Rebuilds the components from the view definition, then reads the form and reloads.
     * updateModel runs before reloadData so that changed ShowOverdue, ShowClosed and PreviewDays
     * take effect.
     */
    public void reloadCalendar () {

        if ( !application.gui5() ) close();
        installRav();
        
        updateModel();
        reloadData();
        update();
        
    } // reloadCalendar


    @Override
    public void callBack( ViewCallbackType type, View source ) {

        // Any insert, update or delete in a view this object is registered on refreshes the list.
        if ( ( type == ViewCallbackType.AFTER_INSERT ) ||
                ( type == ViewCallbackType.AFTER_UPDATE ) ||
                    ( type == ViewCallbackType.AFTER_DELETE ) )
        {
            reloadCalendar();
        }
        
        // For every callback type except delete, when config sets CloseNewValidEntryOnSave, the
        // source view is closed if its document has no validity or is VALID.
        if ( ( type != ViewCallbackType.AFTER_DELETE ) && ( config != null ) &&
                config.booleanValue( "CloseNewValidEntryOnSave" ) )
        {
            // Close a newly created entry that is valid
            DocumentValidity validity = source.getDocument().getValidity();
            
            if ( ( validity == null ) || ( validity.getValidity() == DocumentValidityTypes.VALID ) )
            {
                application.close( source );
            }
        }
        
    }
    
    
    /**
     * Registers on whichever view is current at call time; LinkTagWithCallback calls this after
     * super.go().
     */
    public void registerCallbacks() {
        
        View view = application.getCurrentView();
        view.addCallback( ViewCallbackType.AFTER_DELETE, this );
        view.addCallback( ViewCallbackType.AFTER_INSERT, this );
        view.addCallback( ViewCallbackType.AFTER_UPDATE, this );
        
    }
    
    
    // Link tag that registers the view callbacks when followed, if the plugin supports auto close
    private class LinkTagWithCallback extends SimpleLinkTag {
        
        /**
         * Comes from the plugin's getSupportsAutoClose when the tag is created in updateEntries.
         */
        private boolean supportAutoClose;

        public LinkTagWithCallback( ServletApplication application, String caption,
                String actionCommand, ExtendedActionListener
                    actionListener, boolean supportAutoClose ) {
            super( application, caption, actionCommand, actionListener );
            this.supportAutoClose = supportAutoClose;
        }
        
        
        /**
         * Following the link runs the normal action first, then registers callbacks so that edits
         * in the opened view refresh this list.
         */
        @Override
        protected void go() {
            
            super.go();
            
            if ( supportAutoClose )
            {
                // Register click stop for all plugins that return a click action
                registerCallbacks();
            }            
            
        }
        
        
    }
    
}
