/*
 * Renders the file histories of one folder's file system as a table, with one row per file's
 * current revision and the chosen file's older revisions expanded beneath it. refreshFiles reloads
 * the list from the file system, registers each shown revision with the application to get a
 * download id, and resets the FileSelect_i checkbox values in the view document. update then
 * rebuilds every component from that state. The files list, the fileIds array and the FileSelect_i
 * names share the same index i, and the row handlers parse that index back from their prefix
 * argument. Edit and delete first capture the chosen files and open a dialog, whose follow-up
 * handlers lock or delete them, log LockException failures, and reload and redraw the view; unlock
 * acts at once.
 */
package com.cyteto.v20.flyer;

import com.cyteto.v20.access.acl.Credential;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.flyer2.BackendProblem;
import com.cyteto.v20.flyer2.FileHistory;
import com.cyteto.v20.flyer2.FileRevision;
import com.cyteto.v20.flyer2.FileSystem;
import com.cyteto.v20.flyer2.Lock;
import com.cyteto.v20.flyer2.LockException;
import com.cyteto.v20.flyer2.base.FlyerUtils;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.TableComponent;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.log.base.SimpleLogMessage;
import com.cyteto.v20.log.base.SimpleMemoryLog;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.NumberUtils;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** Displays a list of files of a folder in a folder view.
 */
public class FilesView extends View implements Definitions
{

    /**
     * Folder whose files are listed; it also supplies download file names, quota recalculation and
     * the Flyer utilities used to resolve user names.
     */
    private Folder folder;
    /**
     * File histories in display order; position i matches fileIds[i] and the FileSelect_i checkbox
     * value, and only refreshFiles rebuilds it.
     */
    private List< FileHistory > files = new ArrayList<>();
    /**
     * Download ids returned by registerFiles, one per entry of files; an entry stays 0 when that
     * file has no current revision, and the array is null until the first registration.
     */
    private long[] fileIds;
    /**
     * When true, the selection toolbar, the checkbox column and the per-row action buttons are
     * drawn; when false those cells are left out entirely rather than blanked.
     */
    private boolean showButtons;
    /**
     * Source of the file histories; null yields an empty list.
     */
    private FileSystem fileSystem;
    /**
     * Histories captured by delete(List) when the confirm dialog opens, so reallyDeleteYes acts on
     * these objects rather than on row indices.
     */
    private List< FileHistory > deletables = new ArrayList<>();
    /**
     * Installed as this view's action listener in the constructor.
     */
    private ActionListenerHelper actionListenerHelper
            = new ActionListenerHelper( this );
    /**
     * Histories captured by edit(List) for reallyEdit, which locks them with the reason typed into
     * the dialog.
     */
    private List< FileHistory > editables = new ArrayList<>();
    /**
     * True when the user passes the FlyerAdmin ACL check; passed on to every lock and unlock call.
     */
    private boolean overrideLocks = false;
    /** Index of a selected file showing a history. */
    private int historyIndex = -1;
    /** File ID's for history files, 
     *  "defines" the selected revision for download. */
    private List<Long> historyFileIds = new ArrayList<>();
    /** History revisions of the historyIndex'th file. */
    private List<FileRevision> historyFiles = new ArrayList<>();
    
    /**
     * Enclosing folder view that is updated after deletions; may be null.
     */
    private FolderView parent;


    /**
     * Order matters: the document is obtained before refreshFiles, which removes and adds
     * FileSelect_i values in it, and update needs the refreshed list to draw its rows.
     */
    public FilesView( Application application,
                      FolderView parent,
                      Folder folder,
                      FileSystem fileSystem,
                      boolean showButtons )
    {
        super( application );
        this.showButtons = showButtons;
        this.fileSystem = fileSystem;
        this.folder = folder;
        this.parent = parent;
        setActionListener( actionListenerHelper );
        Credential flyerAdmin = new Credential( 
                "FlyerAdmin", 
                new LocalizedString( "Flyer", "FlyerAdmin" ) );
        overrideLocks = application.getAcl().enabled( flyerAdmin, false );
        getDocument( true );
        refreshFiles();
        update();
    }


