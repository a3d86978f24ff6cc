/*
 * Builds the screen for one flyer folder as a grid of components, with a header showing the folder
 * icon, its description and its quota counts, followed by Files and Properties tabs. The
 * constructor stores the folder through setFolder() and then calls update(), which clears the view
 * and lays everything out row by row. The Files tab embeds a cached FilesView sub-view, and can
 * also show sub-folder navigation and a table of files from related documents. The Properties tab
 * places one caption and field pair per row on the same rows the Files tab uses. filesChanged()
 * refreshes the sub-view, rebuilds the layout, notifies the optional FlyerListener and redisplays.
 */
package com.cyteto.v20.flyer;

import com.cyteto.v20.BSM;
import com.cyteto.v20.access.Access;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.acl.Credential;
import com.cyteto.v20.action.MicroCallback;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.relation.Relation;
import com.cyteto.v20.document.relation.RelationManager;
import com.cyteto.v20.flyer2.BackendProblem;
import com.cyteto.v20.flyer2.FileHistory;
import com.cyteto.v20.flyer2.FileSystem;
import com.cyteto.v20.flyer2.QuotaException;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.LocalizeableComponent;
import com.cyteto.v20.gui.view.ParentComponent;
import com.cyteto.v20.gui.view.TableComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.image.ImageUtils;

import java.awt.Color;
import java.io.File;
import java.util.Collection;
import java.util.Map;

public class FolderView extends View {
	
	
	/**
	 * Set only through setFolder(); update() and the related-files table read it, so it must be
	 * set before update() runs.
	 */
	private Folder folder;
	/**
	 * Cached sub-view that lists the folder's files. update() creates it when it is null and
	 * refreshes it otherwise; setFolder() resets it to null.
	 */
	private FilesView filesView;
	/**
	 * Read once in the constructor from the flyer configuration, so later configuration changes
	 * are not picked up by update().
	 */
	private boolean folderNavigation;
	/**
	 * Optional; may be null, and filesChanged() checks for null before calling it.
	 */
	private FlyerListener flyerListener;
	

// GETTER / SETTER


