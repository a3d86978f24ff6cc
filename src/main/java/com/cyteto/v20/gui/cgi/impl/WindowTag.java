/*
 * Renders one window tile of the servlet GUI: a full-width, single-cell table whose white content
 * pane holds the sub-pane added last, titled after the view of its ViewTag. The constructor stores
 * the application, view tag and system config, then init registers the tag, resolves the help
 * document and builds the layout. On a request, handle reads parameters addressed to this tag's id
 * to close, reopen, toggle the sidebar or switch to content-only mode. show writes the HTML,
 * sometimes wrapped in a themed div. Help links use two static key maps read from config files and
 * shared by every instance.
 */
package com.cyteto.v20.gui.cgi.impl;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.J;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.BsmVersion;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.cgi.InteractiveTag;
import com.cyteto.v20.gui.cgi.Request;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.html.Pane;
import com.cyteto.v20.gui.cgi.html.PaneImpl;
import com.cyteto.v20.gui.cgi.html.Table;
import com.cyteto.v20.gui.cgi.html.Tablecell;
import com.cyteto.v20.gui.view.BorderView;
import com.cyteto.v20.intro.base.IntroView;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.util.HtmlUtils;

import java.awt.Color;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.VelocityContext;

public class WindowTag extends PaneImpl implements InteractiveTag {

	
	protected ServletApplication application;
	
	protected Table table;
	
	protected Tablecell contentCell;
	protected Pane content;
	protected ViewTag viewTag;
	
	/**
	 * Set through setId; handle only reacts to request parameters whose embedded id equals this
	 * value.
	 */
	public String id;
	
	/**
	 * Help document of the current view.
	 */
	private String helpDocument;
	
	/**
	 * Value of the system property "DocAlias".
	 */
	private String docAlias;
	
	/**
	 * Built by setTitle from the view caption; stays null without a view tag, in which case
	 * getContentTitle falls back to a localized default.
	 */
	private String contentTitle;
	
	private SystemConfig systemConfig;

	/**
	 * Maps help document names from the view's Documentation property to wiki page names; static,
	 * so all windows share one copy filled by reloadHelpMap.
	 */
	private static Map<String, String> helpMap;
	
	/**
	 * Maps the application's language to the wiki language prefix used by getHelpLink.
	 */
	private static Map<String, String> languageMap;
	
	
	public WindowTag( ServletApplication application, ViewTag viewTag, VisualConfig visualConfig, SystemConfig systemConfig ) {
		this.application = application;
		this.viewTag = viewTag;
		this.systemConfig = systemConfig;
		init();
		
		// Only the first window triggers the load; later windows reuse the shared maps until
		// reloadHelpMap is called again.
		if( helpMap == null ) {
			WindowTag.reloadHelpMap();
			}
		}
	

	/**
	 * Loads the help map and the language map.
	 */
	public static void reloadHelpMap() {
		
		// A fresh map replaces the old one before loading, so if the file cannot be read the help
		// map ends up empty instead of keeping earlier entries.
		helpMap = new HashMap<String, String>();
		
		Properties properties = new Properties();
		String filename = Fullname.fullname( "config/doc2wiki.mapping" );
		Reader in = null;
		try {
			in = new FileReader( new File( filename ) );
			properties.load( in );
			
			for( Map.Entry<Object, Object> entry :  properties.entrySet() ) {
				// Keys and values are trimmed so spaces around entries in the mapping file do not
				// prevent matches.
				helpMap.put( J.trim( J.toString( entry.getKey() ) ), J.trim( J.toString( entry.getValue() ) ) );
				}
			}
		catch( Exception ex ) {
			// The failure is logged and swallowed, and the method goes on, so the language map
			// still loads when the help map fails.
			BsmLogger.logger.fatal( "Error loading " + filename, ex );
			}
		finally {
			if( in != null ) {
				try {
					in.close();
					}
				catch( IOException ex ) {
					
					}
				}
			}
		
		// The language mapping file goes through the same steps as the help mapping file above.
		languageMap = new HashMap<String, String>();
		
		properties = new Properties();
		filename = Fullname.fullname( "config/language2wiki.mapping" );
		in = null;
		try {
			in = new FileReader( new File( filename ) );
			properties.load( in );
			
			for( Map.Entry<Object, Object> entry :  properties.entrySet() ) {
				languageMap.put( J.trim( J.toString( entry.getKey() ) ), J.trim( J.toString( entry.getValue() ) ) );
				}
			}
		catch( Exception ex ) {
			BsmLogger.logger.fatal( "Error loading " + filename, ex );
			}
		finally {
			if( in != null ) {
				try {
					in.close();
					}
				catch( IOException ex ) {
					
					}
				}
			}
		}
	
	
	/**
	 * Lazily loads both maps when no load has happened yet.
	 */
	public static Map<String, String> getHelpMap() {
		if( helpMap == null ) {
			WindowTag.reloadHelpMap();
			}
		return helpMap;
		}
	
	
	/**
	 * Reloads both maps, not only the language map, while this one is still null.
	 */
	public static Map<String, String> getLanguageMap() {
		if( languageMap == null ) {
			WindowTag.reloadHelpMap();
			}
		return languageMap;
		}

	
	
