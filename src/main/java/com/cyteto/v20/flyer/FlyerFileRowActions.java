/*
 * Chooses the row action for each file row in a folder list. It loads the file's history from the
 * shown folder's file system and offers Edit when the file carries no lock, or Unlock when it
 * does. Both actions are shared static constants, so every row receives the same objects.
 */
package com.cyteto.v20.flyer;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.flyer2.FileHistory;
import com.cyteto.v20.flyer2.FileSystem;
import com.cyteto.v20.flyer2.QuotaException;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.list.ConditionalRowActions;
import com.cyteto.v20.gui.cgi.list.RowAction;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.util.file.RelativeFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FlyerFileRowActions implements ConditionalRowActions {


  public static RowAction EDIT = new RowAction( "EditFile", 
          "fff_page_white_edit", Loc.tooltip( "Edit" ), 
          "actionEvent:EditFile", true, "Files" );
  
  public static RowAction UNLOCK = new RowAction( "UnlockFile", "fff_lock", 
          Loc.tooltip( "Unlock" ), "actionEvent:UnlockFile", true, "Files" );
  
  
  
  @Override
  public Collection<RowAction> getConditionalRowActions( View parentView, 
          Value row ) {
    List<RowAction> actions = new ArrayList<>();
    Document folder = parentView.getDocument();
    // The row links to a document whose "File" value is the file name, taken as relative to the
    // folder's file system.
    String fileName = row.documentLinkValue().checkDocument().stringValue( "File" );
    
    try {
      
      FileSystem fileSystem = 
              new Folder( folder ).getFileSystem( false );
      FileHistory fileHistory = fileSystem.getFileHistory( 
              new RelativeFile( new File( fileName ) ), false );
      if ( fileHistory.getLock() == null ) {
        actions.add( EDIT );
      } else {
        actions.add( UNLOCK );
      }
      
    } catch ( QuotaException ex ) {
      actions.add( EDIT );
      BsmLogger.log( ex );
    }
    
    return actions;
  }

  
  
}
