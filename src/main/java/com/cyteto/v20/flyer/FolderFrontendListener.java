/*
 * Handles the actions triggered from a folder view: opening and downloading files, moving up a
 * folder, quick search, and locking, unlocking and deleting the selected files. Each public
 * handler takes the triggering event and the view, and works on the view's document, which is the
 * folder. For file actions, the selected rows of that folder's "Files" collection are matched by
 * file name to FileHistory entries. Lock, unlock and delete each run through FlyerUtils for every
 * matched entry, gather LockException messages in a MemoryLog, refresh through filesChanged and
 * then show any errors. Edit and delete open a dialog that posts back a ReallyEdit or ReallyDelete
 * action. The confirming handler reads the selection again, so the row selection left in the
 * "Files" list is the state shared between the two steps.
 */
package com.cyteto.v20.flyer;

import com.cyteto.v20.J;
import com.cyteto.v20.access.acl.Credential;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.flyer2.BackendProblem;
import com.cyteto.v20.flyer2.FileHistory;
import com.cyteto.v20.flyer2.FileRevision;
import com.cyteto.v20.flyer2.FileSystem;
import com.cyteto.v20.flyer2.LockException;
import com.cyteto.v20.flyer2.QuotaException;
import com.cyteto.v20.flyer2.base.FlyerUtils;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.cgi.list.CurrentlyOpenedEntry;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.gui.gui5.views.NewDocumentLink;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableChain;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.util.ActionListenerHelper;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds no state of its own apart from the serial id. Every handler gets its data from the View
 * passed in, so one instance can serve any number of views.
 */
