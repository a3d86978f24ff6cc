/*
 * Builds the session's side menu as a one-column table whose rows come from an ordered list of
 * component names, read from the "MenuComponents" entry of the default visual config or else from
 * a built-in list. The constructor reads the width, visibility and clipboard-expanded state from
 * user preferences and the width limits from server properties, then calls redisplay to build the
 * rows. Narrower and Wider button clicks arrive through actionPerformed, and clipboard expand or
 * collapse requests arrive through handle. Both change state, may store it in preferences, and
 * rebuild the table with redisplay. Each show call refreshes the server-time text before
 * rendering.
 */
package com.cyteto.v20.gui.cgi.impl;

import com.cyteto.bsm.webgui.guiEntity.GuiEntity;
import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.cgi.InteractiveTag;
import com.cyteto.v20.gui.cgi.PersonalClipboardTag;
import com.cyteto.v20.gui.cgi.Request;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.html.Button;
import com.cyteto.v20.gui.cgi.html.Image;
import com.cyteto.v20.gui.cgi.html.ImageButton;
import com.cyteto.v20.gui.cgi.html.Link;
import com.cyteto.v20.gui.cgi.html.Pane;
import com.cyteto.v20.gui.cgi.html.Table;
import com.cyteto.v20.gui.cgi.html.Tablecell;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.gui.multiselect.MultiSelectPane;
import com.cyteto.v20.mail.cache.MailFolderCache;
import com.cyteto.v20.mail.impl.Inbox;
import com.cyteto.v20.userpref.UserPreferences;
import com.cyteto.v20.util.DateTime;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.velocity.VelocityContext;

/**
 * A tag displaying the menu pane.
 */