    /**
     * Clears all components and rebuilds the optional toolbar and the file table from files,
     * fileIds, historyIndex and historyFiles; callers follow it with redisplay. With showButtons
     * the table has 12 columns (#, checkbox, lock, file name, version, three actions, size,
     * timestamp, employee, comment), without it 8, and the header spans built here must match the
     * cells createLine adds.
     */
    public void update()
    {
        clear();
        ViewComponent c = null;
        Geometry g = new Geometry();
        VisualConfig visualConfig = application.getComponentOfType( VisualConfig.class );

        // The toolbar holds an invert-selection button, a 20-wide spacer, a label, then text
        // buttons that act on all checked rows.
        if ( showButtons )
        {

            String table = "MasterButtonTable";
            c = addTable( table, g );
            TableComponent t = (TableComponent) c;
            t.setComponentSpacing( 4 );
            g = g.newLine();

            Geometry gb = new Geometry();

            c = addButton( gb, 
                           null, 
                           "invert_b1_lightgray_16.gif", 
                           application.getCaption( "Tooltip",
                                                   "ToggleSelect" ),
                           "actionEvent:InvertFiles", table );
            gb = gb.next();
            
            addSpace( gb, table ).setWidth( "20" );
            gb = gb.next();

            addLabel( gb, 
                         application.getCaption( "Flyer", 
                                                 "Selected files" ) + ": ", 
                         table );
            gb = gb.next();

            c = addButton( gb, 
                           application.getCaption( "Tooltip",
                                                   "Edit" ), 
                           null, 
                           null, 
                           "actionEvent:EditSelected", table );
            ButtonComponent b = (ButtonComponent) c;
            b.setShowButtonAsText( true );
            gb = gb.next();

            c = addButton( gb, 
                           application.getCaption( "Tooltip",
                                                   "Unlock" ), 
                           null, 
                           null, 
                           "actionEvent:UnlockSelected", table );
            b = (ButtonComponent) c;
            b.setShowButtonAsText( true );
            gb = gb.next();

            c = addButton( gb, 
                           application.getCaption( "Tooltip",
                                                   "Delete" ), 
                           null, 
                           null, 
                           "actionEvent:DeleteSelected", table );
            b = (ButtonComponent) c;
            b.setShowButtonAsText( true );
            gb = gb.next();

        }

        String table = "FileListTable";
        c = addTable( table, g );
        TableComponent t = (TableComponent) c;
        t.setComponentSpacing( 4 );

        g = g.newLine();

        Geometry gf = new Geometry();

        c = addLabel( gf, "#", table );
        c.setBackgroundColor( visualConfig.getListHeaderColor() );
        
        gf = gf.next();
        
        if ( showButtons )
        {
            // Two header cells sit above the checkbox and lock columns, so the geometry is
            // advanced twice to match.
            c = addSpace( gf.scale( 2, 1 ), table );
            c.setBackgroundColor( visualConfig.getListHeaderColor() );
            
            gf = gf.next();
            gf = gf.next();
        }
        else 
        {
            // Without buttons only the lock column needs a header cell.
            c = addSpace( gf, table );
            c.setBackgroundColor( visualConfig.getListHeaderColor() );
            gf = gf.next();
        }
        // The File header spans two columns: the download link and the version cell.
        c = addLabel( new Geometry( 2, 1, gf.getX(), gf.getY() ), 
                      application.getCaption( "Flyer", 
                                           "File" ), 
                      table );
        c.setBackgroundColor( visualConfig.getListHeaderColor() );
        gf = gf.next();
        gf = gf.next();

        if ( showButtons )
        {
            // The Actions header spans the three per-row buttons: edit or unlock, history and
            // delete.
            c = addLabel( new Geometry( 3, 1, gf.getX(), gf.getY() ), 
                         application.getCaption( "Application", 
                                                 "Actions" ), 
                         table );
            c.setBackgroundColor( visualConfig.getListHeaderColor() );
            gf = gf.next();
            gf = gf.next();
            gf = gf.next();
        }

        c = addLabel( gf,
                      application.getCaption( "Flyer", 
                                              "File size" ),
                      table );
        c.setBackgroundColor( visualConfig.getListHeaderColor() );
        gf = gf.next();

        c = addLabel( gf,
                      application.getCaption( "Document", "Timestamp" ),
                      table );
        c.setBackgroundColor( visualConfig.getListHeaderColor() );
        gf = gf.next();

        c = addLabel( gf,
                      application.getCaption( "Document", "Employee" ),
                      table );
        c.setBackgroundColor( visualConfig.getListHeaderColor() );
        gf = gf.next();

        c = addLabel( gf,
                      application.getCaption( "Document", "Comment" ),
                      table );
        c.setBackgroundColor( visualConfig.getListHeaderColor() );
        gf = gf.next();

        gf = gf.newLine();
        
        WebBasedApplication userApp = (WebBasedApplication) application; 
                
        FlyerUtils flyerUtils = folder.getFlyer().getUtils();

        // Files without a current revision are skipped, but i still counts them, so row numbers
        // and FileSelect_i names stay aligned with files and fileIds; if entry 1 is skipped, the
        // rows show 1 and 3.
        for ( int i=0; i < files.size(); i++ )
        {   
            FileHistory fileHistory = files.get( i );
            FileRevision current = fileHistory.getCurrent();
            if ( current == null )
            {
                continue;
            }
            // the current revision is displayed in the table.
            createLine( gf, fileHistory, current, table, userApp, flyerUtils, i, visualConfig, fileIds[ i ] );
            gf = gf.newLine();
            // Only the expanded file shows its older revisions. registerFiles filled historyFiles
            // and historyFileIds in the same order, so entry h of one matches entry h of the
            // other. Passing -1 leaves the row number blank, and because these revisions are not
            // current, createLine draws no checkbox, lock or buttons for them.
            if ( i == historyIndex )
            {
                for ( int h=0; h < historyFiles.size(); h++ )
                {
                    FileRevision revision = historyFiles.get( h );
                    // historical revisions are displayed below
                    createLine( gf, fileHistory, revision, table, userApp, flyerUtils, -1, visualConfig, historyFileIds.get( h ) );
                    gf = gf.newLine();
                }
            }
        }
    }