	public void setFlyerListener( FlyerListener flyerListener ) {
		this.flyerListener = flyerListener;
	}
	
	
	public FlyerListener getFlyerListener() {
		return flyerListener;
	}
	
	
// CONS
	
	
	protected FolderView( Application application, Folder folder )
	throws QuotaException, BackendProblem  {

		this( application, folder, null );
		
	}
	
	
	protected FolderView( Application application, Folder folder, FlyerListener fl )
	throws QuotaException, BackendProblem  {
		
		super( application, new Gui5Ref( FolderView.class, folder.getId() ) );
		setFlyerListener( fl );
		// Replaces the reference passed to the superclass with one keyed on the string
		// "FolderView" and the same folder id.
		setRef( new Gui5Ref( "FolderView", folder.getId() ) );
		folderNavigation = folder.getFlyer().getFlyerConfig().getFolderNavigation();
		
		setTransient( true );
		// Must come before update(), because update() reads the folder and the view document that
		// setFolder() installs.
		setFolder( folder );
		update();
		// Runs only after update() has created every component.
		findActionListener();
		
	}

	
	protected void update()
	throws BackendProblem, QuotaException  {

		// update() runs again from filesChanged() and from FolderViewCreator when a view is
		// reused, so every rebuild starts with clear().
		clear();
		ViewComponent c = null;	// Throw-away
		
		Color shaded1 = application.getSystemProperty( "Shaded1" ).colorValue();
		Color shaded2 = application.getSystemProperty( "Shaded2" ).colorValue();
		
		// The default is "true", so the navigation block and the related-files table appear only
		// when this JVM property reads as false.
		boolean fileListOnly = Value.toBoolean( System.getProperty( "bsm.flyer.folder.fileListOnly", "true" ) );

		// Depends on folder-level access, or else on the FlyerAdmin credential:
		boolean editable = folder.getDocument()!=null && folder.getDocument().getAccess() > Access.READ;

		if ( ! editable ) {
			Credential flyerAdmin = new Credential( "FlyerAdmin", new LocalizedString("Flyer", "FlyerAdmin")); // !! hardcoded !!
			editable = application.getAcl().enabled( flyerAdmin, false );
		}
		
		// Row cursor for a 15-column grid, in which captions sit in column 0 with width 1 and
		// fields in column 1 with width 14. The header takes rows 0, 2 and 4, so the tabs start at
		// row 6.
		int j = 0;
		
		setComponentSpacing( 2 );
		c = createViewComponent( TOOLBAR, "Button_Toolbar", 0, j, 15, 1, "Files,Properties" );
		c.setBackgroundColor( shaded2 );
		j += 2;
			
		// The checks run in order, homes then root then home, and the first match picks the
		// 48-pixel icon, so a folder that is both a root and a home shows the root icon.
		c = createViewComponent( LABEL, "Image_Folder", 0, j, 1, 1, "Files,Properties" );
		if ( folder.isHomes() ) {
			((LabelComponent) c).setImage( "homes_i1_48.gif" );
		}
		else if ( folder.isRoot() ) {
			((LabelComponent) c).setImage( "root_i1_48.gif" );
		}
		else if ( folder.isHome() ) {
			((LabelComponent) c).setImage( "home_i1_48.gif" );
		}
		else {
			((LabelComponent) c).setImage( "folder_i1_48.gif" );
		}

		Quota quota = folder.getQuota();
		
		// The description comes from the view document and goes through escapeHtml(), which turns
		// null into an empty string. The quota's file count and its space rounded to one place
		// follow in a small font.
		c = createViewComponent( LABEL, "Caption_Description", 1, j, 14, 1, "Files,Properties" );
		((LabelComponent) c).setCaption(
			escapeHtml( getDocument() != null ? getDocument().stringValue( "Description" ) : null ) + "<BR><font size=\"1\">" +
			quota.getFiles() + " " + application.getCaption( "Flyer", "Files" ) + ": " +
			Value.round( quota.getSpace(), 1 ) + " " + application.getCaption( "Flyer", "MB" ) +
			"</font>"
		);
		((LabelComponent) c).setFontSize( 3 );
		j += 2;
			
		// Each component's trailing string names the tabs it is tagged with, and these match the
		// names given here.
		c = createViewComponent( TABS, "Tabs", 0, j, 15, 1, "Files, Properties, Internal" );
		c.setBackgroundColor( shaded1 );
		j += 2;

		// FILES 

		int startRow = j;

		// The SubFolders field spans 2 rows, so FolderUp shares its second row. The horizontal
		// rule follows, and j advances by 3 in total.
		if ( ! fileListOnly && folderNavigation && ! folder.isRoot() ) {

			c = createViewComponent( LABEL, "Caption_Folders", 0, j, 1, 1, "Files" );
			((LabelComponent) c).setCaption( "Folders" );
			((LocalizeableComponent) c).setAutoTranslate( true );

			c = createViewComponent( FIELD, "SubFolders", 1, j, 14, 2, "Files" );
			j ++;

			// Folder Up

			c = createViewComponent( BUTTON, "FolderUp", 0, j, 1, 1, "Files" );
			((LabelComponent) c).setImage( "folder_up_i1_16.gif" );
			((LabelComponent) c).setToolTip( application.tooltip( "Folder up" ) );
			((ButtonComponent) c).setOnAction( "actionEvent:FolderUp" );
			j ++;

			// Bar

			c = createViewComponent( LABEL, "Caption_HR1", 0, j, 15, 1, "Files" );
			((LabelComponent) c).setCaption( "<hr noshade=\"noshade\" size=\"1\" >" );
			j ++;

		}

		// Files list

		c = createViewComponent( LABEL, "Caption_Files", 0, j, 1, 1 );
		((LabelComponent) c).setCaption( "Files" );
		((LocalizeableComponent) c).setAutoTranslate( true );
		
		// The FilesView is built only once per folder, so the editable flag it receives is fixed
		// until setFolder() drops the cached view.
		if ( filesView == null ) {
			FileSystem fileSystem = folder.getFileSystem( true );
			filesView = new FilesView( application, this, folder, fileSystem, editable );
			filesView.setTransient( true );
		}
		else {
			filesView.update();
		}

		// The sub-view spans 3 rows. The j += 4 below leaves one spacer row before the upload row.
		c = createViewComponent( SUB_VIEW, "SubView_Files", 1, j, 14, 3, "Files" );
		((ParentComponent) c).setSubView( filesView );

		j += 4;
		
		// Shown only when the user has more than read access on the folder document or holds the
		// FlyerAdmin credential.
		if ( editable ) {
			c = createViewComponent( BUTTON, "Upload", 0, j, 1, 1, "Files" );
			((LabelComponent) c).setImage( "upload_i1_16.gif" );
			((LabelComponent) c).setToolTip( application.tooltip( "Upload" ) );
			((ButtonComponent) c).setOnAction( "actionEvent:Upload" );
		}
		
		// Advances even when no upload button was placed, so the rows after it keep the same
		// positions.
		j ++;

		// Related files

		if ( ! fileListOnly ) {

			createRelatedFilesList( new Geometry( 14, 1, 1, j ) );

			j ++;

		}
		
		// PROPERTIES

		j = startRow;

		c = createViewComponent( LABEL, "Caption_SyncDescription", 0, j, 1, 1, "Properties" );
		((LabelComponent) c).setCaption( "SyncDescription" );
		((LocalizeableComponent) c).setAutoTranslate( true );
		
		// Even rows are shaded on both the caption and the field. With startRow 6, SyncDescription
		// on row 6 is shaded, Description on row 7 is not, Document on row 8 is shaded, and so on.
		if ( j % 2 == 0 ) {
			c.setBackgroundColor( shaded1 );
		}

		c = createViewComponent( FIELD, "SyncDescription", 1, j, 14, 1, "Properties" );

		if ( j % 2 == 0 ) {
			c.setBackgroundColor( shaded1 );
		}

		j ++;

		c = createViewComponent( LABEL, "Caption_Description1", 0, j, 1, 1, "Properties" );
		((LabelComponent) c).setCaption( "Description" );
		((LocalizeableComponent) c).setAutoTranslate( true );
		
		if ( j % 2 == 0 ) {
			c.setBackgroundColor( shaded1 );
		}

		c = createViewComponent( FIELD, "Description", 1, j, 14, 1, "Properties" );
		((FieldComponent) c).setTextColumns( 80 );

		if ( j % 2 == 0 ) {
			c.setBackgroundColor( shaded1 );
		}

		j ++;

		c = createViewComponent( LABEL, "Caption_Document", 0, j, 1, 1, "Properties" );
		((LabelComponent) c).setCaption( "Document" );
		((LocalizeableComponent) c).setAutoTranslate( true );
		
		if ( j % 2 == 0 ) {
			c.setBackgroundColor( shaded1 );
		}

		c = createViewComponent( FIELD, "Document", 1, j, 14, 1, "Properties" );

		if ( j % 2 == 0 ) {
			c.setBackgroundColor( shaded1 );
		}

		j ++;

		c = createViewComponent( LABEL, "Caption_Keywords", 0, j, 1, 1, "Properties" );
		((LabelComponent) c).setCaption( "Keywords" );
		((LocalizeableComponent) c).setAutoTranslate( true );
		
		if ( j % 2 == 0 ) {
			c.setBackgroundColor( shaded1 );
		}

		c = createViewComponent( FIELD, "Keywords", 1, j, 14, 1, "Properties" );
		
		if ( j % 2 == 0 ) {
			c.setBackgroundColor( shaded1 );
		}

		((FieldComponent) c).setTextColumns( 80 );
		((FieldComponent) c).setTextRows( 2 );
		j ++;

		c = createViewComponent( LABEL, "Caption_Text1", 0, j, 1, 1, "Properties" );
		((LabelComponent) c).setCaption( "Text1" );
		((LocalizeableComponent) c).setAutoTranslate( true );
		
		if ( j % 2 == 0 ) {
			c.setBackgroundColor( shaded1 );
		}

		c = createViewComponent( FIELD, "Text1", 1, j, 14, 1, "Properties" );

		if ( j % 2 == 0 ) {
			c.setBackgroundColor( shaded1 );
		}

		((FieldComponent) c).setTextColumns( 80 );
		((FieldComponent) c).setTextRows( 3 );
		j ++;

		c = createViewComponent( LABEL, "Caption_Text2", 0, j, 1, 1, "Properties" );
		((LabelComponent) c).setCaption( "Text2" );
		((LocalizeableComponent) c).setAutoTranslate( true );
		
		if ( j % 2 == 0 ) {
			c.setBackgroundColor( shaded1 );
		}

		c = createViewComponent( FIELD, "Text2", 1, j, 14, 1, "Properties" );

		if ( j % 2 == 0 ) {
			c.setBackgroundColor( shaded1 );
		}

		((FieldComponent) c).setTextColumns( 80 );
		((FieldComponent) c).setTextRows( 3 );
		j ++;

		c = createViewComponent( LABEL, "Caption_Text3", 0, j, 1, 1, "Properties" );
		((LabelComponent) c).setCaption( "Text3" );
		((LocalizeableComponent) c).setAutoTranslate( true );
		
		if ( j % 2 == 0 ) {
			c.setBackgroundColor( shaded1 );
		}

		c = createViewComponent( FIELD, "Text3", 1, j, 14, 1, "Properties" );

		if ( j % 2 == 0 ) {
			c.setBackgroundColor( shaded1 );
		}

		((FieldComponent) c).setTextColumns( 80 );
		((FieldComponent) c).setTextRows( 3 );
		j ++;

		c = createViewComponent( LABEL, "Caption_SeeAlso", 0, j, 1, 1, "Properties" );
		((LabelComponent) c).setCaption( "SeeAlso" );
		((LocalizeableComponent) c).setAutoTranslate( true );
		
		if ( j % 2 == 0 ) {
			c.setBackgroundColor( shaded1 );
		}

		c = createViewComponent( FIELD, "SeeAlso", 1, j, 14, 1, "Properties" );

		if ( j % 2 == 0 ) {
			c.setBackgroundColor( shaded1 );
		}

		j ++;

		c = createViewComponent( LABEL, "Caption_MaxSpace", 0, j, 1, 1, "Properties" );
		((LabelComponent) c).setCaption( "MaxSpace" );
		((LocalizeableComponent) c).setAutoTranslate( true );
		
		if ( j % 2 == 0 ) {
			c.setBackgroundColor( shaded1 );
		}

		c = createViewComponent( FIELD, "MaxSpace", 1, j, 14, 1, "Properties" );

		if ( j % 2 == 0 ) {
			c.setBackgroundColor( shaded1 );
		}

		j ++;

		c = createViewComponent( LABEL, "Caption_MaxFiles", 0, j, 1, 1, "Properties" );
		((LabelComponent) c).setCaption( "MaxFiles" );
		((LocalizeableComponent) c).setAutoTranslate( true );
		
		if ( j % 2 == 0 ) {
			c.setBackgroundColor( shaded1 );
		}

		c = createViewComponent( FIELD, "MaxFiles", 1, j, 14, 1, "Properties" );

		if ( j % 2 == 0 ) {
			c.setBackgroundColor( shaded1 );
		}

	}

	
	/**
	 * Lists files from the folders of documents related to the folder's host document, grouped
	 * under one header per relation type. It returns without adding a table when there is no host
	 * or no related document. Each link whose folder has files adds a button that opens that
	 * folder, then one download link per file. Access errors add an "Access denied" row; other
	 * failures are passed to BSM.fatal and the link is skipped. When no file was listed at all, a
	 * "none available" row closes the table.
	 */
	private void createRelatedFilesList( Geometry g ) {
		
		Document h = folder.getHost();
		
		if ( h == null ) {
			return;
		}

		RelationManager rm = RelationManager.getInstance(); 
		// Related documents are keyed by relation type; the instance rm is used later only to look
		// up each type's title.
		Map<String, Collection<DocumentLink>> m = RelationManager.getRelatedDocuments( h );
		
		if ( m.isEmpty() ) {
			return;
		}
		
		VisualConfig vc = VisualConfig.getInstance( application );
		String panel = "RelatedFiles";
		// The table is added before the loop, so once relations exist it is shown even when none
		// of them yields files.
		TableComponent tc = addTable( panel, g, (String) null, "Files" );
		tc.setComponentSpacing( 2 );

		g = new Geometry();
		// The header spans 4 columns, matching the width of the folder rows and file rows below
		// it.
		LabelComponent lc = addLabel( g.scale( 4, 1 ), Phrase.related( Loc.name( 2, "Document" ) ), panel );
		lc.setBackgroundColor( vc.getListHeaderColor() );
		
		g = g.newLine();
		
		int files = 0;
		
		for ( String relType : m.keySet() ) {
			
			Collection<DocumentLink> links = m.get( relType );
			
			// The relation-type header is written lazily, only for the first linked folder of this
			// type that has files, so types without files get no header.
			boolean typeSet = false;
	
			for ( DocumentLink dl : links ) {
				
				try {

					Document d = application.getDocument( dl );
		
					try {
					
						Folder f = folder.getFlyer().getFolder( d, false, true );
						
						// A null folder or an empty file system adds nothing for this link.
						if ( f != null ) {
							
							FileSystem fs = f.getFileSystem( false );

							if ( fs != null && fs.size() > 0 ) {

								if ( ! typeSet ) {
									
									typeSet = true;
									
									Relation r = rm.get( relType );
									lc = addLabel( g.scale( 4, 1 ), r.getTitle(), panel );
									lc.setBackgroundColor( vc.getShaded1Color() );
									
									g = g.newLine();
									
								}		
								
								// Holds the related folder as param; callback() casts it back to
								// Folder, shows a view for it through FolderViewCreator, and shows
								// any exception instead.
								MicroCallback mc = new MicroCallback( this, f ) {
									@Override
									public void callback() {
										try {
											FolderView.this.application.show( FolderViewCreator.create( FolderView.this.application, (Folder) param ) );
										} catch ( Exception e ) {
											FolderView.this.application.show( e );
										}
									} // callback
								};
								
								// A folder row is a spacer, an icon and a button spanning 2
								// columns, which gives 4 columns in all.
								addLabel( g, " &nbsp; ", panel );
								g = g.next();
								
								addLabel( g, (String) null, ImageUtils.imageFromIcon( "fff_folder_page" ), panel );
								g = g.next();
								LocalizeableObject caption = Phrase.of( Loc.name( "Folder" ), d.getDisplayName( true ) );
								ButtonComponent bc = addButton( g.scale( 2, 1 ), caption, null, null, mc.format(), panel );
								bc.setShowButtonAsText( true );
								g = g.newLine();
								
								for ( FileHistory fh : fs ) {

									File file = fh.getRelativeFile().getRelativeFile();
									String rawFileName = folder.createDownloadFilename( file );
									String fileName = HtmlUtils.fixSpecialCharsInUrl( rawFileName );
									// The raw file name is registered, and the returned id goes
									// into the startFile URL together with the URL-fixed name. The
									// raw name is the one that is displayed.
									long id = fh.getCurrent().registerFile( application, rawFileName );
									
									// Any exception in this file loop, including from this cast,
									// is caught by the generic handler below, so rows already
									// added for this folder stay in place.
									String url = ((ServletApplication) application).rewrite( "startFile?f=$APPREG_" + id + "_" + fileName );
									String a = "<a href=\"" + escapeHtml( url ) + "\" target=\"flyer\">" + escapeHtml( rawFileName ) + "</a>";
									
									addLabel( g.scale( 2, 1 ), " &nbsp; ", panel );
									g = g.next();
									addLabel( g, (String) null, ImageUtils.imageFromIcon( "fff_page_white_put" ), panel );
									g = g.next();
									addLabel( g, a, panel );
									g = g.newLine();
									
									files ++;
									
								}
								
							}
							
						} // end: if
					
					} 
					catch ( AccessException e ) {
						
						// Reached when the related folder cannot be read; adds a full-width
						// message row and moves to the next link.
						g = g.newLine();
						addLabel( g.scale( 4, 1 ), Loc.local( "Access", "Access denied" ), panel );
						g = g.newLine();

						continue;
						
					}
					catch ( Exception e ) {
						
						BSM.fatal( e, "Cannot load flyer folder for " + d );
						continue;
						
					}
		
				
				} catch ( DataNotFoundException e ) {
					
					BSM.fatal( e, "Cannot load related document for " + h );
					continue;
					
				} 
				catch ( AccessException e ) {
					
					// Reached when the linked document itself is denied, as opposed to the folder
					// handler above.
					g = g.newLine();
					addLabel( g.scale( 4, 1 ), Loc.local( "Access", "Access denied" ), panel );
					g = g.newLine();
					
					continue;
					
				}
				
			} // FOR
			
		} // FOR
		
		if ( files == 0 ) {
			
			g = g.newLine();
			addLabel( g.scale( 4, 1 ), Phrase.noneAvailable( Loc.name( 2, "File" ) ), panel );
			g = g.newLine();
			
		}
		
		
	}

	
	/**
	 * Returns "" for null and replaces the five characters &, <, >, " and ' with entities. For
	 * example, a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;.
	 */
	private static String escapeHtml( String s ) {
		
		if ( s == null ) {
			return "";
		}
		
		StringBuilder b = new StringBuilder( s.length() );
		for ( int i = 0; i < s.length(); i ++ ) {
			char ch = s.charAt( i );
			switch ( ch ) {
				case '&': b.append( "&amp;" ); break;
				case '<': b.append( "&lt;" ); break;
				case '>': b.append( "&gt;" ); break;
				case '"': b.append( "&quot;" ); break;
				case '\'': b.append( "&#39;" ); break;
				default: b.append( ch );
			}
		}
		return b.toString();
		
	}

	
	/**
	 * Requires filesView to be non-null, which means update() must have run since the last
	 * setFolder(). The order is: sub-view, rebuild, listener, then redisplay. A failed rebuild is
	 * only logged, so the listener and redisplay still run.
	 */
	public void filesChanged() {
		
		filesView.filesChanged();
		
		try {
			update();
		} catch ( Exception e ) {
			application.log( e );
		}
		
		if ( getFlyerListener() != null ) {
			getFlyerListener().filesChanged();
		}
		
		redisplay();
		
	}

	
	public Folder getFolder() {
		return folder;
	}
	

	/**
	 * Switches the view document and drops the cached FilesView. The caller must call update()
	 * afterwards so that a FilesView for the new folder is built.
	 */
	public void setFolder( Folder folder ) {
		this.folder = folder;
		setDocument( folder.getDocument() );
		filesView = null;
	}
	
	
	public FilesView getFilesView() {
		return filesView;
	}
	
} // FolderView
