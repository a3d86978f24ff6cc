package com.cyteto.v20.flyer;

import com.cyteto.v20.J;
import com.cyteto.v20.access.Access;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessRule;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.flyer2.FlyerBackend;
import com.cyteto.v20.flyer2.QuotaException;
import com.cyteto.v20.flyer2.base.FlyerUtils;
import com.cyteto.v20.flyer2.base.SimpleQuota;
import com.cyteto.v20.flyer2.simplefs.SimpleFsBackend;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.autonumber.AutoNumber;
import com.cyteto.v20.util.autonumber.AutoNumbers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Main class of the Flyer datastore.
 *
 */
public class FlyerOne implements Definitions {

  
  /**
   * Current version of the Flyer datastore.
   */
  private static final int currentVersion = 2;
  
  
  /**
   * Datastore that holds all the folder entries.
   */
  private Datastore datastore;

  
  /**
   * The host
   */
  private com.cyteto.v20.application.Application application;

  
  /**
   * The configuration
   */
  private FlyerConfig config;

  
  /**
   * The backend that does all the file system work with versioning.
   */
  private FlyerBackend backend;
  
  
  /**
   * The flyer utils if in use. Null until getUtils() is called the first
   * time.
   */
  private FlyerUtils utils;
  
  
  /**
   * <>true</> after the one-time initialization in the constructor was done.
   */
  private boolean init = false;

  
  
  
  /**
   * Constructor.
   *
   * @param config configuration
   * @param autoNumbers auto numbers for folder ids, e.g.
   */
  public FlyerOne( com.cyteto.v20.application.Application application,
          FlyerConfig config,
          AutoNumbers autoNumbers ) {

    this.application = application;
    this.config = config;
    this.backend = createBackend();
    
		// Registered before initialization so folder access rules apply even if the init steps
		// below fail.
		application.getAccessRules().add( createDynamicAccess() );
    
    // Only do the following initialization once!
    if ( init == false ) {
                
      // Auto numbers and the datastore must be ready before initRoot, which reads and saves folder
      // documents.
      initAutoNumbers( autoNumbers );
      initDatastore( application );
      initRoot();

      try {
        // Upgrade errors are logged, not thrown, so a failed upgrade does not stop the module from
        // starting.
        autoUpdate();
      } catch ( ApplicationException ex ) {
        application.log( ex );
      } catch ( DatastoreException ex ) {
        application.log( ex );
      }
      
      init = true;

    }
    
  }

  
  
  
	/**
	 * Constructor for a runtime environment (rather than server).
   *
   * @param application application instance
   * @param config configuration
   * @param templates templates
   * @param datastore datastore that manages the meta data
   * @param backend backend to handle the actual files
	 */
	public FlyerOne( com.cyteto.v20.application.Application application,
		FlyerConfig config,
		FlyerTemplates templates,
		Datastore datastore,
    FlyerBackend backend ) {

    this.application = application;
    this.config = config;
		this.datastore = datastore;
    this.backend = backend;
    
		// Here the datastore is supplied by the caller, so no auto numbers, structure check or
		// upgrade are run.
		initRoot();
    
		application.getAccessRules().add( createDynamicAccess() );

	}
  

  
  /**
   * Create the backend that will do all the file system work.
   * 
   * @return backend
   */
  private FlyerBackend createBackend() {

    // Setup backend
    SimpleQuota rootQuota = new SimpleQuota();
    SimpleFsBackend backend = 
            new SimpleFsBackend( new File( config.getFilesRoot() ), rootQuota,
                    application.getLocalTime(), 
                    application.getComponentOfType( FlyerUtils.class ) );
    // Lets the backend upgrade its own file layout before first use.
    backend.checkAutoUpdate();

    return backend;
 
  }

  

  /**
  * Returns from the root folder the sub folder for the current user. Creates
  * a folder if it is not existing yet.
  * 
  * @return home folder of the current user
  */
  public Folder home() {
    // The numeric user id becomes the folder name, e.g. user 42 gets "home/42".
    String userId = "" + application.getUser().getId();
    Folder root = getRoot();
    Folder homes = root.getFolder( "home" );
    Folder home = null;
    if ( homes.hasFolder( userId ) ) {
      home = homes.getFolder( userId );
    } else {
      try {
        home = homes.newFolder( userId, 
                application.getCaption( "Flyer", "Homedir" ) + " " +
                application.getUser().getName() );
      }  catch ( DuplicateKeyException ex ) {
        // On a duplicate or quota error the error is logged and null is returned, so callers must
        // handle a null home.
        application.log( ex, "Trying to create home for user id " + userId );
      } catch ( QuotaException ex ) {
        application.log( ex, "Trying to create home for user id " + userId );
      }
    }
    return home;
  }