    /**
     * Adds one table row at gf for a revision. gf is reassigned locally with next(), so the
     * caller's geometry is untouched and the caller must move it with newLine. The cell order
     * mirrors the header built in update. Current revisions get a white background and older ones
     * the shaded color, except the number, checkbox and lock cells, which stay white.
     */
    private void createLine( Geometry gf, 
                             FileHistory fileHistory, 
                             FileRevision revision, 
                             String table, 
                             WebBasedApplication userApp, 
                             FlyerUtils flyerUtils, 
                             int index, // -1 for historical revisions 
                             VisualConfig visualConfig,
                             long fileId )
    {
        ViewComponent c = null;
        java.awt.Color bg = revision.isCurrent() ? Color.WHITE : visualConfig.getShaded1Color();
        
        // Shows a 1-based row number, so index 0 shows 1; historical rows pass -1 and get an empty
        // label.
        c = addLabel( gf, index >= 0 ? "" + ( index + 1 ) : "", table );
        c.setBackgroundColor( Color.white );
        gf = gf.next();

        if ( showButtons )
        {
            if ( revision.isCurrent() )
            {
                // FileSelect_i is the document value that refreshFiles creates and that
                // getSelected and invertFiles read.
                c = addField( gf, 
                              "FileSelect_" + index, 
                              table );
                c.setBackgroundColor( Color.white );
            }
            else 
            {
                c = addSpace( gf, table );
                c.setBackgroundColor( Color.white );
            }
            gf = gf.next();
        }
        
        // Only the current revision reflects the file's lock, so historical rows are treated as
        // unlocked.
        Lock lock = revision.isCurrent() ?
                fileHistory.getLock() : null;
        
        if ( lock != null )
        {
            c = addLabel( gf, 
                          (String) null, 
                          "lock_i1_16.gif", 
                          table );
            c.setBackgroundColor( Color.white );

        }
        else 
        {
            c = addSpace( gf, table );
            c.setBackgroundColor( Color.white );
        }

        gf = gf.next();

        // Both the link text and the URL use the download name of the whole file history, so
        // historical revisions show the same name and differ only by fileId.
        String fileName = folder.createDownloadFilename( 
                fileHistory.getRelativeFile().getRelativeFile() );

        // The name is made URL-safe in two steps and appended to the registered id, giving
        // startFile?f=$APPREG_<id>_<name>, which the application then rewrites.
        String relativeName = HtmlUtils.fixSpecialCharsInUrl( fileName );
        relativeName = HtmlUtils.encodeReservedCharsInUrl( relativeName );
        String url = userApp.rewrite( "startFile?f=$APPREG_" + fileId + "_" + relativeName );
        // Both the URL and the visible name are HTML-escaped because the label is built as raw
        // anchor markup.
        String aTag = "<a href=\"" + escapeHtml( url ) + "\" target=\"flyer\">" + escapeHtml( fileName ) + "</a>";
        c = addLabel( gf, aTag, table );
        c.setBackgroundColor( bg );
        gf = gf.next();

        // Current revisions get a 30-wide blank here, while older ones show their version number,
        // so version 3 shows v3.
        if ( revision.isCurrent() )
        {
        	c = addSpace( gf, table );
        	c.setWidth( "30" );
        } 
        else
        {
        	c = addLabel( gf, "v" + NumberUtils.formatInt( revision.getVersion() ), table );        	
        }
        c.setBackgroundColor( bg );

        gf = gf.next();

        if ( showButtons )
        {
        	// Historical rows fill the three action columns with one spanning blank and advance
        	// three times to stay aligned.
        	if ( !revision.isCurrent() )
        	{
        	    c = addSpace( new Geometry( 3, 1, gf.getX(), gf.getY() ), table );
        	    c.setBackgroundColor( bg );
        	    gf = gf.next();
        	    gf = gf.next();
        	    gf = gf.next();
        		
        	} 
        	else
        	{
	            // The first action depends on the lock: Edit_i when the file is unlocked, Unlock_i
	            // when it is locked; edit and unlock parse i from the prefix they receive.
	            if ( lock == null )
	            {
	                c = addButton( gf, 
	                               null, 
	                               "editmode_b1_lightgray_22.gif", 
	                               application.getCaption( "Tooltip",
	                                                       "Edit" ), 
	                               "actionEvent:Edit_" + index, table );
                    c.setBackgroundColor( bg );
	            }
	            else 
	            {   
	                c = addButton( gf,
	                               null, 
	                               "unlock_b1_lightgray_22.gif", 
	                               application.getCaption( "Tooltip",
	                                                       "Unlock" ), 
	                               "actionEvent:Unlock_" + index, table );
                    c.setBackgroundColor( bg );
	            }
	            gf = gf.next();
	            c = addButton( gf,
	                           null, 
	                           "history_b1_lightgray_22.gif", 
	                           application.getCaption( "Document",
	                                                   "History" ), 
	                           "actionEvent:History_" + index, table );
                c.setBackgroundColor( bg );
	            gf = gf.next();
	            c = addButton( gf,
	                           null, 
	                           "delete_b1_lightgray_22.gif", 
	                           application.getCaption( "Tooltip",
	                                                   "Delete" ), 
	                           "actionEvent:Delete_" + index, table );
                c.setBackgroundColor( bg );
	            gf = gf.next();
        	}
        } // end show buttons

        long bytes = revision.getFileSize();
        String size = FileUtils.formatFileSize( bytes );
        c = addLabel( gf, size, table );
        c.setBackgroundColor( bg );
        gf = gf.next();

        Date timestamp = revision.getTime();

        c = addLabel( gf, 
                      new DateTime( timestamp ).getDateTimeString(),
                      table );
        c.setBackgroundColor( bg );
        gf = gf.next();

        String comment = null;
        LocalizedString userName = null;

        // For a locked file, the row shows who holds the lock and the lock comment instead of the
        // revision's author and comment.
        if ( lock == null )
        { 
            userName = flyerUtils.getUserName( revision.getClientId(), 
                                               revision.getUser() );
            comment = revision.getComment();
        }
        else 
        {   
            comment = lock.getComment();
            userName = flyerUtils.getUserName( lock.getClientId(), 
                                               lock.getUser() );
        }
        c = addLabel( gf, 
                      userName.toString( application ),
                      table );
        c.setBackgroundColor( bg );
        gf = gf.next();
        
        c = addLabel( gf, 
                      comment,
                      table );
        c.setBackgroundColor( bg );
    }