	protected void init() {
		
		application.registerInteractiveTag( this, ServletApplication.LATE_PERFORMER );
		
		table = new Table();
		table.setWSize( "100%" );
		

		// Retrieve "DocAlias" from the system properties, and "Documentation" from current document:
		docAlias = application.getSystemProperty( "DocAlias" ).stringValue();
		helpDocument = null;
		// The help document comes from the Documentation property of the view's document; if there
		// is no view tag, no document or no such property, it falls back to index.html.
		if( viewTag != null 
			&& viewTag.getView().getDocument() != null
			&& viewTag.getView().getDocument().getProperty( "Documentation" ) != null
			) {
			helpDocument = viewTag.getView().getDocument().getProperty( "Documentation" ).stringValue();
			}
		else {
			helpDocument = "index.html";
			}

		
		
		
		content = new PaneImpl();
		contentCell = new Tablecell( 0, 0, content );
		contentCell.setBgcolor( Color.WHITE );
		contentCell.setSize( "100%" );
		
		table.addCell( 0, 0, contentCell );
		
		// super.add is needed because this class overrides add to fill the content cell; calling
		// add here would clear the content pane and place the table inside its own cell.
		super.add( table );
		
		updateTitle();
		}
	
	
	public void updateTitle() {
		if( getViewTag() != null ) {
			setTitle( viewTag.getView().getCaption( true ) );
			}
		}
	
	
	
	@Override
	public void add( Pane sub ) {
		// Each add replaces the previous content, so the window holds at most one sub-pane at a
		// time.
		content.clear();
		content.add( sub );
		}
	
	
	private void setTitle( String title ) {
		contentTitle = HtmlUtils.createWindowTitle( title );
		}
	
	
	public String getTitle() {
		return getContentTitle();
		}
	
	
	public String getHelpLink() {

		// With a DokuWiki URL configured, the link goes straight to the wiki; if the language map
		// yields en, it is that URL plus /doku.php?id=en:handbuch:kapitel_2: and the mapped help
		// document. Otherwise it is /, the DocAlias value, / and the help document, such as
		// /docs/index.html for an alias of docs.
		if( J.notEmpty( systemConfig.getDokuwikiURL() ) ) {// we can link to dokuwiki directly
	
			String languageCode = languageMap.get( application.getLanguage() );
			if( languageCode == null ) {
				languageCode = ""; // default or unsupported language
				}
			// The colon is only added when there is a prefix, so an unmapped language gives a page
			// id that starts directly with handbuch.
			if( J.notEmpty( languageCode ) ) {
				languageCode += ":";
				}
			
			return systemConfig.getDokuwikiURL() + "/doku.php?id=" + languageCode + "handbuch:kapitel_2:" + mapOldNew( helpDocument );
			}
		else {
			return "/" + docAlias + "/" + helpDocument; 
			}
		}
	
	
	private String mapOldNew( String oldLink ) {
		// Help documents without a mapping entry are passed through unchanged.
		String newLink = helpMap.get( oldLink );
		return newLink == null ? oldLink : newLink;
		}
	
	
	public ViewTag getViewTag() {
		return viewTag;
		}
	
	
	public View getView() {
		if( viewTag == null ) {
			return null;
			}
		else {
			return viewTag.getView();
			}
		}

	
	