  /**
   * Returns the document representing the root-folder
   *
   * @return root folder of this flyer instance
   */
  public Folder getRoot() {
    // The root folder is always the document with id 0, as created by initRoot.
    return getFolder( 0 );
  }


  /**
   * Get the folder given its document id. If there is a folder document
   * with the given id, it is returned; otherwise nothing.
   *
   * @param id of the folder document
   * @return folder or null if there is no folder with that id
   */
  public Folder getFolder( int id ) {
      DocumentLink link = new DocumentLink( "Flyer", "Folder", Value.create( id ) );
      // Access control is off so internal lookups such as root and parents work for any user.
      link.setAccessControl( false );
      try {
        return new Folder( application.getDocument( link ), this );
      }  catch ( DataNotFoundException ex ) {
        // ok
        return null;
      } catch ( Exception ex ) {
        application.log( ex, "Error loading folder " + id );
        // Any load failure other than "not found" is turned into an unchecked exception, so
        // callers cannot confuse it with a missing folder.
        throw new NullPointerException( "Error loading folder " + id + ": " + 
                ex.getMessage() );
      }
  }
  
  
  /**
   * Get the flyer folder with the given path. Can return <>null</> if it does 
   * not exist.
   * 
   * @param folderPath path of the folder
   * @param document dummy document, only for linking (must not be saved yet!)
   * @param create if the folder shall be created if it is not found
   * @return folder object or null
   * @throws QuotaException
   * @throws ApplicationException
   * @throws DatastoreException 
   */
  public Folder getFolder( Path folderPath, 
          Document document,
          boolean create ) throws QuotaException, 
          ApplicationException, DatastoreException {
    
    Path copy = new Path();
    
    copy.append( folderPath );
    if ( document != null ) {
      // The document link is used as the last path part; slashes become underscores so it stays
      // one component.
      copy.add( document.createDocumentLink().toString().replace( '/', '_' ) );
    }
    
    Folder root = getRoot();
    
    if ( root != null ) {
      
      Folder folder = root.cd( copy );
      
      if ( create ) {
        if ( folder == null ) {
          // Create
          folder = mkdirs( copy );
          if ( document != null ) {
            folder.getDocument().setValue( "Document", 
              new DocumentLink( document ) );
            folder.getDocument().setValue( "Description", 
              document.getDisplayName() );
          }
          // A new folder is saved once, after the link and description are set.
          folder.getDocument().save( true );
        } else {
          // Update
          Document folderDoc = folder.getDocument();
          if ( document != null && folderDoc != null ) {
            Value link = new Value( document );
            if ( !folderDoc.getValue( "Document" ).equals( link ) ) {
              folderDoc.setValue( "Document", link );
            }
            // The description is copied from the document only when the folder has SyncDescription
            // turned on.
            if ( folderDoc.hasValue( "SyncDescription" ) ) {
              if ( folderDoc.booleanValue( "SyncDescription" ) ) {
                // Live synchronization of the description field was requested
                // for this particular folder
                String oldDescription = folderDoc.stringValue( "Description" );
                String newDescription = document.getDisplayName();
                if ( !J.equal( oldDescription, newDescription ) ) {
                  folderDoc.setValue( "Description", newDescription );
                }
              }
            }
            // Saves only when something changed, so reading an unchanged folder costs no write.
            if ( folderDoc.needSave() ) {
              folderDoc.save( true );
            }
          }
        }
      }
      
      return folder;
      
    }
    
    return null;
    
  }

  
  /**
   * Get folder. Ok, this is some legacy code.
   * 
   * @param folderPath path of folder
   * @param document dummy document, only for linking, not even saved
   * @param create not used
   * @return folder or <>null</>
   * @throws QuotaExceededException
   * @throws ApplicationException
   * @throws DatastoreException 
   */
  public Folder getFolderOld( Path folderPath, 
          Document document,
          boolean create ) throws QuotaExceededException, 
          ApplicationException, DatastoreException {
    
    Path copy = new Path();
    
    copy.append( folderPath );
    // This older form names the folder after the display name, not the link, and fails on a null
    // document.
    copy.add( document.getDisplayName().replace( '/', '_' ) );    

    return getRoot().cd( copy );
    
  }
  
  
  

  /**
   * Root of the file system as path name
   */
  public String getFilesRoot() {
    return config.getFilesRoot();
  }