    /**
     * Reloads files from fileSystem, re-registers their downloads, then resets the selection
     * values. Existing ids are unregistered before the list is cleared, because unregisterFiles
     * walks fileIds and historyFileIds, which still describe the old list.
     */
    private void refreshFiles()
    {
        folder.recalculateQuota();
        unregisterFiles();
        files.clear();
        // With no file system the list stays empty, and so do fileIds and the selections.
        if ( fileSystem != null )
        {
            for ( FileHistory fileHistory : fileSystem )
            {
                files.add( fileHistory );
            }
        }
        registerFiles();
        // update document, check selects
        int i;
        // remove old checkboxes
        for ( i=0; document.hasValue( "FileSelect_" + i ); i++ )
        {
            document.removeValue( "FileSelect_" + i );
        }
        for ( i=0; i < files.size(); i++ )
        {
            try
            {
                document.addValue( "FileSelect_" + i, new Value( false ), false );
            } 
            catch ( DuplicateValueException ex ) { }
        }
    }


    /**
     * Allocates fileIds to match files and registers each current revision with the application
     * under the folder's download name; the returned id is what the row links use. For the row at
     * historyIndex, it also rebuilds historyFileIds and historyFiles side by side, registering
     * each non-current revision under the same alias in the order the history iterates them.
     */
    private void registerFiles() 
    {
        fileIds = new long[ files.size() ];
        for ( int i=0; i < files.size(); i++ )
        {
            FileHistory fileHistory = files.get( i );
            FileRevision revision = fileHistory.getCurrent();
            if ( revision != null )
            {   
                File relativeFile = fileHistory
                        .getRelativeFile()
                        .getRelativeFile();
                String alias = folder.createDownloadFilename( relativeFile );
                fileIds[ i ] = revision.registerFile( application, alias );
                // register historical revisions
                if ( i == historyIndex )
                {
                    historyFileIds.clear();
                    historyFiles.clear();
                    for ( FileRevision fileRevision : fileHistory )
                    {
                        if ( !fileRevision.isCurrent() )
                        {
                            historyFileIds.add( fileRevision.registerFile( application, alias ) );
                            historyFiles.add( fileRevision );
                        }
                    }
                }
            }
        } 
    }