	public void show( GuiRuntime guiRuntime, VelocityContext parentContext, String extra, boolean supportGui4 ) throws GuiRuntimeException {
		
		// detect fullscreen command:
		boolean fullscreen = false;
		// A cmd parameter equal to Fullscreen marks this render as fullscreen, which also turns
		// off the themed wrapper below.
		String cmd = guiRuntime.getBSMRequestFacade().get( "cmd" );
		if( cmd != null ) {
			if( cmd.equals( "Fullscreen" ) ) {
				fullscreen = true;
				}
			}
		if( J.isEmpty( extra ) ) {
			
			// Only when no region was requested, the intro view is current and a non-gui3 runtime
			// is in fullscreen, the region of the tab selected in IntroTabs is rendered instead.
			if( application.getCurrentView() instanceof IntroView ) {
				if( !guiRuntime.isGui3() && fullscreen ) { // in fullscreen mode select proper tab 
					extra = BorderView.tabRegionName( application.getGuiStateObject().getSelectedTab( "IntroTabs" ) );
					}
				}
			
			
			}

		// The tag is added to the application on every render, and the title is refreshed so
		// caption changes of the view show up.
		application.addInteractiveTag( this );
		
		updateTitle();
		
		if( viewTag == null ) {
			
			// Without a view tag the pane renders plainly, with no theme wrapper and no exception
			// handling.
			super.show( guiRuntime, parentContext, extra, supportGui4 );
			}
		else {
			try {
				VisualConfig visualConfig = VisualConfig.getInstance( application );
				
				// The themed background wrapper needs product version 4 or higher, gui4 mode and
				// the ExtJS theme option together.
				boolean newLook = BsmVersion.getProduct() >= 4 
					&& application.gui4() 
					&& visualConfig.getUseExtJSTheme() 
					;
				
				if( fullscreen ) {
					newLook = false;
					}
				
				if( newLook ) {
					Color shaded1 = visualConfig.getThemeDefault();
					guiRuntime.getOut().println("<div style='height:100%;background-color:" + HtmlUtils.format( shaded1 ) + ";overflow: auto;'>" );
					}
				super.show( guiRuntime, parentContext, extra, supportGui4 );
				if( newLook ) {
					guiRuntime.getOut().println("</div>");
					}
				}
			catch( Exception e ) {
				// Any exception from the wrapped rendering, GuiRuntimeException included, becomes
				// a fixed text in the output instead of being thrown.
				guiRuntime.getOut().print("Error rendering Content tile." );
				}
			}
		}

	
	/**
	 * @see com.cyteto.v20.gui.cgi.InteractiveTag#getId()
	 */
	public String getId() {
		return id;
		}

	
	/**
	 * @see com.cyteto.v20.gui.cgi.InteractiveTag#setId(java.lang.String)
	 */
	public void setId( String id ) {
		this.id = id;
		}

	
	
	/**
	 * @see com.cyteto.v20.gui.cgi.InteractiveTag#handle(com.cyteto.v20.gui.cgi.Request)
	 */
	public void handle( Request request ) {

		// Names are read as three leading characters, the tag id, a dot and a command: in
		// abcW7.Close the dot is at index 5, so the id is the substring from 3 to 5, W7. Names
		// whose dot is missing or before index 3 are skipped.
		for( String name : request.getParameterNames() ) {
			
			if( name.indexOf( "." ) < 3 ) {
				continue;
				}

			String currentId = name.substring( 3, name.indexOf( "." ) );
			if( currentId.equals( getId() ) == false ) {
				continue; // action is for another tag...
				}

			// Commands match by prefix, so text after the command name is ignored; the first
			// matching command ends the loop, so at most one command runs per request.
			name = name.substring( name.indexOf( "." ) + 1 );
			
			if( name.startsWith( "Close" ) ) {
				application.getGuiHistoryManager().close( viewTag.getView(), false, true );
				break;
				}
			else if( name.startsWith( "Open" ) ) {
				application.getGuiHistoryManager().show( this );
				break;
				}
			else if( name.startsWith( "ToggleSidebar" ) ) {

				View view = getView();
				
				// Sidebar toggling and the content-only view mode only apply while the window
				// shows a view; otherwise the command is consumed without effect.
				if( view != null ) {
					application.toggleSidebar();
					}

				break;
				}
			else if( name.startsWith( "Fullscreen" ) ) {

				View view = getView();
				
				if( view != null ) {
					application.getDesktop().setViewmode( Desktop.VIEWMODE_CONTENT_ONLY );
					}

				break;
				}
			else {
				continue;
				}  
			}
		}

	
	
	public String toString() {
		return getTitle();
		}

	
	public String getTagId() {
		// A null id gives Id_null.
		return "Id_" + getId();
		}


	public String getContentTitle() {
		// Falls back to the localized New window text while no title has been set.
		return contentTitle != null ? contentTitle : Loc.system( "New window" ).toString( application );
		}
	
	/**
	 * Overloads rather than overrides Object.equals: true when this window's view is the given
	 * view or equals it, false when there is no view tag.
	 */
	public boolean equals( View view ) {
		return getViewTag() != null && ( getViewTag().getView() == view 
                || getViewTag().getView().equals( view ) );
		}
	
	public boolean equals( WindowTag otherTile ) {
		// Compares windows by their views; a null argument throws NullPointerException.
		View view = otherTile.getView();
		
		return equals( view );
		}
	
	
}