  /**
   * Access to the datastore.
   *
   * @return datastore holding the folder entries
   */
  public Datastore getDatastore() {
    return datastore;
  }

  
  /**
   * Shows the home screen for this client
   */
  public void showHome( Application application ) {
    
    try {
    
      application.show( home().getDocument() );
      
    } catch ( Exception ex ) {
      
      application.log( ex, "Error opening or creating users home directory" );
      application.showMessage( application.getCaption( "Error", "DATASTORE_ERROR" ) + 
              " " + ex.getMessage() );
      
    }
    
  }
  
  
  /**
   * Create folder, that means: don't throw any exception when the folder
   * already exists but instead return the existing folder.
   * 
   * @param path to be created
   * @return folder for the path
   * @throws QuotaException 
   */
  public Folder mkdirs( Path path ) throws QuotaException {
        
    Folder currentFolder = getRoot();
    // Walks the path one part at a time, creating missing parts with the part as both name and
    // description; existing folders are reused.
    for ( int i = 0; i < path.size(); ++i ) {
      
      String component = path.get( i ); // Should not be null
      // Does not exist, create; one created meanwhile by someone else is used as it is
      Folder sub = currentFolder.getFolder( component, true );
      currentFolder = sub;
      
    }
    
    return currentFolder;
    
  }
  

  
  /**
   * The folder appears for the document with a folder view.
   *
   * @param document
   * @return
   * @throws AccessException
   * @throws ApplicationException
   * @throws DatastoreException
   * @throws QuotaException
   */
  public View getFolderView( Document document )
          throws AccessException, ApplicationException, DatastoreException,
          QuotaException {
    return FolderViewCreator.create( application, getFolder( document ) );
  }


  /**
   * Returns the folder object for the given document. So far we had folder
   * ids representing folder hierarchy. Now we have folder paths and links to
   * documents. Respects value `FlyerFolder` of the document which might
   * specify a different path for the associated folder.
   *
   * @param document to be checked
   * @return flyer folder
   * @throws AccessException
   * @throws ApplicationException
   * @throws DatastoreException
   * @throws QuotaException
   */
  public Folder getFolder( Document document )
          throws AccessException, ApplicationException, DatastoreException,
          QuotaException {
    
    return getFolder( document, true, true );
    
  }
  

  /**
   * Returns the folder object for the given document. So far we had folder
   * ids representing folder hierarchy. Now we have folder paths and links to
   * documents. Respects value `FlyerFolder` of the document which might
   * specify a different path for the associated folder.
   *
   * @param document subject
   * @param create if <>true</> and the associated folder is not existing a new
   *        one will be automatically created
   * @param useAccessControl if <>true</> the method will check whether the
   *        current user has access to the associated folder
   * @return flyer folder object or acutally <>null</> if it is not existing and
   *        create was <>false</>
   * @throws AccessException
   * @throws ApplicationException
   * @throws DatastoreException
   * @throws QuotaException
   */
  public Folder getFolder( Document document, 
          boolean create, boolean useAccessControl )
          throws AccessException, ApplicationException, DatastoreException,
          QuotaException {
    
    Value folderPath = document.getProperty( "FlyerFolder" );
    // Documents without a FlyerFolder property get their folder under "documents".
    String path = ( folderPath != null ? 
            folderPath.stringValue() : 
            "documents" );
    
    Folder folder = getFolder( new Path( path ), document, create );
    
    if ( folder != null ) {
      
      Document folderDocument = folder.getDocument();
      
      if ( useAccessControl ) {
        
        // An access level below 2 on the folder document denies opening it.
        if ( application.getAccessManager().getAccess( folderDocument ) < Access.READ ) {
          throw new AccessException( 
                  new LocalizedString( "Error", "Insufficient rights to open the document" ) );
        }
        
      }
      
      // Records the requesting document as host, also for folders found without creating them.
      folder.setHost( document );
      
    }
    
    return folder;
  
  }
  
  
  
  
  /**
   * Auto updates the datastore
   * 
   * @throws ApplicationException
   * @throws DatastoreException 
   */
  private void autoUpdate()
		throws ApplicationException, DatastoreException {

		int version = config.getVersion();
    
    // Upgrade to version 2: folders linked to a document are renamed to the text of that link,
    // matching the naming used by getFolder(Path, ...).
    if ( version < 2 ) {
      
      // Update 2: Use link as document name
      Query query = Query.create( false, "Folder" );
      query.add( Query.exp( "Document", "!=", new Value( Value.DOCUMENT_LINK ) ) );
      query.add( Query.exp( "SubFolders", "!=", new Value( Value.COLLECTION ) ) );
      
      CollectionDocument folderDocuments = datastore.query( query );
      
      for ( int i = 0; i < folderDocuments.getDocumentCount(); ++i ) {
        
        Document folderDocument = folderDocuments.getDocument( i );
        
        if ( !folderDocument.getValue( "Document" ).isNull() ) {
          // Is linked to another document
          String newName = folderDocument.documentLinkValue( "Document" ).toString().replace( '/', '_' );
          String oldName = folderDocument.stringValue( "Name" );
          // Renames and saves only when the names differ, so running the upgrade again changes
          // nothing.
          if ( !StringUtils.equal( newName, oldName, true, true, false ) ) {
            // Some adjusting needed
            folderDocument.setValue( "Name", newName );
            folderDocument.save( true );
          }
        }
 
      }
      
		}
    
    // The version is stored even when no upgrade step ran, so it is written only once.
    if ( currentVersion != version ) {
      config.setVersion( currentVersion );
    }
    
	}
  
  
  
  
  /**
   * Returns the flyer configuration.
   * 
   * @return flyer configuration
   */
  public FlyerConfig getFlyerConfig() {
    return config;
  }
  
  
  
  
  