    /**
     * Releases every download id from the last registration. The null check covers the first call
     * from the constructor, before fileIds exists.
     */
    private void unregisterFiles()
    {
        for ( int i=0; fileIds != null && i < fileIds.length; i++ )
        {
            application.unregisterFile( fileIds[ i ] );
        }
        for ( Long id : historyFileIds )
        {
            application.unregisterFile( id );
        }
    }
    

    /**
     * Releases the registered ids when the view is garbage-collected.
     */
    @Override
    protected void finalize() 
            throws Throwable
    {
        unregisterFiles();
    }


    /**
     * Flips every FileSelect_i value, one for each entry of files.
     */
    public void invertFiles( ActionEvent actionEvent,
                             View view )
            throws Exception
    {
        for ( int i=0; i < files.size(); i++ )
        {
            document.setValue( "FileSelect_" + i,
                               !document.booleanValue( "FileSelect_" + i ) );
        }

    }


    /**
     * Deletes the checked rows through the confirm dialog of delete(List).
     */
    public void deleteSelected( ActionEvent actionEvent,
                                View view )
            throws Exception 
    {
        delete( getSelected() );
    }
    
    
    /**
     * With no selection, only a warning is shown. Otherwise the chosen histories are copied into
     * deletables and a yes/no dialog with the ReallyDelete action opens, with the count filling
     * $0; rows 0 and 2 give 2.
     */
    private void delete( List<Integer> selected )
    {
        if ( selected.size() > 0 )
        {
            deletables.clear();
            for ( Integer i : selected )
            {
                deletables.add( files.get( i ) );
            }
            LocalizedString caption = new LocalizedString( "Flyer",
                                                           "Really delete $0 file(s)?", 
                                                           "" + selected.size() );
            ViewDialog viewDialog = new ViewDialog( 
                    ViewDialog.CONFIRM, 
                    caption.toString( application ), 
                    "actionEvent:ReallyDelete", 
                    ViewDialog.yesNoOptions(), 
                    ViewDialog.yesNoCaptions( application ) );
            showDialog( viewDialog );
        }
        else 
        {   
            showWarning( "Flyer", "No file selected" );
        }
    }