public final class MenuPaneTag extends Table implements
		ApplicationComponent,
		ExtendedActionListener,
		GuiEntity,
    InteractiveTag
{



	/**
	 * The application.
	 */
	protected ServletApplication application;
	
	
	/**
	 * The window list.
	 */
	protected WindowListTag windowList;

	
	/**
	 * The application logo.
	 */
	protected Image logo;


	/**
	 * The find link.
	 */
	protected Link findLink;


	/**
	 * The logout link.
	 */
	protected Link logoutLink;

	
	/**
	 * The change password link.
	 */
	protected Link changePasswordLink;

	
	/**
	 * The menu tag.
	 */
	protected MenuTag menuTag;
	
		
	/**
	 * The tool bar.
	 */
	protected ToolTag toolTag;
	
	
	/**
	 * My components.
	 */
	protected List<String> components = new ArrayList<String>();
	
	
	/**
	 * The static text displaying the server time.
	 */
	private Text serverTime;

	
	/**
	 * The width of the menu pane.
	 */
	private int width = 20;
	
	
	/**
	 * The minimum allowed width.
	 */
	private static int MIN_WIDTH = 5;
	
	
	/**
	 * The maximum allowed width.
	 */
	private static int MAX_WIDTH = 90;
	
	
	/**
	 * By how many percent will the menu pane width change?
	 */
	private static int WIDTH_STEP = 10;
	
	
	/**
	 * The button to make the menu pane narrower.
	 */
	private SimpleActionTag narrower;

	
	/**
	 * The button to make the menu pane wider.
	 */
	private SimpleActionTag wider;
	
	
	/**
	 * The visual config.
	 */
	private VisualConfig visualConfig;
	
	
	/**
	 * Is the menu pane visible?
	 */
	private boolean isVisible = true;
	
	
	/**
	 * The userPref.
	 */
	private UserPreferences userPref;
	
	
	/**
	 * The prefix for user preference property names.
	 */
	private static final String PREFERENCE_PREFIX = "gui.menupane.";


	/**
	 * The background color.
	 */
	private Color bgColor = new Color(240, 240, 240);
	
	
	/**
	 * My clipboard.
	 */
	private PersonalClipboardTag clipboard;


	/**
	 * Used to build and match request parameter names of the form "Id_" + id + ".action", so it
	 * must be set before the clipboard header is rendered or handled.
	 */
	public String id;


	/**
	 * When this pane reports itself visible, redisplay shows only it and skips every configured
	 * component.
	 */
	private MultiSelectPane multiSelectPane;
	
	

	
	/**
	 * Constructor.
	 */
	public MenuPaneTag(
			ServletApplication application, 
			WindowListTag windowList,
			VisualConfig visualConfig,
			DesktopController desktopController,
			UserPreferences userPref, 
			MultiSelectPane multiSelectPane
	)
	{
		// Full-width table with no explicit height; the rows are added later by redisplay.
		super( "100%", null );
		
		this.application = application;
		this.windowList = windowList;
		this.visualConfig = visualConfig;
		this.userPref = userPref;
		this.multiSelectPane = multiSelectPane;

		application.registerInteractiveTag( this );

		this.bgColor = visualConfig.getShaded1Color();
		
		// A stored visibility preference overrides the default of visible.
		final Value visibleValue = userPref.get( PREFERENCE_PREFIX + "visible" );
		if( visibleValue != null )
			this.isVisible = visibleValue.booleanValue();

		Server.getServer();
		// These server properties overwrite static fields, so the limits and step read by the
		// latest constructed instance apply to every instance.
		if( Server.getServerProperty( "DefaultMenuWidth", false ) != null ) {
			this.width = Server.getServerProperty( "DefaultMenuWidth" ).intValue();
		}

		if( Server.getServerProperty( "MinMenuWidth", false ) != null ) {
			MIN_WIDTH = Server.getServerProperty( "MinMenuWidth" ).intValue();
		}

		if( Server.getServerProperty( "MaxMenuWidth", false ) != null ) {
			MAX_WIDTH = Server.getServerProperty( "MaxMenuWidth" ).intValue();
		}

		if( Server.getServerProperty( "WidthStep", false ) != null ) {
			WIDTH_STEP = Server.getServerProperty( "WidthStep" ).intValue();
		}
		
		// The stored user width is applied after the server defaults, so it wins over
		// DefaultMenuWidth; both go through setWidth without storing, which clamps them into
		// range.
		final Value widthValue = userPref.get( PREFERENCE_PREFIX + "width" );
		if( widthValue != null )
			setWidth( widthValue.intValue(), false );
		else
			setWidth( this.width, false );

		ValueList menuComponents = null;
		// Any failure loading the visual config is swallowed and leaves menuComponents null, which
		// selects the built-in list below.
		try {
			final Document visualDefault = application.load( new DocumentLink( "Config", "Visual", new Value( "Default" )));
			if( visualDefault.hasValue( "MenuComponents" )) {
				menuComponents = visualDefault.collectionValue( "MenuComponents" );
			}
		}
		catch( Exception e ) {
			// fall through
		}

		if( menuComponents != null ) {
			for( int i=0; i<menuComponents.size(); i++ ) {
				// List order becomes row order; names are matched later without regard to case,
				// and an unknown name yields an empty row without background colour.
				components.add( menuComponents.get( i ).stringValue());
			}
		}
		else {
			components.add( "logo" );
			components.add( "tools" );
			components.add( "servertime" );		
			components.add( "resizer" );		
			components.add( "menu" );
			components.add( "admin" );
			components.add( "clipboard" );		
			components.add( "empty" );
			components.add( "windowlist" );
		}
		
		// The mail inbox is looked up here only to be passed to the toolbar.
		final Inbox inbox = MailFolderCache.getInstance().getInbox( application );
		this.toolTag = new ToolTag( application, desktopController, inbox );
	
		Value expandedValue = userPref.get( PREFERENCE_PREFIX + "clipBoardExpanded" );
		if( expandedValue != null ) {
			// The field initializer (true) has already run before this body, so a stored value
			// replaces it.
			clipboardExpanded = expandedValue.booleanValue();
		}

		redisplay();
		
	}
	
	
	public void redisplay() 
	{
		// When no user is logged in nothing is cleared, so the previous contents stay as they
		// were.
		if( application.isLoggedIn()) {
		
			// Clearing first lets each call rebuild all rows from scratch, so repeated calls do
			// not add duplicate rows.
			this.clear();
			setCellspacing( 1 );
			setCellpadding( 2 );
			// Row index in the single column; it only advances for cells that are actually added.
			int y = 0;
	
			// flags, needed for proper display. Order of tags in config "MenuComponents" may be arbitrary..
			boolean hasResizer = false;
			boolean hasServertime = false;
			// This pre-scan is needed because whichever of servertime or resizer comes first must
			// already know whether the other is configured.
			for( int i=0; i<components.size(); i++) {
				final String component = components.get( i );
				if( component.toLowerCase().equals( "servertime" )) {
					hasServertime = true;
				}
				if( component.toLowerCase().equals( "resizer" )) {
					hasResizer = true;
				}
			}
			
			boolean servertimeResizerShown = false;		// depending on config, servertime and resizer will be displayed in 1-3 tablecells
			
			if( multiSelectPane.isVisible()) {	// the occasion where multiselect display takes over
				
				Tablecell cell = new Tablecell( 1, 1 );
				cell.add( multiSelectPane );
				addCell( 0, 0, cell );
				
			}
			else {
				for( int i=0; i<components.size(); i++) {
					
					// Each name gets a fresh cell; setting it to null below means that name adds
					// no row.
					Tablecell cell = new Tablecell( 1, 1 );
					
					final String component = components.get( i );
					if( component.toLowerCase().equals( "empty" )) {
						cell.setBgcolor( bgColor );
					}
					else if( component.toLowerCase().equals( "servertime" )) {
						if( servertimeResizerShown == false ) {
							// For example, with the list order resizer, servertime, the resizer
							// entry builds one row holding both, and the later servertime entry
							// adds no row.
							showServerTimeResizer( hasResizer, hasServertime, cell );
							servertimeResizerShown = true;	// the first of these two tags displays the whole functionality only once
						}
						else {
							cell = null;	// first is already displayed
						}
					}
					else if( component.toLowerCase().equals( "logo" )) {
						// The logo entry adds no row here.
						cell = null;
					}
					else if( component.toLowerCase().equals( "resizer" )) {
						if( servertimeResizerShown == false ) {
							showServerTimeResizer( hasResizer, hasServertime, cell );
							servertimeResizerShown = true;	// the first of these two tags displays the whole functionality only once
						}
						else {
							cell = null;	// first is already displayed
						}
					}
					else if( component.toLowerCase().equals( "menu" )) {
						// A new MenuTag is built on every redisplay, so getMenuTag returns the one
						// from the latest build.
						menuTag = new MenuTag( application.getMenu(), application, userPref, visualConfig );
						cell.setBgcolor( bgColor );
						cell.add( menuTag );
						cell.setSize( "100%" );
					}
					else if( component.toLowerCase().equals( "clipboard" )) {
						displayClipboard( cell );
					}
					else if( component.toLowerCase().equals( "admin" )) {
						cell.setBgcolor( bgColor );				
						// Non-administrators still get an empty shaded row for this entry.
						if( this.application.getUser().getAdministrativeAccess()) {
							final AdminTag adminTag = this.application.getComponentOfType( AdminTag.class );
							cell.add( adminTag );
						}
					}
					else if( component.toLowerCase().equals( "windowlist" )) {
						cell.add( windowList );
						cell.setBgcolor( bgColor );
					}
					else if( component.toLowerCase().equals( "tools" )) {
						// The tools entry adds no row; the toolbar is only exposed through
						// getToolbar.
						cell = null;
					}
					
					if( cell != null ) {
						addCell( 0, y++, cell );
					}
				}
			}
	
		}		// end is user is logged in
		
	}
	
	
	/**
	 * Display the clipboard header and, if expanded, the clipboard.
	 * @param cell
	 */
	private void displayClipboard( Tablecell cell )
	{

        // The same action is given to the folder icon, the caption and the arrow, so a click on
        // any of them toggles the clipboard; handle parses this name back into id and command.
        String expandCollapseAction = null;
        String expandCollapseImage = null;
        
		if( getClipboardExpanded() ) {
			expandCollapseAction = "Id_" + this.id + ".collapseClipboard";
			expandCollapseImage  = "images/scroll_top_b1_lightgray_16.gif";
		} else {
			expandCollapseAction = "Id_" + this.id + ".expandClipboard";
			expandCollapseImage  = "images/scroll_down_b1_lightgray_16.gif";
		}

        // create table to contain (1) table with clipboard name + expand/collapse button, and optionally (2) the clipboard Component
        Table root = new Table();
        root.setCellpadding(1);
        cell.setBgcolor( bgColor );
        cell.add(root);
        // The outer table holds the header at row 0 and, only when expanded, the clipboard at row
        // 1.
        root.setWSize( "100%");

        // create table to display header bar with user name and expand / collapse button
        final Table expandCollapseTable = new Table();
        root.addCell(0, 0, new Tablecell( 1, 1, expandCollapseTable ));
        expandCollapseTable.setCellpadding(2);
        expandCollapseTable.setExtraHtmlTagAttributes("style=\"border-width:0;border-bottom-width:1px;border-color:#aaaaaa;border-style:solid;\"");
        expandCollapseTable.setBgcolor( visualConfig.getListHeaderColor() );

        Tablecell subcell = new Tablecell(1, 1);
        expandCollapseTable.addCell(0, 0, subcell);
        
        final ImageButton folderButton = new ImageButton(expandCollapseAction, "images/folderput_16.gif");
        subcell.add(folderButton);

        // Taken before the null-user check; it is only used when a user is present.
        final String entityDisplayName = application.getUserDisplayName(true);
        String userNameCaption = null; 
        if (application.getUser() != null) {
        	userNameCaption = application.getCaption("System", "Clipboard of") + " "
        	                + entityDisplayName;
        }
        else  {
        	userNameCaption = application.getCaption("Error", "NoUser");
        }
        Pane userName = null;
        // With JavaScript the caption is a button shown as text and can be clicked; without it, it
        // is plain text.
        if (application.isJavascriptEnabled()) {
            userName = new Button(userNameCaption, expandCollapseAction);
        	((Button)userName).setShowAsText(true);
        }
        else {
        	userName = new Text(userNameCaption);
        }
        
        final ImageButton expandCollapseButton = new ImageButton(expandCollapseAction, expandCollapseImage);
        
        subcell = new Tablecell(1, 1);
        subcell.add(userName);
        subcell.setSize("100%");
        expandCollapseTable.addCell(1, 0, subcell);

        subcell = new Tablecell(1, 1);
        subcell.add(expandCollapseButton);
        expandCollapseTable.addCell(2, 0, subcell);

        // add clipboard to table
        if ( getClipboardExpanded() ) {
        	// Looked up once on first expansion and then reused on later rebuilds.
        	if( clipboard == null )
        		clipboard = application.getComponentOfType( PersonalClipboardTag.class );
        	
        	subcell = new Tablecell(1, 1);
            root.addCell(0, 1, subcell);
        	
            subcell.add(clipboard);
        }
        
	}
	
	
	private void showServerTimeResizer( 
			boolean hasResizer, 
			boolean hasServertime,
			final Tablecell cell 
	)
	{

		// Called only when at least one of the two flags is true; server time alone gives a
		// centred text cell.
		if( hasServertime && hasResizer == false ) {
			showServerTime( cell );
		}
		else if( hasResizer ) {
			final Table resizerTable = new Table("100%", null );
			// The buttons are created once and reused so their identity survives rebuilds; they
			// send "Narrower" and "Wider" to actionPerformed on this object.
			if( this.narrower == null )
				narrower = new SimpleActionTag( application, "scroll_prev_b1_lightgray_16.gif", "Narrower", this );
			if( this.wider == null )
				wider = new SimpleActionTag( application, "scroll_next_b1_lightgray_16.gif", "Wider", this );

			// Columns run left to right: narrower button, optional server time, wider button.
			int x = 0;
			Tablecell resizerCell = new Tablecell( 1, 1);
			resizerCell.setHAlign( "left" );
			resizerCell.setVAlign( "top" );
			resizerTable.addCell( x++, 0, resizerCell );
			
			if( hasServertime ) {
				Tablecell serverTimeCell = new Tablecell( 1, 1);
				showServerTime( serverTimeCell );
				resizerTable.addCell( x++, 0, serverTimeCell );
			}

			// At the limit the button is hidden rather than disabled; with limits 5 to 90, a width
			// of 5 shows only Wider.
			if( this.width > MIN_WIDTH ) {
				resizerCell.add( narrower );
			}

			resizerCell = new Tablecell( 1, 1);
			resizerCell.setHAlign( "right" );
			resizerCell.setVAlign( "top" );
			resizerTable.addCell( x++, 0, resizerCell );
			if( this.width < MAX_WIDTH ) {
				resizerCell.add( wider );
			}

			cell.setBgcolor( bgColor );				
			cell.add( resizerTable );
		}
		
	}
	
	
	private void showServerTime( final Tablecell cell )
	{
		cell.setBgcolor( bgColor );				
		// Created once; its text stays empty until show fills it in, and show only updates it when
		// it exists.
		if( this.serverTime == null ) {
			this.serverTime = new Text( "" );
			this.serverTime.setItalic( true );
			this.serverTime.setSize( 1 );
		}
		cell.setHAlign( "center" );
		cell.add( serverTime );
		
	}
	
	
	@Override
	public void show( 
			final GuiRuntime guiRuntime,
			final VelocityContext parentContext, 
			final String extra, boolean supportGui4 
	)
	throws GuiRuntimeException
	{
		// The tag is registered again on every render, besides the registration made in the
		// constructor.
		application.addInteractiveTag( this );

		if( this.serverTime != null ) {
			// field numbers: 12 minute, 11 hour, 5 day of month, 2 month (zero based), 1 year
			final DateTime dateTime = new DateTime();
			// Pads the minute and then the hour to two digits: minute 5 becomes ":05", hour 9
			// gives "9:05" of length 4, which becomes "09:05".
			String time = "" + dateTime.get( Calendar.MINUTE );
			if( time.length() == 1 )
				time = "0" + time;
			time = ":" + time;
			time = "" + dateTime.get( Calendar.HOUR_OF_DAY ) + time;
			if( time.length() == 4 )
				time = "0" + time;
			// Day and month are not padded and the month is shifted from zero-based, so day 3 of
			// the first month reads "3.1." before the year and time.
			time = 	dateTime.get( Calendar.DAY_OF_MONTH ) + "."+ 
					( dateTime.get( Calendar.MONTH ) + 1 ) + "." +
					dateTime.get( Calendar.YEAR ) + ", " + time;
			this.serverTime.setText( application.getCaption( "System", "Server time") + " " + time );
		}

		super.show( guiRuntime, parentContext, extra, supportGui4 );
	
	}


	/**
	 * Get the MenuTag. May be null if no menu has been displayed yet.
	 * @return
	 */
	protected MenuTag getMenuTag() 
	{
		return menuTag;
	}


	@Override
	public void actionPerformed( final ActionEvent action )
	throws Exception 
	{
		if( action.getActionCommand().equals( "Narrower" )) {		
			// With a width of 20 and a step of 10, one click gives 10 and a second gives 0, which
			// plausiWidth raises to the minimum of 5.
			setWidth( this.width - WIDTH_STEP, true );
			redisplay();
		}
		else if( action.getActionCommand().equals( "Wider" )) {		
			setWidth( this.width + WIDTH_STEP, true );
			redisplay();
		}
		
	}


	private void setWidth( int newWidth, boolean store ) 
	{
		// The old value is kept so a request that clamps back to the same width writes no
		// preference.
		final int oldWidth = this.width;
		this.width = newWidth;
		plausiWidth();
		// Only user-driven changes are stored; the constructor passes false so defaults are not
		// written to preferences.
		if( store && this.width != oldWidth ) {
			userPref.set( PREFERENCE_PREFIX + "width", new Value( this.width ));
		}
	}
	
	
	/**
	 * Make sure width is between MIN_WIDTH and MAX_WIDTH
	 */
	private void plausiWidth()
	{
		// Also repairs the shared static limits first: the minimum is at least 0, the maximum at
		// most 100, the minimum no greater than the maximum, and the step positive.
		if( MIN_WIDTH < 0 )
			MIN_WIDTH = 0;
		if( MAX_WIDTH > 100 )
			MAX_WIDTH = 100;
		if( MIN_WIDTH > MAX_WIDTH )
			MIN_WIDTH = MAX_WIDTH;
		if( this.width < MIN_WIDTH )
			this.width = MIN_WIDTH;
		if( this.width > MAX_WIDTH )
			this.width = MAX_WIDTH;
		// A step of zero or less is reset to 10; this only takes effect on the next resize,
		// because the current call has already used the step.
		if( WIDTH_STEP <= 0 ) {
			WIDTH_STEP = 10;
		}
	}
	

	/**
	 * Get the width.
	 * @return
	 */
	public int getWidth()
	{
		return this.width;
	}

	
	/**
	 * Get the visible status.
	 * @return
	 */
	public boolean getVisible()
	{
		return isVisible;
	}
	
	
	/**
	 * Set the visible status.
	 * @param visisble
	 */
	@Override
	public void setVisible( boolean visisble )
	{
		// The single-argument form never writes the preference; use the two-argument form to store
		// the state.
		setVisible( visisble, false );
	}
	
	
	/**
	 * Set the visible status.
	 * @param visisble
	 * @param saveState
	 */
	public void setVisible( boolean visisble, boolean saveState )
	{
		this.isVisible = visisble;
		if( saveState ) {
			userPref.set( PREFERENCE_PREFIX + "visible", new Value( visisble ));
		}
	}


	/**
	 * Get the toolbar.
	 * @return
	 */
	public ToolTag getToolbar()
	{
		return toolTag;
	}
	
	private boolean clipboardExpanded = true;
	
	/**
	 * Is the clipboard expanded in the MenuPane?
	 * @return
	 */
	public boolean getClipboardExpanded()
	{
		return clipboardExpanded;
	}
	
	/**
	 * Sets the state of the clipboard expansion in the MenuPane.
	 */
	public void setClipboardExpanded( final boolean clipboardExpanded )
	{
		this.clipboardExpanded = clipboardExpanded;
		// Every call stores the state, even when it does not change.
		userPref.set( PREFERENCE_PREFIX + "clipBoardExpanded", new Value( clipboardExpanded ));
	}

	
	@Override
	public String getId() 
	{
		return this.id;
	}


	@Override
	public void setId( final String id ) 
	{
		this.id = id;
	}


	@Override
	public void handle( final Request request ) 
	{
		for( final String name : request.getParameterNames()) {
			// Skips names without a dot and names whose dot comes before position 3, so the
			// substring below always has valid bounds.
			if( name.indexOf(".") < "Id_".length() )
				continue;	// is parameter of other component
			// For "Id_7.expandClipboard" this yields "7", which is compared with this tag's id.
			String currentId = name.substring( "Id_".length(), name.indexOf( "." ));
			if( currentId.equals( getId() ) == false ) {
				continue;	// request of other component
			}

			if( name.indexOf( ".collapseClipboard") != -1  ) {
				setClipboardExpanded( false ); 
				redisplay();
				// Only the first matching command is handled per request, followed by a single
				// rebuild.
				break;
			}
			else if( name.indexOf( ".expandClipboard" ) != -1 ) {
				setClipboardExpanded( true );
				redisplay();
				break;
			}
		}
	}
	

}