public class FolderFrontendListener
	extends
		ActionListenerHelper {
	
	private static final long serialVersionUID = 1L;
	



	
	/**
	 * Upload file(s) to current folder
	 */
	public void upload( ActionEvent event, View v )
	throws Exception {
		
		Application app = v.getApplication();
		app.show( new UploadView( v ) );
		
	}




	/**
	 * Move up one folder
	 * 
	 */
	public void folderUp( ActionEvent event, View v )
	throws Exception {
		
		Application app = v.getApplication();
		

		// Wraps the view's folder document so that its parent can be resolved, and the parent's
		// document then replaces the current one in the application.
		Folder folder = new Folder( v.getDocument() );

		
		app.show( folder.getParent().getDocument() );
		
	}
	
	


	
	/**
	 * Open file for download
	 * 
	 */
	public void openFile( ActionEvent event, View v )
	throws Exception {
		
		Application app = v.getApplication();
		
		// The file comes from the entry the user last opened in a list, not from the view's own
		// selection. checkDocument turns that link into the file's document, which carries the
		// "File" name and the download "URL".
		Value currentlyOpened = CurrentlyOpenedEntry.getValue( app );
		Document fileDoc
			= currentlyOpened.documentLinkValue().checkDocument();
		
		String file = fileDoc.stringValue( "File" );
		String url = fileDoc.stringValue( "URL" );
		
		// A Gui5 client gets the entry as a "name|url" string added to the reply's hrefs. Other
		// clients get an HTML link message in which the URL, placed in an attribute, and the name,
		// placed in text, are both escaped because they come from document data.
		if ( app instanceof Gui5Application ) {
			
			Reply reply = ( (Gui5Application) app ).getCurrentTransaction();
			reply.getHrefs().add( file + "|" + url );
			
		} else {
			
			app.showMessage( "<a href=\"" + escapeHtml( url )
					+ "\" target=\"bsm_download\" >" + escapeHtml( file ) + "</a>" );
			
		}
		
		
	}
	
	


	
	/**
	 * Open related FlyerOne file for download
	 * 
	 */
	public void openRelatedFile( ActionEvent event, View v )
	throws Exception {
		
		// Works exactly like openFile: the document is resolved from the currently opened entry,
		// and its "File" and "URL" are delivered in the same two ways.
		Application app = v.getApplication();
		
		Value currentlyOpened = CurrentlyOpenedEntry.getValue( app );
		Document fileDoc
			= currentlyOpened.documentLinkValue().checkDocument();
		
		String file = fileDoc.stringValue( "File" );
		String url = fileDoc.stringValue( "URL" );
		
		if ( app instanceof Gui5Application ) {
			
			Reply reply = ( (Gui5Application) app ).getCurrentTransaction();
			reply.getHrefs().add( file + "|" + url );
			
		} else {
			
			app.showMessage( "<a href=\"" + escapeHtml( url )
					+ "\" target=\"bsm_download\" >" + escapeHtml( file ) + "</a>" );
			
		}
		
		
	}
	
	

	


	/**
	 * Open folder from related FlyerOne files
	 * 
	 */
	public void openFolder( ActionEvent event, View v, String id )
	throws Exception {
		
		Application app = v.getApplication();
		
		ValueList relatedFiles
			= v.getDocument().collectionValue( "RelatedFiles" );
		// With an id, the selection is reset to that single row. With a null id, the existing
		// selection of related files is kept.
		select( relatedFiles, id );
		int selected = relatedFiles.getSelectedCount();

		if ( selected > 0 ) {

			// Only the first selected related file is used. Its document must hold a
			// "FolderDocument" link, and that folder is then shown.
			DocumentLink folderLink
				= relatedFiles.getSelected().get( 0 ).documentLinkValue()
					.checkDocument().documentLinkValue( "FolderDocument" );
			
			app.show( folderLink );
			
		}

	}
	
	
	

	/**
	 * Quick search
	 * 
	 */
	public void quickSearch( ActionEvent event, View v )
	throws Exception {
		
		Application app = v.getApplication();
		

		Folder folder = new Folder( v.getDocument() );
		
		String freetext = v.getQuickSearch();
		// The text is lowercased once so that file names can be compared by case-insensitive
		// substring. For example, "Report" becomes "report", which matches "Q3_report.pdf".
		String freetextLower = freetext.toLowerCase();
		Query query = new Query();
		query.setType( "Folder" );
		Flyer flyer = (Flyer) app.getModule( "Flyer" );
		
		// Queries every "Folder" document in the current folder's datastore, so the search is not
		// limited to the current folder or the folders below it.
		CollectionDocument folders
			= folder.getDocument().getDatastore().query( query );
		
		
		CollectionDocument result = new CollectionDocument( app, false );
		
		for ( int i = 0; i < folders.getDocumentCount(); i++ ) {
			
			Folder f = new Folder( folders.getDocument( i ), flyer.getFlyerOne() );
			
			// A match on the folder document's own text adds the folder straight away. Only when
			// it fails are the file names scanned, and the break stops at the first file that
			// hits. DISCARD_DUPLICATE keeps any folder from appearing twice in the result.
			if ( f.getDocument().containsFreetext( freetext, false ) ) {
				
				result.addDocument( f.getDocument(), ValueList.DISCARD_DUPLICATE );
				
			} else {
				
				File[] files = f.getFiles();
				for ( int fileCount = 0; fileCount < files.length;
					fileCount++ ) {
					
					if (
							files[ fileCount ].getName().toLowerCase()
								.indexOf( freetextLower ) != -1 ) {
						
						result.addDocument( f.getDocument(),
								ValueList.DISCARD_DUPLICATE );
						
						break;
						
					}
					
				}
				
			}
			
		}
		
		
		app.show( result );


	}
	

	
	/**
	 * Do update after locking etc.
	 * 
	 */
	public void filesChanged( ActionEvent event, View v )
	throws Exception {
		
		Application app = v.getApplication();
		
		
		
		
		
		// Gui5 and classic views are refreshed along different paths.
		if ( app.gui5() ) {
			
			// If the folder carries a "Document" link, the view open on that document is
			// redisplayed. Otherwise the parent folder's "Document" link is followed and the
			// folder info on that view is refreshed. getView can return null, so every step is
			// null-checked.
			DocumentLink contextLink = v.getDocument().documentLinkValue(
					"Document" );
			
			if ( contextLink != null ) {
				
				Gui5EnabledView c
					= ( (Gui5Application) app ).getView(
							new Gui5Ref( contextLink ), false );
				
				if ( c != null ) {
					
					( (View) c ).redisplay();
					
				}
				
			} else {
				
				DocumentLink folderLink = v.getDocument().documentLinkValue(
						"Parent" );
				
				if ( folderLink != null ) {
					
					Document folderDoc = app.getDocument( folderLink );
					
					if ( folderDoc != null ) {
						
						contextLink = folderDoc.documentLinkValue(
								"Document" );
						
						if ( contextLink != null ) {
							
							Gui5EnabledView c
								= ( (Gui5Application) app ).getView(
										new Gui5Ref( contextLink ), false );
							
							if ( c != null ) {
								
								FieldFlyerUtils.setFlyerFolderInfo( (View) c );
								
							}
							
						}
						
					}
					
				}

				
				
			}
			
			// In the Gui5 path, the folder's file list is rebuilt after either branch.
			FlyerUtils.updateFilesListInFolder( v );
			
		} else {
			
			// In the classic path, the view must be a FolderView, or the cast throws.
			FolderView folderView = (FolderView) v;
			
			
			folderView.getFilesView().filesChanged();
			
			// Update errors are logged rather than thrown, so the listener is still notified and
			// the view still redisplays.
			try {
				
				folderView.update();
				
			} catch ( Exception e ) {

				app.log( e );
				
			}
			
			if ( folderView.getFlyerListener() != null ) {

				folderView.getFlyerListener().filesChanged();
				
			}
			
			
			folderView.redisplay();
			
		}
		
		
	}
	

	
	/**
	 * Update file list
	 * 
	 */
	public void beforeViewCreation( ActionEvent event, View v )
	throws QuotaException, BackendProblem {
		
		Application app = v.getApplication();
		
		// Only Gui5 rebuilds the file list before the view is created.
		if ( app.gui5() ) {

			FlyerUtils.updateFilesListInFolder( v );
			
		}
		
		
	}
	


	/**
	 * Edit selected files
	 * 
	 */
	public void editFile( ActionEvent event, View v )
	throws Exception {
		
		// A null id keeps whatever rows are already selected.
		this.editFile( event, v, null );
		
	}


	/**
	 * Edit selected files
	 * 
	 */
	public void editFile( ActionEvent event, View v, String id )
	throws Exception {
		
		
		ValueList files = v.getDocument().collectionValue( "Files" );

		select( files, id );
		
		if ( files.anySelected() ) {
			
			List< FileHistory > fileHistoryList = getFileHistory(
					v.getDocument() );

			// List of FileHistory items that have their lock set
			List< FileHistory > locksToCancelList = new ArrayList< FileHistory >();

			// Scans each history's revisions up to the current one. If the history holds a lock at
			// that point, the entry is queued for unlocking. A history with no current revision is
			// never queued.
			for ( FileHistory f : fileHistoryList ) {

				for ( FileRevision r : f ) {

					if ( r.isCurrent() ) {

						if ( f.getLock() != null ) {

							locksToCancelList.add( f );

						}

						break;

					}

				}

			}

			// Edit acts as a toggle. Files that are already locked are unlocked now, then removed
			// and deselected, so that the ReallyEdit pass, which reads the selection again, does
			// not lock them. The list is refreshed here only if nothing is left to lock. For
			// example, with 3 files selected and 1 of them locked: that one is unlocked and
			// deselected, and the dialog opens for the other 2.
			if ( locksToCancelList.size() > 0 ) {

				fileHistoryList.removeAll( locksToCancelList );
				
				deselect( files, locksToCancelList );
				
				
				this.unlock( locksToCancelList, v, event, v.getApplication(),
						fileHistoryList.isEmpty() );

			}
			
			
			if ( fileHistoryList.size() > 0 ) {
				
				LocalizedString s = new LocalizedString(
						"Flyer", "Please enter a reason for locking" );
						
				// The dialog posts "actionEvent:ReallyEdit" with an empty starting value, and the
				// text the user types becomes the lock comment.
				ViewDialog d = new ViewDialog( s.toString(
						v.getApplication() ), "actionEvent:ReallyEdit",
							new Value( "" ) );
				
				v.showDialog( d );
				
			}
			
		} else {
			
			v.showWarning( "Flyer", "No file selected" );
			
		}
		
		
	}
	
	
	/**
	 * Lock selected files with the reason entered in the dialog
	 */
	public void reallyEdit( ActionEvent event, View v )
	throws Exception {
		
		Application app = v.getApplication();
		
		Document folder = v.getDocument();

		// Rebuilds the file list from the current selection, which still reflects any deselection
		// done in editFile.
		List< FileHistory > fileHistories = getFileHistory( folder );
		
		if ( fileHistories.size() > 0 ) {
			
			Credential flyerAdmin = new Credential( "FlyerAdmin", new LocalizedString(
					"Flyer", "FlyerAdmin" ) );
			
			// The FlyerAdmin permission is checked once and passed to every lock call as the
			// override flag.
			boolean allowOverride = app.getAcl().enabled( flyerAdmin, false );
			
			Value dialogValue = v.getDialogValue();
			// A missing dialog value is treated as an empty comment.
			String comment = J.isNull( dialogValue ) ? "" : dialogValue.stringValue();
			
			MemoryLog log = new MemoryLog( app, new LocalizedString( "Flyer",
					"Errors while performing actions" ) );
			
			for ( FileHistory h : fileHistories ) {

				// A LockException on one file is logged, and the remaining files are still
				// processed. Any other exception aborts the loop.
				try {

					FlyerUtils.lock( h, app.getUser(),
							comment,
							app.now().getTime(), allowOverride );

				} catch ( LockException e ) {
					
					log.log( new LogMessage( LogLevel.ERROR,
							e.getMessageObject() ) );
					
				}
				
			}
			
			
			// The view is refreshed before any errors are shown.
			filesChanged( event, v );

			if ( log.size() > 0 ) {

				v.showLog( log, true, true );
				
			}
			
		}
		
	}
	

	




	/**
	 * Delete selected files
	 * @throws MalformedDocumentLinkException 
	 * 
	 */
	public void deleteFile( ActionEvent event, View v )
	throws MalformedDocumentLinkException {
		
		this.deleteFile( event, v, null );
		
	}
	


	/**
	 * Delete selected files
	 * @throws MalformedDocumentLinkException 
	 * 
	 */
	public void deleteFile( ActionEvent event, View v, String id )
	throws MalformedDocumentLinkException {
		
		Application app = v.getApplication();
		
		
		ValueList files = v.getDocument().collectionValue( "Files" );
		
		select( files, id );
		
		int count = files.getSelectedCount();
		
		if ( count > 0 ) {
			
			
			// $0 is the number of selected files. For 2 files the text reads "Really delete 2
			// file(s)?", followed by the capitalized warning about versions.
			LocalizeableChain s = new LocalizedString(
					"Flyer", "Really delete $0 file(s)?", count+"" );
			
			s = s.append( " (" )
				.append(
						Phrase.attention(
								Loc.capital( new LocalizedString( "Flyer",
								"all versions will be deleted" ) ) ) )
				
				.append( "!)" );
			
			
			ViewDialog d = new ViewDialog( ViewDialog.CONFIRM,
					s.toString( app ),
					"actionEvent:ReallyDelete", ViewDialog.yesNoOptions(),
					ViewDialog.yesNoCaptions( app ) );
			
			
			v.showDialog( d );
			
		} else {
			
			v.showWarning( "Flyer", "No file selected" );
			
		}
		
		
	}
	


	
	public void reallyDeleteYes( ActionEvent event, View v )
	throws Exception {
		
		Application app = v.getApplication();
		


		
		// Deletes whatever is selected when the confirmation arrives.
		List< FileHistory > fileHistories = getFileHistory( v.getDocument() );
		
		if ( fileHistories.size() > 0 ) {

			MemoryLog log = new MemoryLog( app, new LocalizedString( "Flyer",
					"Errors while performing actions" ) );
			
			for ( FileHistory h : fileHistories ) {

				try {
					
					// Only LockException is caught and logged; any other failure propagates.
					FlyerUtils.delete( h, app.getUser() );

				} catch ( LockException e ) {

					log.log( new LogMessage( LogLevel.ERROR,
							e.getMessageObject() ) );
					
				}
				
			}
			
			
			filesChanged( event, v );


			if ( log.size() > 0 ) {

				v.showLog( log, true, true );
				
			}
			
		}
		
		
	}
	





	/**
	 * Unlock selected files
	 */
	public void unlockFile( ActionEvent event, View v )
	throws Exception {
		
		this.unlockFile( event, v, null );
		
	}
	


	/**
	 * Unlock selected files
	 * 
	 */
	public void unlockFile( ActionEvent event, View v, String id )
	throws Exception {
		
		Application app = v.getApplication();
		
		
		Document folder = v.getDocument();

		ValueList files = folder.collectionValue( "Files" );
		// The selection is narrowed before getFileHistory runs, so an id limits the unlock to that
		// single row.
		select( files, id );

		List< FileHistory > fileHistories = getFileHistory( v.getDocument() );
		
		if ( fileHistories.size() > 0 ) {
			
			
			this.unlock( fileHistories, v, event, app, true );
			
		} else {
			
			v.showWarning( "Flyer", "No file selected" );
			
		}
		
		
	}
	
	
	/**
	 * Unlock files
	 */
	private void unlock( List< FileHistory > fileHistories, View v,
			ActionEvent event, Application app, boolean updateFilesList )
	throws Exception {
		
		Credential flyerAdmin = new Credential( "FlyerAdmin", new LocalizedString(
				"Flyer", "FlyerAdmin" ) );
		
		// The override flag is computed from the FlyerAdmin permission, the same way as when
		// locking.
		boolean allowOverride = app.getAcl().enabled( flyerAdmin, false );
		
		
		MemoryLog log = new MemoryLog( app, new LocalizedString( "Flyer",
				"Errors while performing actions" ) );
		
		for ( FileHistory h : fileHistories ) {

			try {

				FlyerUtils.unlock( h, app.getUser(), allowOverride );

			} catch ( LockException e ) {
				
				log.log( new LogMessage( LogLevel.ERROR,
						e.getMessageObject() ) );
				
			}
			
		}
		
		
		// editFile passes false when some files are still waiting to be locked, so the refresh
		// happens after ReallyEdit instead.
		if ( updateFilesList ) {
			
			filesChanged( event, v );
			
		}

		if ( log.size() > 0 ) {

			v.showLog( log, true, true );
			
		}
		
	}
	

	
	
	
	/**
	 * Select row referenced by id
	 * @throws MalformedDocumentLinkException 
	 * 
	 */
	private void select( ValueList list, String id )
	throws MalformedDocumentLinkException {
		
		if ( id != null ) {

			// Only the row index is taken from the parsed id, and a malformed id throws. All rows
			// are cleared first so that exactly one stays selected.
			NewDocumentLink ref = NewDocumentLink.parse( id );

			list.selectAll( false );
			list.select( ref.getIndex(), true );
			
		}
		
		
	}
	



	
	/**
	 * Get selected file(s) as FileHistory items
	 * 
	 */
	private List< FileHistory > getFileHistory( Document folderDoc )
	throws QuotaException, BackendProblem {
		
		ValueList files = folderDoc.collectionValue( "Files" );

		
		// An empty selection yields an empty result list.
		ValueList selected = files.getSelected();
		
		List< String > names = new ArrayList< String >();
		
		for ( Value file : selected ) {
			
			DocumentLink link = file.documentLinkValue();
			
			Document doc = link.checkDocument();
			
			names.add( doc.stringValue( "File" ) );
			
		}
		
		
		
		Folder folder = new Folder( folderDoc );
		
		FileSystem fs = folder.getFileSystem( false );
		
		List< FileHistory > result = new ArrayList< FileHistory >();
		
		// Histories are matched to the selected rows by bare file name. The result follows the
		// file system's iteration order, not the selection order.
		for ( FileHistory f : fs ) {
			
			if ( names.contains(
					f.getRelativeFile().getRelativeFile().getName() ) ) {
				
				result.add( f );
				
			}
			
		}
		
		
		return result;
		
		
	}
	
	
	/**
	 * Encode text for use in HTML content and attribute values
	 * 
	 */
	private static String escapeHtml( String s ) {
		
		// Null is passed through unchanged. Only &, <, >, " and ' are replaced; for example, a"b<c
		// becomes a&quot;b&lt;c.
		if ( s == null ) {
			return null;
		}
		
		StringBuilder sb = new StringBuilder( s.length() );
		
		for ( int i = 0; i < s.length(); i++ ) {
			
			char c = s.charAt( i );
			
			switch ( c ) {
				case '&': sb.append( "&amp;" ); break;
				case '<': sb.append( "&lt;" ); break;
				case '>': sb.append( "&gt;" ); break;
				case '"': sb.append( "&quot;" ); break;
				case '\'': sb.append( "&#39;" ); break;
				default: sb.append( c );
			}
			
		}
		
		return sb.toString();
		
	}
	
	
	/**
	 * Deselect all files in the specified list
	 * 
	 */
	private void deselect( ValueList files, List< FileHistory > history ) {
		
		// Does nothing when no row is selected. Rows whose "File" value matches a history's file
		// name are deselected but stay in the list.
		if ( files.anySelected() ) {

			List< String > names = new ArrayList< String >();
			
			for ( FileHistory f : history ) {
				
				names.add( f.getRelativeFile().getRelativeFile().getName() );
				
			}
			
			
			
			int count = files.size();
			
			for ( int i = 0; i < count; i++ ) {
				
				Value vv = files.get( i );
				
				DocumentLink link = vv.documentLinkValue();
				
				Document doc = link.checkDocument();
					
				String fileName = doc.stringValue( "File" );
				if ( names.contains( fileName ) ) {
					
					files.select( i, false );
					
				}

				
			}
			
		}

	}
	
	
	
}