    /**
     * Deletes every captured history as the current user. A LockException is logged and the loop
     * moves on, so one locked file does not stop the rest, and all failures are shown together in
     * one log.
     */
    public void reallyDeleteYes( ActionEvent e,
                                 View view )
    {
        MemoryLog log = new SimpleMemoryLog( application, 
                               new LocalizedString( "Flyer", 
                                                    "Errors while performing actions" ) );
        for ( FileHistory fileHistory : deletables )
        {
            try
            {
                FlyerUtils.delete( fileHistory, application.getUser() );
            } 
            catch ( LockException ex )
            {
                log.log( new SimpleLogMessage( LogLevel.ERROR, 
                                         ex.getMessageObject() ) );
            }
        }
        
        // Unchecks the rows that were selected, then shows any errors and reloads and redraws the
        // view.
        for ( Integer i : getSelected() )
        {
            select( i, false );
        }
        if ( log.size() > 0 )
        {
            showLog( log, true, true );
        }
        refreshFiles();
        update();
        redisplay();
        // The parent's listener and folder view are updated after this view; any exception there
        // is ignored so the delete result stays displayed.
        if ( parent != null )
        {
            try
            {
                if ( parent.getFlyerListener() != null )
                {
                    parent.getFlyerListener().filesChanged();
                }
                parent.update();
                parent.redisplay();
            }
            catch ( Exception ignore ) { }
        }
    }


    /**
     * Edits the checked rows through the reason dialog of edit(List).
     */
    public void editSelected( ActionEvent actionEvent, View view )
            throws Exception
    {
        edit( getSelected() );
    }


    /**
     * Unlocks the checked rows at once, without a dialog.
     */
    public void unlockSelected( ActionEvent actionEvent, View view )
            throws Exception
    {
        unlock( getSelected() );
    }
    
    
    /**
     * prefix is parsed as a row index into files, the same index createLine puts after Edit_.
     */
    public void edit( ActionEvent actionEvent, View view, String prefix )
            throws Exception
    {
        int index = NumberUtils.parseInt( prefix ).intValue();
        edit( Collections.singletonList( index ) );
    }
        

    /**
     * Captures the chosen histories in editables and opens an input dialog with an empty initial
     * value and the ReallyEdit action; with no selection, only a warning is shown.
     */
    private void edit( List<Integer> selected )
    {
        if ( selected.size() == 0 )
        {
            showWarning( "Flyer", "No file selected" );
        }
        else 
        {
            editables.clear();
            
            for ( Integer i : selected )
            {
                editables.add( files.get( i ) );
            }
            LocalizedString caption = 
                    new LocalizedString( "Flyer",
                                         "Please enter a reason for locking" );
            ViewDialog viewDialog = new ViewDialog( 
                    caption.toString( application ), 
        		    "actionEvent:ReallyEdit",
                    new Value( "" ) );
                    
            showDialog( viewDialog );
        }        
    }
        

    /**
     * Locks every captured history for the current user, with the dialog text as the reason, the
     * application's current time and overrideLocks. Each LockException is logged and the rest
     * continue, and the log is shown before the view is reloaded and redrawn.
     */
    public void reallyEdit( ActionEvent actionEvent, View view )
            throws BackendProblem
    {
        String comment = "" + view.getDialogValue();
        MemoryLog log = new SimpleMemoryLog( application, 
                               new LocalizedString( "Flyer", 
                                                    "Errors while performing actions" ) );
        
        for ( FileHistory fileHistory : editables )
        {
            try
            {
                FlyerUtils.lock( fileHistory, 
                                 application.getUser(), 
                                 comment,
                                 application.now().getTime(),
                                 overrideLocks );
            } 
            catch ( LockException ex )
            {
                log.log( new SimpleLogMessage( LogLevel.ERROR, 
                                         ex.getMessageObject() ) );
            }
        }

        if ( log.size() > 0 )
        {
            showLog( log, true, true );
        }
        refreshFiles();
        update();
        redisplay();
    }