  /**
   * The flyer module manages both: The document store with the documents and
   * the file system. Documents are by default not visible if they are not
   * directly linked to one of those folders. So if a document is stored in a
   * Flyer folder, normally, that is sufficient that the user can access the
   * document, too. In the case when the document is the folder's document, the
   * document cannot be viewed separately, as it cannot be found in the main
   * view directly. Because of that, access rights of a folder object are
   * computed from the document for which the folder was created. If a folder
   * gets its access rights this way, it cannot have its access rights defined
   * separately.
   * <br/><br/>
   * The rule is added to the host application's access rule list by the
   * constructors.
   *
   */
  private AccessRule createDynamicAccess() {
    return new AccessRule() {
      
      private static final long serialVersionUID = 1L;
      
      @Override
      public byte evaluate( Document document ) {
        
        // Only Folder documents are decided here; every other type gets 0 from this rule.
        if ( document.getType().equals( "Folder" ) ) {
        
          Application application = document.getApplication();
          
          if ( !document.getValue( "Document" ).isNull() ) {
          
            // Follow link; ignore access
            try {
              // Follows the link with access checks off, so the folder takes the access the user
              // has to the linked document.
              Document master = document.followLink( "Document", false );
              // A folder linked to itself is logged and gets no access from this rule, since
              // reading access from it again would loop through this rule.
              if ( master.equals( document ) ) {
                // This can happen for instance if someone assigns a folder the
                // document the folder manages itself.
                application.log( "Dynamic Access Rule for Flyer Folder discovered a loop in document " + document + " in field 'Document'" );
                return Access.ACCESS_DENIED;
              }
              return application.getAccessManager().getAccess( master );
            } catch ( AccessException | DataNotFoundException e ) {
              // A missing or unreadable linked document gives no access.
              return Access.ACCESS_DENIED;
            }
          
          } else {
            
            Folder folder = FlyerOne.this.getFolder( document.intValue( "Id" ) );
            
            if ( folder != null ) {
              
              Folder parentFolder = folder.getParent();
              
              if ( parentFolder != null && parentFolder.getDocument() != null ) {
              
                // Folders without a linked document take their parent's access, recursively up to
                // root; root itself falls through to 0 here.
                return evaluate( parentFolder.getDocument() );
                
              }
              
            }
            
          }
        
        }
        return Access.ACCESS_DENIED;
      }
    };
  }

  
  /**
   * Returns the flyer configuration.
   */
  public FlyerConfig getConfig() {
    return config;
  }
  
  
  
  
  
  /**
   * Checks for the folder id auto number.
   * 
   * @param autoNumbers 
   */
  public void initAutoNumbers( AutoNumbers autoNumbers ) {

    // The folder id counter is created once per client: an existing "Flyer_FolderId" definition is
    // loaded, otherwise one starting at 1 is saved.
    if ( !autoNumbers.contains( application.getClientId(), "Flyer_FolderId" ) ) {

      try {

        // Autonumber configuration
        Document definition = application.createDocument( "Settings", "AutoNumber" );

        try {
          definition.setValue( "Name", "Flyer_FolderId" );
          definition = application.getDocument( definition.createDocumentLink() );
        } catch ( DataNotFoundException ex ) {
          // Create one
          definition.setValue( "CurrentNumber", "1" );
          definition.setValue( "UseCurrentNumber", true );
          definition.setValue( "NumberFormat", "${AUTO}" );
          definition.setValue( "AutoCheckExistence", true );
          definition.save( true );
        }
        autoNumbers.add( new AutoNumber( definition ) );

      } catch ( Exception ex ) {
        application.log( ex );
      }

    }

  }  
  

  
  
