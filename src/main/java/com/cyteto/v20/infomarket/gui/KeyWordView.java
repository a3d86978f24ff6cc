/*
 * Renders one keyword as a web view and rebuilds it on every change. The view lists the keyword's
 * readable info nodes, each with a toolbar, metadata, content, links and flyer files, and two
 * lists of keywords linked to and from it. The constructor loads the layout definition, records
 * the visit and calls update, which first removes the previous "INFONODES" components and then
 * adds them again. Buttons carry commands such as "Edit_" plus a node uid. actionPerformed reloads
 * the keyword by name, resolves the uid and hands the work to the controller. Other commands go to
 * the controller and then to the action helper.
 */
package com.cyteto.v20.infomarket.gui;

import com.cyteto.v20.access.Access;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentProperties;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.flyer.FilesView;
import com.cyteto.v20.flyer.Flyer;
import com.cyteto.v20.flyer.Folder;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.html.Pane;
import com.cyteto.v20.gui.cgi.html.PaneImpl;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.gui.cgi.impl.SimpleLinkTag;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.view.ContainerComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.ParentComponent;
import com.cyteto.v20.gui.view.TableComponent;
import com.cyteto.v20.infomarket.InfoMarketClient;
import com.cyteto.v20.infomarket.InfoMarketConfig;
import com.cyteto.v20.infomarket.InfoNode;
import com.cyteto.v20.infomarket.KeyWord;
import com.cyteto.v20.infomarket.LastVisitTracker;
import com.cyteto.v20.infomarket.SoftLink;
import com.cyteto.v20.infomarket.Visitable;
import com.cyteto.v20.infomarket.access.InfoMarketAcl;
import com.cyteto.v20.infomarket.base.Factory;
import com.cyteto.v20.infomarket.base.MemoryModel;
import com.cyteto.v20.infomarket.base.VerySimpleMemoryModel;
import com.cyteto.v20.infomarket.persistence.DocumentBasedInfoNode;
import com.cyteto.v20.infomarket.persistence.DocumentBasedKeyWord;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.MathUtils;
import com.cyteto.v20.util.TimeoutException;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

/**
 * A view for a single keyword that also receives its own action events and uses the info market
 * ACL constants.
 */
public class KeyWordView extends AbstractInfoMarketView implements ExtendedActionListener, InfoMarketAcl {