    /**
     * Parses the row index and unlocks that single file.
     */
    public void unlock( ActionEvent actionEvent, View view, String prefix )
            throws Exception
    {
        int index = NumberUtils.parseInt( prefix ).intValue();
        unlock( Collections.singletonList( index ) );
    }

    
    /**
     * Toggles the expanded history: the same index collapses it to -1 and another index moves it,
     * so History_2 twice gives 2 and then -1. refreshFiles must run because registerFiles is what
     * loads and registers the revisions for historyIndex.
     */
    public void history( ActionEvent actionEvent, View view, String prefix )
            throws Exception
    {
        int newHistoryIndex = NumberUtils.parseInt( prefix ).intValue();
        if ( newHistoryIndex == historyIndex )
        {
            historyIndex = -1;
        }
        else 
        {
            historyIndex = newHistoryIndex;
        }
        refreshFiles();
        update();
        redisplay();
    }


    /**
     * Parses the row index and asks for confirmation to delete that single file.
     */
    public void delete( ActionEvent actionEvent, View view, String prefix )
            throws Exception
    {
        int index = NumberUtils.parseInt( prefix ).intValue();
        delete( Collections.singletonList( index ) );
    }


    /**
     * Unlocks each chosen file as the current user with overrideLocks and logs LockException
     * failures per file. Unlike reallyEdit, it reloads and redraws the view before the error log
     * is shown.
     */
    private void unlock( List<Integer> selected )
    {
        if ( selected.size() == 0 )
        {
            showWarning( "Flyer", "No file selected" );
        }
        else 
        {
            MemoryLog log = new SimpleMemoryLog( application, 
                                   new LocalizedString( "Flyer", 
                                                        "Errors while performing actions" ) );
            for ( Integer i : selected )
            {
                FileHistory fileHistory = files.get( i );
                try
                {
                    FlyerUtils.unlock( fileHistory, 
                                       application.getUser(), 
                                       overrideLocks );
                } 
                catch ( LockException ex )
                {
                    log.log( new SimpleLogMessage( LogLevel.ERROR, 
                                             ex.getMessageObject() ) );
                }
            }
            refreshFiles();
            update();
            redisplay();
            if ( log.size() > 0 )
            {
                showLog( log, true, true );
            }
        }        
    }


    /**
     * Public entry point that reloads and redraws the view after the files change elsewhere.
     */
    public void filesChanged()
    {
        refreshFiles();
        update();
        redisplay();
    }
    

    /**
     * Counts all histories, including those without a current revision, which are not drawn.
     */
    public int size()
    {
        return files.size();
    }
    

    /**
     * Returns the indices of checked rows in ascending order, such as [0, 2] when the first and
     * third boxes are checked.
     */
    private List<Integer> getSelected()
    {
        List< Integer > result = new ArrayList<>();
        for ( int i=0; i < files.size(); i++ )
        {
            if ( document.booleanValue( "FileSelect_" + i ) )
            {
                result.add( i );
            }
        }
        return result;
    }

    
    private void select( int index, boolean selected )
    {
        document.setValue( "FileSelect_" + index, selected );
    }


    /**
     * Replaces the five HTML-special characters with entities and keeps every other character, and
     * null gives an empty string; a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
     */
    private static String escapeHtml( String text )
    {
        if ( text == null )
        {
            return "";
        }
        StringBuilder result = new StringBuilder( text.length() );
        for ( int i=0; i < text.length(); i++ )
        {
            char ch = text.charAt( i );
            switch ( ch )
            {
                case '&': result.append( "&amp;" ); break;
                case '<': result.append( "&lt;" ); break;
                case '>': result.append( "&gt;" ); break;
                case '"': result.append( "&quot;" ); break;
                case '\'': result.append( "&#39;" ); break;
                default: result.append( ch );
            }
        }
        return result.toString();
    }
    
}