  /**
   * Checks for the datastore.
   * 
   * @param application 
   */
  public void initDatastore( Application application ) {

    // Datastore for folders
    datastore = application.getDatastore( "Flyer" );

    // The server's table check setting decides the second flag passed to checkStructure.
    if ( Server.isTableCheck() ) {
      datastore.checkStructure( false, true );
    } else {
      datastore.checkStructure( false, false );
    }
    
  }  
  

  
  /**
   * Checks for the root and home folders.
   */
  public void initRoot() {

    try {

      // 0) Root folder
      Folder root = getFolder( 0 );

      // Creates the root with id 0, owned by the superuser, giving the owner level 5 and level 2
      // to the last group in the rights.
      if ( root == null ) {


        // Initialize folder system
        root = new Folder( application.createDocument( "Flyer", "Folder" ), this );

        Document document = root.getDocument();
        document.setAccessRights( new IndividualAccessRights( 
                User.SUPERUSER.intValue(), 0, 0, 
                Access.ALL_RIGHTS, Access.ACCESS_DENIED, Access.ACCESS_DENIED, 
                Access.READ ) );

        document.setValue( "Id", 0 );
        document.setValue( "Name", "root" );
        document.setValue( "Description", "Root" );


        try {

          document.save( true );

        } catch ( ApplicationException ex ) {
          application.log( ex, "Cannot save root folder." );
          // A failed root save becomes an unchecked exception, which the outer catch logs, so
          // startup goes on without a root.
          throw new NullPointerException( "Cannot save root folder: " + 
                  ex.getMessage() );
        }

      }

      // Home folder
      Folder home = null;
      // The "home" folder is made as a SubFolders child of root with the same rights as root.
      if ( !root.hasFolder( "home" ) ) {

        // Initialize folder system
        home = new Folder( root.getDocument().createNew( "SubFolders" ), this );

        Document document = home.getDocument();
        document.setAccessRights( new IndividualAccessRights( 
                User.SUPERUSER.intValue(), 0, 0, 
                Access.ALL_RIGHTS, Access.ACCESS_DENIED, Access.ACCESS_DENIED, 
                Access.READ ) );

        document.setValue( "Name", "home" );
        document.setValue( "Description", "Home" );

        try {

          document.save( true );

        } catch ( ApplicationException ex ) {
          application.log( ex, "Cannot save home folder." );
          throw new NullPointerException( "Cannot save home folder: " + 
                  ex.getMessage() );
        }

      } else {

        home = root.getFolder( "home" );

      }

    } catch ( Exception ex ) {
      application.log( ex, "Error initializing the flyer datastore." );
    }

    
  }  
  
  
  /**
   * Returns the flyer backend.
   * 
   * @return backend
   */
  public FlyerBackend getBackend() {
    return backend;
  }
  
  
  public FlyerUtils getUtils() {
    // Looked up lazily because the component may not be available when the constructor runs.
    if ( utils == null ) {
      utils = application.getComponentOfType( FlyerUtils.class );
    }
    return utils;
  }
  
  
  /**
   * If the folder that pertains the given flyer folder was to be deleted, call
   * this method.
   * 
   * @param folderId
   */
  public void wasDeleted( int folderId ) {
    
    Folder.deleteFiles( folderId );
    
  }
  
  
  /**
   * Get the flyer engine instance for the given application.
   * 
   * @param application
   * @return one
   */
  public static FlyerOne getInstance( Application application ) {
    return Flyer.getInstance( application ).getFlyerOne();
  }  
  
  
  
  /**
   * Returns the folders of the flyer managed file system matching the given
   * name. Waring: This method might consume large amounts of memory as all
   * results are loaded at the same time.
   *
   * @param name of the folders (field 'Name'); if empty all folders are returned
   * @param operator how to compare the name, must not be <>null</>
   * @param useAccessControl if access rights are to be enforced
   */
  public Iterable<Folder> getFoldersForName( String name, 
      Comparator.Type operator, boolean useAccessControl ) {
    
    List<Folder> result = new ArrayList<Folder>();
    
    Query query = Query.create( useAccessControl, "Folder" );
    // A null or empty name adds no filter, so every folder visible under the access setting is
    // loaded into memory.
    if ( J.notEmpty( name ) ) {
      query.add( Query.exp( "Name", operator, new Value( name ) ) );
    }
    
    for ( Document document : datastore.query( query ) ) {
      Folder folder = new Folder( document, this );
      result.add( folder );
    }
    
    return result;
    
  }
  
  
  
}