	private InfoMarketClient market;
	private InfoMarketConfig config;
	/**
	 * Helper bound to this view; actionPerformed passes it the commands that have no node prefix.
	 */
	private ActionListenerHelper actionHelper = new ActionListenerHelper( this );
	/**
	 * Formats the created and modified times as day.month.year hours:minutes.
	 */
	private DateFormat dateFormat = new SimpleDateFormat( "dd.MM.yyyy HH:mm" );
	/**
	 * Shared by every instance and used only in debug mode, to compute the current strength of a
	 * soft link.
	 */
	private static final MemoryModel memoryModel = new VerySimpleMemoryModel();
	private KeyWord keyWord;
	private InfoMarketController controller;
	private FilesView filesView;
	private Flyer flyer;
	/**
	 * Nine decimal places, enough to show small differences in link strength.
	 */
	private static final NumberFormat strengthFormat = new DecimalFormat( "0.000000000" );
	/**
	 * Enabled when the system property is present with any value and read once when the class
	 * loads.
	 */
	private static boolean debug = System.getProperty( "bsm.infomarket.debug" ) != null;
	
	
	/**
	 * Builds the view for the given keyword, tracks the user's visit and renders the first state.
	 */
	public KeyWordView( Application application, InfoMarketClient market, KeyWord keyWord,
			InfoMarketController controller, Flyer flyer, Factory factory, LastVisitTracker lastVisitTracker ) {
		// The reference is built from the class and the keyword id, so each keyword gets its own
		// view identity.
		super( application, factory, new Gui5Ref( KeyWordView.class, keyWord.getId() ) );
		this.keyWord = keyWord;
		this.market = market;
		this.controller = controller;
		this.flyer = flyer;
		this.config = market.getConfig();
		
		try {
			// The .rav definition supplies the fixed components that update looks up by name, such
			// as "KeyWord", "Edit", "Properties", "REFERRED" and "REFERERS".
			RapidView rapidView = new RapidView( application, this, "KeyWordView.rav" );
			rapidView.install( this );
		} catch( IOException ex ) {
			application.log( ex );
			// The failure is logged and rethrown unchecked, so no half-built view is returned.
			throw new RuntimeException( "Cannot load view definition file 'KeyWordView.rav'" );
		}
		
		getDocument( true ).setType( "Keyword" );
		
		// Routes this view's button commands to actionPerformed below.
		setActionListener( this );
		
		// The visit is stamped with the current time before the first render.
		market.getServer().trackVisit( application.getUser().getId(), keyWord, new Date(), lastVisitTracker );
		
		update();
		
		
	}
	
	
	/**
	 * Rebuilds the whole dynamic area, then redisplays. It is called from the constructor, reload,
	 * rename and after adding a star, so it must tolerate running again on an already filled view.
	 */
	private void update() {
		( (LabelComponent)get("KeyWord") ).setCaption( keyWord.getKeyWord() );
		setCaption( keyWord.getKeyWord() );
		setName( keyWord.getKeyWord() );
		setIcon( "field" );
		
		// Keyword-level access controls the Edit, Properties, Duplicate and More buttons.
		// Node-level access controls the rest. All checks compare with >=, so they depend on the
		// ordering of the Access constants.
		byte keywordAccess = keyWord.getAccess();
		
		get( "Edit" ).setVisible( keywordAccess >= Access.WRITE );
		get( "Properties" ).setVisible( keywordAccess >= Access.ALL_RIGHTS );
		
		// Removes every component added to the INFONODES group by the previous update; without
		// this, each refresh would append a second copy of the list.
		List removeables = getAll( (byte)-1, "INFONODES" );

		if( removeables != null ) {
			for( Iterator i=removeables.iterator(); i.hasNext(); ) remove( (ViewComponent)i.next() );
		}
		
		SortedSet infonodes = keyWord.getInfoNodes( false );
		
		// Running cursor for the INFONODES rows; each node advances it with newLine for its
		// toolbar, content, links and files.
		Geometry g = new Geometry( 1, 1, 0, -1 );
		
		ViewComponent c = null;
		
		VisualConfig visualConfig = application.getComponentOfType( VisualConfig.class );
		Color backgroundColor = visualConfig.getShaded2Color();

		
		for( Iterator i=infonodes.iterator(); i.hasNext(); ) {
			InfoNode node = (InfoNode)i.next();
			
			byte access = node.getAccess();
			// An info node admin sees and manages every node, whatever its own access byte.
			if( application.getAcl().enabledOrNull( INFO_NODE_ADMIN, true ) )
				access = Access.ALL_RIGHTS;
			
			// Nodes below READ produce no components at all.
			if( access >= Access.READ ) {
				User owner = application.getAccessManager().getUserById( application.getClientId(), node.getOwnerId() );

				// The table name uses the row before g advances, so each node's toolbar and info
				// table get names unique within this render.
				String toolBarTable = "TOOLBAR_" + g.getY();
				c = addTable( toolBarTable, g = g.newLine(), "INFONODES" );
				( (TableComponent)c ).setComponentSpacing( 2 );
				
				// Clears any components left under this toolbar name from an earlier render.
				removeables = getAll( (byte)-1, toolBarTable );

				if( removeables != null ) {
					for( Iterator r=removeables.iterator(); r.hasNext(); ) remove( (ViewComponent)r.next() );
				}
				
				String flyerImage = null;
				Folder folder = null;
				
				// Looks up the flyer folder only for document-backed nodes. An AccessException or
				// any other failure leaves folder null, so no flyer button and no file list
				// appear.
				if( access >= Access.READ && flyer != null && node instanceof DocumentBasedInfoNode ) {
					try {
						Document document = ( (DocumentBasedInfoNode)node ).getDocument();
						if( document != null ) {
							folder = flyer.getFolder( document );
							// Blue icon when the folder holds at least one file, grey when it is
							// empty.
							flyerImage = folder.countFiles() > 0 ? "folder_b1_blue_22.gif" : "folder_b1_lightgray_22.gif";
						}
					} catch( AccessException ex ) {
						//ignore, no access to flyer
					} catch( Exception ex ) {
						application.log( ex );
					}
				}
				
				// Separate cursor for the cells inside this node's toolbar; each added button
				// takes gt.next().
				Geometry gt = new Geometry( 1, 1, 0, 0 );

				// Editing needs WRITE on the node itself, while duplicating, below, needs WRITE on
				// the keyword.
				if( access >= Access.WRITE ) addButton( gt, null, "editmode_b1_lightgray_22.gif", application.getCaption( "InfoMarket", "Edit info node" ), "actionEvent:Edit_" + node.getUid(), toolBarTable );
				
				if( keywordAccess >= Access.WRITE ) {
					addButton( gt = gt.next(), null, "copy_b1_lightgray_22.gif", application.getCaption( "InfoMarket", "Duplicate info node" ), "actionEvent:Duplicate_" + node.getUid(), toolBarTable );
				}
				
				if( access >= Access.READ ) {
					if( flyer != null && folder != null ) {
						addButton( gt = gt.next(), null, flyerImage, application.getCaption( "Flyer", "Files" ), "actionEvent:GotoFlyer_" + node.getUid(), toolBarTable );
					}
					// Places a filler after the toolbar buttons. The properties and star buttons
					// then each take the next cell, and the info table follows at gt.next().
					add( EMPTY, gt = gt.next(), toolBarTable );
				}
				
				// Exact equality: only ALL_RIGHTS, including the admin override, shows the access
				// rights button.
				if( access == Access.ALL_RIGHTS ) {
					addButton( gt = gt.next(), null, "properties_b1_lightgray_22.gif", application.getCaption( "Tooltip", "Access rights" ), "actionEvent:Properties_" + node.getUid(), toolBarTable );
				}
				
				// The star button is shown for every readable node, with no access check.
				addButton( gt = gt.next(), null, "star_b1_lightgray_22.gif", application.getCaption( "InfoMarket", "Add a star for useful information" ), "actionEvent:AddStar_" + node.getUid(), toolBarTable );
				
				// The metadata table is nested inside the toolbar table, in the cell after the
				// last button.
				String infoTable = "INFO_" + g.getY();
				c = addTable( infoTable, gt = gt.next(), toolBarTable );
				( (TableComponent)c ).setComponentSpacing( 1 );
				( (TableComponent)c ).setComponentPadding( 2 );
				c.setBackgroundColor( backgroundColor );
				c.setWidth( "100%" );

				// The owner name is HTML-escaped because the label is rendered as markup.
				String ownerLabel = "<nobr><i>" + application.getCaption( "InfoMarket", "Owner" ) + ": " + "<b>" + escapeHtml( market.getUserName( owner ) ) + "</b>" + "</i></nobr>";
				Geometry gi = new Geometry( 1, 1, 0, 0 );
				c = addLabel( gi, ownerLabel, infoTable );
				( (LabelComponent)c ).setFontSize( 2 );
				c.setOpaque( false );
				
				// Missing timestamps are shown as "???" instead of failing in the formatter.
				String headerInfo = "<nobr><i>" + "  , " + application.getCaption( "InfoMarket", "Created" ) + ": " + ( node.getCreatedTime() == null ? "???" : dateFormat.format( node.getCreatedTime() ) ) + ", " + application.getCaption( "InfoMarket", "Last modified" ) + ": " + ( node.getLastModifiedTime() == null ? "???" : dateFormat.format( node.getLastModifiedTime() ) ) + "</i></nobr>";
				gi = gi.next();
				// Spans 15 columns so the date line is not squeezed into one cell.
				c = addLabel( new Geometry( 15, 1, gi.getX(), gi.getY() ), headerInfo, infoTable );
				( (LabelComponent)c ).setFontSize( 2 );
				c.setOpaque( false );
				
				if( node.getCategory() != null ) {
					String cat = node.getCategory() == null ? "---" : escapeHtml( node.getCategory() );
					cat = "<i>" + new LocalizedString( "InfoMarket", "Category" ).toString( application ) + ": " + cat + "</i>";
					c = addLabel( gi = gi.newLine(), cat, infoTable );
					c.setOpaque( false );
					( (LabelComponent)c ).setFontSize( 2 );
				}
				
				// A 100% wide spacer two cells on, which pushes the star icons and count to the
				// right.
				c = addSpace( gi = gi.next().next(), infoTable );
				c.setWidth( "100%" );
				c.setOpaque( false );
				
				
				if( node.getStars() > 0 ) {
					// Adds one icon per power of ten of the star count. For example, 250 stars
					// gives 1 + (int)2.39 = 3 icons, and 1 to 9 stars give one icon.
					int starCount = 1 + (int)MathUtils.log10( node.getStars() );
					for( int s=0; s<starCount; s++ ) {
						c = addLabel( gi = gi.next(), (String)null, "star_i1_12.gif", infoTable );
						c.setOpaque( false );
					}
					// The exact count follows the icons.
					c = addLabel( gi = gi.next(), " " + node.getStars(), infoTable );
					c.setOpaque( false );
				}
				
				
				
				// The node content is rendered by InfoNodeTag. The cast requires the application
				// to be a ServletApplication.
				InfoNodeTag infoNodeTag = new InfoNodeTag( (ServletApplication)application, this, node, controller );
				ContainerComponent container = addContainer( g = g.newLine(), infoNodeTag, "INFONODES" );
				container.setBackgroundColor( visualConfig.getSelectedColor() );
				
				if( node.getLinks().size() > 0 ) {
					Iterator links = node.getLinks().iterator();
					
					c = addLabel( g = g.newLine(), "<i>" + new LocalizedString( "InfoMarket", "Links" ).toString( application ) + ":</i>", "INFONODES" );
					
					while( links.hasNext() ) {
						String l = ( (Value)links.next() ).stringValue();
						String escaped = escapeHtml( l );
						// URLs with a script or data scheme are shown only as escaped text. All
						// others become escaped anchors that open in the "www" window.
						String link = isScriptUrl( l ) ? escaped : "<a href=\"" + escaped + "\" target=\"www\">" + escaped + "</a>";
						c = addLabel( g = g.newLine(), link, "INFONODES" );
						( (LabelComponent)c ).setFontSize( 2 );
					}
					// An empty label acts as a spacer row after the link list.
					c = addLabel( g = g.newLine(), "", "INFONODES" );
				}
				
				if( flyer != null && folder != null ) {
					try {
						// A FilesView is built for each node. The field keeps only the last one
						// built, and reload clears it.
						filesView = new FilesView( application, null, folder, folder.getFileSystem( false ), false );
						filesView.setTransient( true );
						
						// The label and sub view appear only when the folder has files. The sub
						// view name includes the node uid so each node's view is distinct.
						if( filesView.size() > 0 ) {
							c = addLabel( g = g.newLine(), "<i>" + new LocalizedString( "InfoMarket", "Flyer-Documents" ).toString( application ) + ":</i>", "INFONODES" );
							( (LabelComponent)c ).setFontSize( 2 );
							g = g.newLine();
							c = createViewComponent( SUB_VIEW, "SubView_Files_" + node.getUid(), g.getX(), g.getY(), 4, 1, null, "INFONODES" );
							( (ParentComponent)c ).setSubView( filesView );
							c.setWidth( "300" );
						}
					} catch( Exception ex ) {
						// Failures are logged so one node's files cannot stop the rest of the list
						// from rendering.
						application.log( ex );
					}
				}
				
			}//if( access >= Access.READ )
		}
		
		if( keywordAccess >= Access.WRITE ) {
			// Two newLine calls leave a blank row before the button that creates a new entry.
			addButton( g = g.newLine().newLine(), null, "scroll_more_b1_lightgray_22.gif", application.getCaption( "More" ), "actionEvent:More", "INFONODES" );
		}
		
		ContainerComponent container = (ContainerComponent)get( "REFERRED" );
		Pane listPane = new PaneImpl();
		// A new pane replaces the old one on each update, so the list is not appended twice.
		container.setData( listPane );
		// At most the configured top-list size of linked keywords is fetched.
		infonodes = market.getReferred( keyWord, config.getTopListSizeView() );
		
		listPane.add( new Text( "<table border=0 cellspacing=1 cellpadding=1 width=100%>" ) );

		for( Iterator i=infonodes.iterator(); i.hasNext(); ) {
			listPane.add( new Text( "<tr><td bgcolor=#C9D6E3>" ) );
			
			SoftLink link = (SoftLink)i.next();
			
			// This local shadows the keyWord field; inside the loop it is the link's target, not
			// the keyword being viewed.
			Visitable keyWord = link.getTarget();
			
			String caption = keyWord.getKeyWord();
			
			// Each entry is a link carrying the command "ShowKeyWord:" plus that keyword's name.
			listPane.add( new SimpleLinkTag( (ServletApplication)application, caption, "ShowKeyWord:" + keyWord.getKeyWord(), this ) );
			if( debug ) {
				listPane.add( new Text( "</td><td bgcolor=#C9D6E3 align=right>" ) );
				// In debug mode a second column shows the link's strength at the current moment.
				listPane.add( new Text( strengthFormat.format( memoryModel.getRealStrength( link, System.currentTimeMillis() ) ) ) );
			}
			listPane.add( new Text( "</td></tr>" ) );
		}
		
		listPane.add( new Text( "</table>" ) );
		

		container = (ContainerComponent)get( "REFERERS" );
		listPane = new PaneImpl();
		container.setData( listPane );
		// Same layout as above, but for links that point at this keyword, so each entry shows the
		// link's source.
		infonodes = market.getReferers( keyWord, config.getTopListSizeView() );
		
		listPane.add( new Text( "<table border=0 cellspacing=1 cellpadding=1 width=100%>" ) );
		
		for( Iterator i=infonodes.iterator(); i.hasNext(); ) {
			
			SoftLink link = (SoftLink)i.next();
			
			listPane.add( new Text( "<tr><td bgcolor=#C9D6E3>" ) );
			
			Visitable keyWord = link.getSource();
			String caption = keyWord.getKeyWord();
			
			listPane.add( new SimpleLinkTag( (ServletApplication)application, caption, "ShowKeyWord:" + keyWord.getKeyWord(), this ) );
			if( debug ) {
				listPane.add( new Text( "</td><td bgcolor=#C9D6E3 align=right>" ) );
				listPane.add( new Text( strengthFormat.format( memoryModel.getRealStrength( link, System.currentTimeMillis() ) ) ) );
			}
			listPane.add( new Text( "</td></tr>" ) );
		}
		
		listPane.add( new Text( "</table>" ) );
		
		
		redisplay();
		
	}
	
	
	/**
	 * Dispatches button commands. The keyword is reloaded by name first, so node uids are resolved
	 * against the current stored state instead of the rendered one.
	 */
	public void actionPerformed( ActionEvent actionEvent ) throws Exception {
		
		keyWord = (KeyWord)market.load( keyWord.getKeyWord() );
		
		String command = actionEvent.getActionCommand();
		
		InfoNode node = null;
		
		if( command.startsWith( "Edit_" ) || command.startsWith( "Duplicate_" ) || command.startsWith( "GotoFlyer_" ) || command.startsWith( "AddStar_" ) || command.startsWith( "Properties_" ) ) {
		
			// Everything after the first underscore is the uid, so "Duplicate_ab_1" resolves
			// "ab_1". The prefixes contain no other underscore.
			node = keyWord.get( command.substring( command.indexOf( "_" ) + 1 ) );
			// The node was removed since the page was rendered: the view is refreshed and an error
			// is shown.
			if( node == null ) {
				reload( null, null );
				showError( "InfoMarket", "This text is not available any more." );
				return;
			}
		}

		if( command.startsWith( "Edit_" ) ) {
			controller.editInfoNode( node, false );
		}
		else if( command.startsWith( "Properties_" ) ) {
			controller.editProperties( node );
		}
		else if( command.startsWith( "Duplicate_" ) ) {
			controller.duplicateInfoNode( node );
		}
		else if( command.startsWith( "AddStar_" ) ) {
			try {
				// After a successful star the view is rebuilt to show the new count. Timeout and
				// duplicate-key errors are shown to the user and leave the view unchanged.
				controller.addStar( node );
				update();
			} catch( com.cyteto.v20.util.TimeoutException ex ) {
				show( ex );
			} catch( com.cyteto.v20.datastore.DuplicateKeyException ex ) {
				showError( ex.getMessageObject() );
			}
		}
		else if( command.startsWith( "GotoFlyer_" ) ) {
			if( node instanceof DocumentBasedInfoNode ) {
				Document document = ( (DocumentBasedInfoNode)node ).getDocument();
				if( document != null ) {
					// Opens the flyer folder view only for document-backed nodes that have a
					// document.
					application.show( flyer.getFolderView( document ) );
				}
			}
		}
		else {
			// Commands without a node prefix, such as More and Rename, go to the controller and
			// then to the action helper.
			controller.actionPerformed( actionEvent );
			actionHelper.handle( actionEvent );
		}
		
	}
	
	
	/**
	 * Reloads the keyword by name, drops the files view and rebuilds the display.
	 */
	public void reload( java.awt.event.ActionEvent actionEvent, View view ) {
		keyWord = (KeyWord)market.load( keyWord.getKeyWord() );
		filesView = null;
		update();
	}
	
	
	public void edit( java.awt.event.ActionEvent actionEvent, View view ) {
		// Opens a dialog prefilled with the current name; confirming it issues the "Rename"
		// command.
		showDialog( new ViewDialog( application.getCaption( "InfoMarket", "New keyword" ), "actionEvent:Rename", new Value( keyWord.getKeyWord() ) ) ); 
	}
	
	
	/**
	 * Renames only when the value differs from the current name. Null or blank input is rejected
	 * with an error; an unchanged name does nothing.
	 */
	public void rename( java.awt.event.ActionEvent actionEvent, View view ) {
		String newName = view.getDialogValue().stringValue();
		
		if( newName == null || ! newName.equals( keyWord.getKeyWord() ) ) {
			if( newName == null || newName.trim().length() == 0 ) {
				showError( application.getCaption( "Error", "Field may not be null:" ) + " " + application.getCaption( "InfoMarket", "KeyWord" ) );
				return;
			}
			
			try {
				// Duplicate-key and timeout errors are shown and leave the current name in place.
				market.rename( keyWord, newName );
				update();
			} catch( com.cyteto.v20.datastore.DuplicateKeyException ex ) {
				showError( ex.getMessageObject() );
				return;
			} catch( TimeoutException ex ) {
				showError( ex.getMessageObject() );
				return;
			}
		}
	}
	
	
	public void properties( java.awt.event.ActionEvent actionEvent, View view ) {
		// Keywords that are not document-backed have no properties view, so nothing happens for
		// them.
		if( keyWord instanceof DocumentBasedKeyWord ) {
			application.show( new DocumentProperties( application, ( (DocumentBasedKeyWord)keyWord ).getDocument(), true ).getView() ); 
		}
	}
	
	
	public void more( java.awt.event.ActionEvent actionEvent, View view ) {
		// Creates a node owned by the current user under this keyword, with placeholder content,
		// and opens it in the editor.
		InfoNode node = factory.createNode( application.getUser().getId(), keyWord, true );
		node.setContent( application.getCaption( "InfoMarket", "New entry" ) );
		controller.editInfoNode( node, true );
	}
	
	
	public void infoNodeWasUpdated( InfoNode infoNode ) {
		// Only updates to nodes of this keyword, as decided by equals, trigger a reload.
		if( infoNode.getKeyWord().equals( keyWord ) ) {
			reload( null, null );
		}
		
	}
	
	
	/**
	 * Escapes the five HTML-special characters; null passes through as null. For example, a<b &
	 * "c" becomes a&lt;b &amp; &quot;c&quot;.
	 */
	private static String escapeHtml( String text ) {
		if( text == null ) return null;
		StringBuffer sb = new StringBuffer( text.length() );
		for( int i=0; i<text.length(); i++ ) {
			char ch = text.charAt( i );
			switch( ch ) {
				case '&': sb.append( "&amp;" ); break;
				case '<': sb.append( "&lt;" ); break;
				case '>': sb.append( "&gt;" ); break;
				case '"': sb.append( "&quot;" ); break;
				case '\'': sb.append( "&#39;" ); break;
				default: sb.append( ch );
			}
		}
		return sb.toString();
	}
	
	
	/**
	 * Drops every character at or below space and lowercases the rest before checking the scheme.
	 * For example, " Java\tScript:x" becomes "javascript:x" and returns true. A null URL returns
	 * false.
	 */
	private static boolean isScriptUrl( String url ) {
		if( url == null ) return false;
		StringBuffer sb = new StringBuffer( url.length() );
		for( int i=0; i<url.length(); i++ ) {
			char ch = url.charAt( i );
			if( ch > ' ' ) sb.append( Character.toLowerCase( ch ) );
		}
		String s = sb.toString();
		return s.startsWith( "javascript:" ) || s.startsWith( "vbscript:" ) || s.startsWith( "data:" );
	}
	
	

}
