/*
 * Server component and static helpers that tie folder documents to their versioned file storage.
 * The instance methods turn the user id strings stored in locks and revisions into display names,
 * using the access manager and directory service passed to the constructor. The static methods
 * lock, unlock and delete file histories, copy or export current file contents, and look up
 * folders and file histories into a FlyerReply. They also rebuild a folder document's Files and
 * RelatedFiles lists, with one row document per revision, and finally clear the view's commit
 * buffer snapshot. getInstance reaches the registered instance through the server, which is how
 * static code resolves user names.
 */
package com.cyteto.v20.flyer2.base;

import com.cyteto.v20.access.Access;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.acl.Credential;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.relation.Relation;
import com.cyteto.v20.document.relation.RelationManager;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.flyer.FieldFlyerUtils;
import com.cyteto.v20.flyer.Flyer;
import com.cyteto.v20.flyer.Folder;
import com.cyteto.v20.flyer2.BackendProblem;
import com.cyteto.v20.flyer2.FileHistory;
import com.cyteto.v20.flyer2.FileRevision;
import com.cyteto.v20.flyer2.FileSystem;
import com.cyteto.v20.flyer2.Lock;
import com.cyteto.v20.flyer2.LockException;
import com.cyteto.v20.flyer2.QuotaException;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.buffer.CommitBuffer;
import com.cyteto.v20.gui.gui5.buffer.CommitBufferEntry;
import com.cyteto.v20.gui.gui5.views.NewDocumentLink;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.rest.RestUtils;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.NumberUtils;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.file.RelativeFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class FlyerUtils implements ServerComponent {

  private AccessManager accessManager = null;

  private DirectoryService directoryService = null;

  public FlyerUtils(AccessManager am, DirectoryService ds)
  {
    this.accessManager = am;
    this.directoryService = ds;
  }

  /**
   * Builds the lock notice with $0 as the locked file, $1 as the holder's display name, $2 as the
   * time and $3 as the comment; a null comment becomes an empty string.
   */
  public LocalizeableObject createMessage( Lock lock ) {

    LocalizedString username = getUserName( lock.getClientId(), lock
        .getUser() );

    // Starts with the raw Date text and replaces it with the DateTime form only if formatting
    // succeeds, so a formatting failure does not stop the message.
    String time = "" + lock.getTime();
    try {
      time = new DateTime(lock.getTime()).getDateTimeString();
    } catch( Throwable e ) { }

    String comment = ( lock.getComment() == null ) ? "" : lock.getComment();

    return new LocalizedString( "Flyer",
      "File '$0' is locked by $1 at $2. Comment was '$3'",
      lock.getLockedFile().toString(), username, time, comment );

  }

  /**
   * Parses the id string to an Integer, looks the user up for the client and reads the DisplayName
   * property from the directory. Any Throwable along the way is swallowed, and the localized
   * "unknown" name is returned instead.
   */
  public LocalizedString getUserName( String clientId, String userIdString ) {

    LocalizedString username = new LocalizedString( "System", "unknown" );

    try {
      User user = null;
      Integer userId = new Integer( NumberUtils.parseInt( userIdString ).intValue() );
      user = accessManager.getUserById( clientId, userId );
      username = new LocalizedString( null, directoryService.getProperty( clientId, user,
          "DisplayName" ) );
    } catch( Throwable e ) {  }

    return username;

  }

  /**
   * Nothing to do here.
   * @see ServerComponent#reload()
   */
  public void reload() {
  }

  public static void lock( FileHistory fileHistory, User lockingUser,
      String comment, Date time, boolean force ) throws LockException,
      BackendProblem {

    // Locks, revisions and getUserName all handle the user id as a formatted string, so the
    // numeric id is converted before the call.
    String userId = NumberUtils.formatInt( lockingUser.getId() );
    fileHistory.lock( lockingUser.getClientId(), userId, comment, time, force );

  }

  public static void unlock( FileHistory fileHistory, User lockingUser,
    boolean force ) throws LockException, BackendProblem {

    String userId = NumberUtils.formatInt( lockingUser.getId() );
    fileHistory.unlock( lockingUser.getClientId(), userId, force );

  }

  public static void delete( FileHistory fileHistory, User user )
    throws LockException, BackendProblem {

    String userId = NumberUtils.formatInt( user.getId() );
    fileHistory.delete( user.getClientId(), userId );

  }

  public static FlyerUtils getInstance() {
    return Server.getServer().getComponentOfType(
    FlyerUtils.class );
  }

  /**
   * Rebuilds both row lists of a folder view. Files gets one row per revision of each file in the
   * folder's own file system. RelatedFiles gets one row per revision for every folder of each
   * document related to the folder's host document.
   */
  public static void updateFilesListInFolder( View folderView ) {

    final Document folderDocument = folderView.getDocument();
    final Gui5Application app = (Gui5Application)folderDocument.getApplication();
    final FlyerUtils fu = FlyerUtils.getInstance();

    final ValueList files = folderDocument.collectionValue( "Files" );
    final ValueList relatedFiles = folderDocument
        .collectionValue( "RelatedFiles" );

    // Clear list
    files.clear();
    relatedFiles.clear();

    final Folder folder = new Folder( folderDocument );

    // Host document, used to find related folders by relation
    Document host = null;
    // A missing or failing Document link leaves host null, which only skips the related files
    // section below.
    try {
      host = folderDocument.followLink( "Document", false );
    } catch( Exception e) { }

    folder.recalculateQuota();
    final Gui5Ref parent = new Gui5Ref( folderDocument );

    FileSystem fileSystem;
    try {
      fileSystem = folder.getFileSystem( false );
      // When the folder has no file system yet, Files simply stays empty.
      if( fileSystem != null ) {
        Iterator fileHistoryIt = fileSystem.iterator();
        while( fileHistoryIt.hasNext() ) {
          FileHistory fileHistory = (FileHistory)fileHistoryIt.next();
          Iterator fileRevisionIt = fileHistory.iterator();
          while( fileRevisionIt.hasNext() ) {
            FileRevision fileRevision = (FileRevision)fileRevisionIt.next();
            final Document rowDocument = createRowDocument( app, fu, folder,
                fileHistory, fileRevision );
            // Each row's index is the list size before it is added, so rows are numbered 0, 1, 2
            // in iteration order, one per revision rather than one per file.
            files.add( new NewDocumentLink( "Files", files.size(), parent, rowDocument ) );
          }
        }
      }
    } catch( QuotaException qe ) {
      // Quota problems are not handled here; they surface to the caller as an unchecked exception.
      throw new RuntimeException( qe );
    }

    // Related documents (by specific relation)
    if ( host != null ) {

      Flyer flyer = Flyer.getInstance( app );
      RelationManager relationManager = RelationManager.getInstance();

      Map<String,Collection<DocumentLink>> allRelatedDocuments =
        RelationManager.getRelatedDocuments( host );
      // Walks each relation of the host; each related document that has a folder contributes all
      // of its file revisions, and every row is tagged with the relation's title.
      for ( String relationName : allRelatedDocuments.keySet( ) ) {

        final Relation relation = relationManager.get( relationName );
        final LocalizeableObject relationTitle = relation.getTitle( );

        final Collection<DocumentLink> relatedDocuments =
          allRelatedDocuments.get( relationName );
        for ( DocumentLink link : relatedDocuments ) {

          try {

            final Document relatedDocument = app.getDocument( link );

            final Folder relatedFolder = flyer.getFolder( relatedDocument, false );
            if ( relatedFolder != null ) {

              folder.recalculateQuota( );

              FileSystem fileSystemOfRelatedFolder;
              try {
                fileSystemOfRelatedFolder = relatedFolder.getFileSystem( false );
                if ( fileSystemOfRelatedFolder != null ) {
                  Iterator fileHistoryIt = fileSystemOfRelatedFolder.iterator( );
                  while ( fileHistoryIt.hasNext( ) ) {
                    FileHistory fileHistory = ( FileHistory ) fileHistoryIt.next( );
                    Iterator fileRevisionIt = fileHistory.iterator( );
                    while ( fileRevisionIt.hasNext( ) ) {
                      FileRevision fileRevision =
                        ( FileRevision ) fileRevisionIt.next( );
                      final Document rowDocument = createRelatedRowDocument( app, fu,
                        relationTitle, relatedFolder, fileHistory, fileRevision );
                      relatedFiles.add( new NewDocumentLink( "RelatedFiles", relatedFiles
                          .size( ),
                        parent, rowDocument ) );
                    }
                  }
                }
              } catch ( QuotaException qe ) {
                throw new RuntimeException( qe );
              }

            }

          } catch( Exception e ) {
            // A failure on one related document is logged and the loop moves on to the next link.
            // This also applies to the RuntimeException that wraps a QuotaException inside this
            // try.
            BsmLogger.log( e );
          }

        }

      }

    }

    // Have all snapshots updated
    final CommitBuffer commitBuffer = app.getCommitBuffer();
    // Only a view with an entry in the application's commit buffer has a snapshot to clear;
    // otherwise nothing is done.
    final CommitBufferEntry entry = commitBuffer.get( folderView.getRef() );
    if( entry != null ) {
      entry.clearSnapshot();
    }

  }

  /**
   * Fills one Files row from the global FlyerFolderFileRow template with a download URL, the file
   * name, a version label, the formatted size, a timestamp, and the user and comment shown for
   * that revision.
   */
  private static Document createRowDocument( Application app,
      FlyerUtils fu, Folder folder, FileHistory fileHistory,
      FileRevision fileRevision ) {

    int version = fileRevision.getVersion();

    Document document = Templates.getGlobalTemplate( "Temp",
        "FlyerFolderFileRow" ).createQuietly(
        app, null );
    RelativeFile relativeFile = fileHistory.getRelativeFile();
    String fileName = relativeFile.toString();
    String fileNameHtml = HtmlUtils.fixSpecialCharsInUrl( fileName );
    fileNameHtml = HtmlUtils.encodeReservedCharsInUrl( fileName );
    // The revision is fetched again by version and registered under the folder's download alias;
    // the returned id forms the link as startFile?f=$APPREG_<id>_<encoded name>, passed through
    // the application's rewrite.
    FileRevision fileRevisionx = fileHistory.getRevision( version );
    String alias = folder.createDownloadFilename( relativeFile.getRelativeFile() );
    long fileId = fileRevisionx.registerFile( app, alias );
    String url = ( (WebBasedApplication)app ).rewrite( "startFile?f=$APPREG_"
        + fileId + "_" + fileNameHtml );
    document.set( "URL", url );
    document.set( "File", fileName );
    String versionName = "";
    // A label appears only when the history holds more than one revision. Version -1 gets no
    // label, and version n reads "V n+1", so version 0 shows as "V 1".
    if( fileHistory.size() > 1 ) {
      if( version == -1 ) {
        versionName = "";
      } else {
        versionName = "V " + ( version + 1 );
      }
    }
    document.set( "Version", versionName );
    long bytes = fileRevision.getFileSize();
    String size = FileUtils.formatFileSize( bytes );
    document.set( "Size", size );

    Date timestamp = fileRevision.getTime();
    document.set( "Timestamp", new DateTime(
        timestamp ).getDateTimeString() );

    String comment = null;
    LocalizedString userName = null;
    // Only the current revision can show a lock. When the file is locked, its row shows the lock
    // holder and lock comment instead of the committer and commit comment.
    Lock lock = fileRevision.isCurrent() ? fileHistory.getLock()
        : null;
    if( lock == null ) {
      userName = fu.getUserName( fileRevision.getClientId(),
          fileRevision.getUser() );
      comment = fileRevision.getComment();
    } else {
      comment = lock.getComment();
      userName = fu.getUserName( lock.getClientId(),
          lock.getUser() );
    }
    document.set( "User", userName.toString( app ) );
    document.set( "Comment", comment );

    return document;

  }

  /**
   * Builds a RelatedFiles row from the FlyerFolderRelatedFileRow template. The URL is built the
   * same way as in createRowDocument, but the row has no version, user or comment. Instead it
   * records the relation title, the related folder's name and a Value holding that folder's
   * document.
   */
  private static Document createRelatedRowDocument( Application app,
      FlyerUtils fu, LocalizeableObject relationTitle,
      Folder folder, FileHistory fileHistory,
      FileRevision fileRevision) {

    int version = fileRevision.getVersion( );

    Document document = Templates.getGlobalTemplate( "Temp",
        "FlyerFolderRelatedFileRow" ).createQuietly( app, null );

    RelativeFile relativeFile = fileHistory.getRelativeFile( );
    String fileName = relativeFile.toString( );

    String fileNameHtml = HtmlUtils.fixSpecialCharsInUrl( fileName );
    fileNameHtml = HtmlUtils.encodeReservedCharsInUrl( fileName );

    FileRevision fileRevisionx = fileHistory.getRevision( version );
    String alias = folder.createDownloadFilename( relativeFile.getRelativeFile( ) );
    long fileId = fileRevisionx.registerFile( app, alias );
    String url = ( ( WebBasedApplication ) app ).rewrite( "startFile?f=$APPREG_"
      + fileId + "_" + fileNameHtml );

    document.set( "URL", url );
    document.set( "Relation", relationTitle.toString( app ) );
    document.set( "File", fileName );
    document.set( "Folder", folder.getName( ) );
    document.set( "FolderDocument",
      new com.cyteto.v20.document.Value( folder.getDocument( ) ) );

    long bytes = fileRevision.getFileSize( );
    String size = FileUtils.formatFileSize( bytes );
    document.set( "Size", size );

    Date timestamp = fileRevision.getTime( );
    document.set( "Timestamp", new DateTime( timestamp ).getDateTimeString( ) );

    return document;

  }

  /**
   * Copy all files from 'source' to 'destination'.
   * Creates new "recent" (latest) versions of
   * each.
   * @param source Source document
   * @param destination Destination document
   * @throws LockException
   * @throws BackendProblem
   * @throws ApplicationException
   * @throws DatastoreException
   * @throws QuotaException
   * @throws AccessException
   * @throws IOException
   */
  public static void copyFiles( Document source, Document destination )
    throws LockException, BackendProblem, ApplicationException,
    DatastoreException, QuotaException, AccessException, IOException {

    Application app = source.getApplication();
    Flyer flyer = Flyer.getInstance( app );

    // If there is no Flyer, no source folder, no source file system or no files, the method
    // returns without touching the destination.
    if( flyer != null ) {

      Folder sourceFolder = flyer.getFolder( source, false );

      if( sourceFolder != null ) {

        FileSystem sourceFileSystem = sourceFolder.getFileSystem( false );

        if( sourceFileSystem != null ) {

          if( sourceFileSystem.size() > 0 ) {

            Folder destinationFolder = flyer.getFolder( destination );

            if( destinationFolder != null ) {

              // Only the current revision of each file is copied, together with its comment; older
              // revisions are not carried over.
              for( FileHistory fileHistory : sourceFileSystem ) {

                final InputStream data =
                    fileHistory.getCurrent().getContent();
                final FileRevision currentVersion = fileHistory.getCurrent();
                final String comment = currentVersion.getComment();
                final String committerName = currentVersion.getUser();
                final String clientId = currentVersion.getClientId();
                User committer = null;

                // The committer id is stored as a string. If it cannot be resolved to a user, the
                // new version is credited to the application's current user.
                try {
                  committer = app.getAccessManager().getUserById(
                      clientId, Value.toInt( committerName ) );
                } catch( Exception e ) { }

                if( committer == null ) {
                  committer = app.getUser();
                }

                destinationFolder.addFile(
                  fileHistory.getRelativeFile().getRelativeFile().getName(),
                  data, committer, comment );

              }

            }

          }

        }

      }

    }

  }

  /**
   * Copies the current version of a file in the folder to the given targetFile.
   * @param sourceFolder Source folder
   * @param fileName Source file in folder
   * @param targetFile File where the source file should be copied to
   * @throws Exception Exception
   */
  public static void getFile( Folder sourceFolder, String fileName,
    File targetFile ) throws Exception {

    // A null at any step (folder, file system, file history, current revision or target) makes the
    // method return without writing anything.
    if( sourceFolder != null ) {

      FileSystem sourceFileSystem = sourceFolder.getFileSystem( false );

      if( sourceFileSystem != null ) {

        // fileName is taken as a path relative to the folder's file system.
        FileHistory fileHistory = sourceFileSystem.getFileHistory(
          new RelativeFile( new File( fileName ) ), false );

        if ( fileHistory != null ) {

          if ( fileHistory.getCurrent( ) != null ) {

            if ( targetFile != null ) {

              InputStream is =
                fileHistory.getCurrent( ).getContent( );
              // The nested finally blocks close the output stream first and then the input stream,
              // each even when piping throws.
              try {
                OutputStream os =
                  new FileOutputStream( targetFile );
                try {
                  FileUtils.pipe( is, os );
                } finally {
                  os.close( );
                }
              } finally {
                is.close( );
              }

            }

          }

        }

      }
    }

  }

  /**
   * Resolves a folder by numeric id and checks the caller's access on the folder document against
   * minAccess. An empty id or an unknown folder gives notFound. Access below minAccess is denied
   * unless the FlyerAdmin credential is enabled in the application's ACL.
   */
  public static FlyerReply getFolder( Application application, String folderId,
      byte minAccess ) {

    FlyerReply reply = new FlyerReply();

    // Getting folder
    Flyer flyer = Flyer.getInstance( application );
    Folder folder = null;

    if( !StringUtils.isEmpty( folderId ) ) {

      folder = flyer.getFolder( Value.toInt( folderId ) );

    }

    if( folder == null ) {
      reply.setNotFound( true );
    } else {
      reply.setFolder( folder );
    }

    // The folder is already stored in the reply at this point, so a denied reply still carries it;
    // callers must check isAccessDenied, as updateFlyerInfo does.
    if ( folder != null && folder.getDocument().getAccess() < minAccess ) {

      Credential flyerAdmin =
          new Credential( "FlyerAdmin",
          new LocalizedString( "Flyer", "FlyerAdmin" ) );
      boolean access = application.getAcl().enabled( flyerAdmin, false );
      reply.setAccessDenied( !access );

    }

    return reply;

  }

  /**
   * Looks up a file's history without asking for creation. A null name, a missing file system or
   * an unknown file each set notFound. Quota and backend failures become the error message, which
   * also turns ok false. The file system stays in the reply even when the file is not found.
   */
  public static FlyerReply getFileHistory( Application application,
      Folder folder, String file ) {

    FlyerReply reply = new FlyerReply();

    if( file == null ) {

      reply.setNotFound( true );

    } else {

      try {

        FileSystem fileSystem = folder.getFileSystem( false );
        if ( fileSystem != null ) {

          reply.setFileSystem( fileSystem );

          final File relativeFile = new File( file );
          FileHistory fileHistory = fileSystem.getFileHistory(
              new RelativeFile( relativeFile ), false );
          if( fileHistory == null ) {
            reply.setNotFound( true );
          } else {
            reply.setFileHistory( fileHistory );
          }

        } else {

          reply.setNotFound( true );

        }

      } catch( QuotaException ex ) {
        reply.setErrorMessage( ex.getLocalizedMessage( application ) );
      } catch( BackendProblem ex ) {
        reply.setErrorMessage( ex.getMessage() );
      }

    }

    return reply;

  }

  /**
   * Runs the REST setup only once per JVM. The method is synchronized, so concurrent callers wait
   * until the setup has run.
   */
  public static synchronized void ensureRestability() {

    if ( !restPropertiesChecked ) {

      // The flag is set before the setup runs, so if RestUtils.ensureRestability throws, later
      // calls will not retry it.
      restPropertiesChecked = true;

      RestUtils.ensureRestability( "Flyer" );

    }

  }

  /**
   * Read and written only inside the synchronized ensureRestability, so the class lock guards it.
   */
  private static boolean restPropertiesChecked = false;

  /**
   * Takes a flyer list URL, reads the folder id after "app!flyer?list=" and refreshes the folder
   * info on every view of the document linked to that folder. If StringUtils.after returns null,
   * nothing happens.
   */
  public static void updateFlyerInfo( Gui5Ref url, Gui5Application application ) {

    final String id =
        StringUtils.after( url.toString(), "app!flyer?list=" );

    if( id != null ) {

      // WRITE access or the FlyerAdmin credential is required; a missing or denied folder leaves
      // all views untouched.
      FlyerReply reply =
          getFolder( application, id, Access.WRITE );

      Folder folder = reply.getFolder();

      if( folder != null && ! reply.isAccessDenied() ) {

        Document host = folder.getDocument();

        // Get all views for the document linked to the folder
        final DocumentLink hostLink = host.documentLinkValue( "Document" );

        if( hostLink != null ) {

          Set<View> views =
            application.getViewManager().getViewsForDocument( hostLink );

          for ( View view : views ) {
            // Actions are recreated before the folder info is set for each view. If setting the
            // info fails, the error is logged and the remaining views are still updated.
            view.createActions( application, view.getRef( ),
              application.getCurrentTransaction( ) );
            try {
              FieldFlyerUtils.setFlyerFolderInfo( view );
            } catch ( Exception e ) {
              application.log( e );
            }
          }

        }

      }

    }

  }

}
