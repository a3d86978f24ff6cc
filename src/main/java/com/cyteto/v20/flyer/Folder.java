/*
 * Wraps a datastore "Folder" document as one node in a tree of folders linked by "Parent", and
 * ties each folder to a file store that the FlyerOne backend keys by the folder's id and client
 * id. Navigation (cd, getParent, getFolder) resolves names through datastore queries on "Name" and
 * "Parent". File operations go through FileSystem and FileHistory, then clear the cached quota,
 * and addFile also fires the host's "FlyerFilesChanged" action. The quota is summed lazily from
 * each file's current revision. Host documents may supply actions that rename uploaded and
 * downloaded files.
 */
package com.cyteto.v20.flyer;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.flyer2.BackendProblem;
import com.cyteto.v20.flyer2.FileHistory;
import com.cyteto.v20.flyer2.FileRevision;
import com.cyteto.v20.flyer2.FileSystem;
import com.cyteto.v20.flyer2.LockException;
import com.cyteto.v20.flyer2.QuotaException;
import com.cyteto.v20.flyer2.base.FlyerReply;
import com.cyteto.v20.flyer2.index.OfflineIndex;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.NumberUtils;
import com.cyteto.v20.util.ObjectUtils;
import com.cyteto.v20.util.file.RelativeFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class Folder implements Definitions {


	private Document document;
	private FlyerOne flyer;
	private Application application;
	/**
	 * Lazily built cache; null means getQuota must sum it again, so every change to files sets it
	 * back to null through recalculateQuota.
	 */
	private Quota quota;
	/**
	 * Optional directory that addFile puts in front of every new file name; deleteFile does not
	 * use it.
	 */
	private String currentDir;
	/**
	 * Document whose "FlyerFilesChanged" property filesChangedEvent runs; newFolder stores it in a
	 * child's "Document" field.
	 */
	private Document host;


	public Folder( Document folder, FlyerOne flyer ) {
		this.document = folder;
		this.flyer = flyer;
		// The application is taken from the wrapped document, so every query and log call here
		// runs in that document's application.
		application = document.getApplication();
	}


	public Folder( Document folder ) {
		// Uses the FlyerOne instance registered for the folder's application.
		this( folder, FlyerOne.getInstance( folder.getApplication() ) );
	}


	public Folder getParent() {
		if( isRoot() ) {
			return null;
		} else {
			DocumentLink parentLink =
					document.documentLinkValue( "Parent" );
			// Access control is switched off on the link, so a user can reach the parent even
			// without rights on it; an AccessException is therefore not expected, and null is
			// returned if one occurs anyway.
			parentLink.setAccessControl( false );
			try {
				return new Folder( application.getDocument( parentLink ), flyer );
			} catch( AccessException ex ) {
				// should not occur.
				return null;
			} catch( DataNotFoundException ex ) {
				application.log( ex );
				// A missing parent document is logged and then raised as an unchecked
				// NullPointerException carrying a localized message.
				throw new NullPointerException( Loc.error( "Datastore access problem" ).toString( application ) );
			}
		}
	}


	public Folder getRoot() {
		return getFlyer().getRoot();
	}


	/**
	 * Folder is root.
	 * @return true, if folder is root.
	 */
	public boolean isRoot() {
		// A folder is the root exactly when its "Parent" value is null, so the tree has no depth
		// limit other than following this link.
		return document.getValue( "Parent" ).isNull();
	}


	public boolean isHomes() {
		Folder parent = getParent();
		// True only for the folder named "home" that sits directly under the root.
		return parent != null
				&& parent.isRoot()
				&& document.stringValue( "Name" ).equals( "home" );
	}


	/**
	 * Folder is home of the current user.
	 */
	public boolean isHome() {
		Folder parent = getParent();
		// "Name" is read as an int and compared with the current user id; for example, folder "42"
		// under /home is the home of user 42.
		return parent != null
				&& parent.isHomes()
				&& document.intValue( "Name" ) == application.getUserId();
	}


	public Folder cd( Path path ) {
		Folder current = this;
		// Absolute paths restart at the root and relative ones start here. "." is skipped and ".."
		// goes up, so "../docs" from /a/b gives /a/docs. Any missing component, including ".." at
		// the root, makes the whole result null.
		if( !path.isRelative() ) {
			current = getRoot();
		}
		for( int i = 0; i < path.size(); i++ ) {
			String component = path.getComponent( i );
			if( !component.equals( "." ) ) {
				if( component.equals( ".." ) ) {
					current = current.getParent();
				} else {
					current = current.getFolder( component );
				}
			}
			if( current == null ) {
				return null;
			}
		}
		return current;
	}


	public Folder getFolder( String name ) {
		try {
			// With create false, newFolder is never called, so the QuotaException branch is not
			// expected.
			return getFolder( name, false );
		} catch( QuotaException ex ) {
			return null; // not possible
		}
	}


	public Folder getFolder( String name, boolean create )
			throws QuotaException {
		// The query finds folders of this name anywhere in the datastore, without access control,
		// and the loop keeps only the one whose "Parent" links here; if several match, the last
		// one wins.
		CollectionDocument result = getFoldersOfName( name );
		Document childFolderDocument = null;
		Value thisLink = new Value( new DocumentLink( document ) );
		for( Document folderDocument : result ) {
			if( J.equal( folderDocument.get( "Parent" ), thisLink ) ) {
				childFolderDocument = folderDocument;
			}
		}
		if( childFolderDocument == null && create ) {
			try {
				// The name doubles as the description.
				return newFolder( name, name );
			} catch( DuplicateKeyException ex ) {
				// Created meanwhile by someone else; use the existing folder
				application.log( ex );
				// A concurrent creation is logged and then resolved by looking the folder up again
				// without creating it.
				return getFolder( name, false );
			}
		}
		return childFolderDocument == null ? null :
				new Folder( childFolderDocument, flyer );
	}


	public boolean hasFolder( String name ) {
		try {
			return getFolder( name, false ) != null;
		} catch( QuotaException ex ) {
			return false;
		}
	}


	public Folder newFolder( String name, String description )
			throws DuplicateKeyException, QuotaException {
		// Checks the name before creating, so a second folder of the same name under this parent
		// is refused with DuplicateKeyException.
		if( hasFolder( name ) ) {
			throw new DuplicateKeyException(
					new LocalizedString(
							"Flyer",
							"Folder '$0' already exists in '$1'Folder",
							name, toString() ) );
		}

		Folder folder = new Folder(
				document.createNew( "SubFolders" ), flyer );
		application.getAccessManager().setOwner( folder.document, application.getUser() );
		folder.document.setValue( "Name", name );
		folder.document.setValue( "Description", description );
		folder.document.setValue( "Document", new Value( getHost() ) );
		try {
			// Save failures are passed to application.handle, and the unsaved folder is still
			// returned.
			folder.document.save( true );
			folder.recalculateQuota();
		} catch( ApplicationException ex ) {
			application.handle( ex, "Assertion failed: cannot create folder "
					+ name );
		} catch( DatastoreException ex ) {
			application.handle( ex, "Assertion failed: cannot create folder "
					+ name );
		}

		return folder;
	}


	public boolean delete()
			throws AccessException, ApplicationException {
		try {
			// Stored files are purged before the document is deleted; if purging fails, the method
			// returns false and the document is left in place.
			FileSystem fileSystem = getFileSystem( false );
			if( fileSystem != null )
				fileSystem.purge();
			try {
				// Deletes the document together with its dependents, archiving through the default
				// archive manager.
				return document.delete( true, true, ArchiveManagerContainer.DEFAULT );
			} catch( DatastoreException ex ) {
				application.log( ex, "Cannot delete folder " + this );
					return false;
			}
		} catch( BackendProblem ex ) {
			application.log( ex, "Cannot delete folder " + this );
				return false;
		} catch( QuotaException ex ) {
			application.log( ex, "Cannot delete folder " + this );
				return false;
		}
	}


	public int countFiles() {
		return getFiles().length;
	}


	public int countFolders( boolean accessControl ) {
		return getFolders( accessControl ).length;
	}


	public Folder[] getFolders( boolean accessControl ) {
		Query query = Query.create( accessControl, "Folder" );
		// Finds direct children only, and respects access control when asked; a null query result
		// yields an empty array.
		query.add( Query.exp( "Parent", "=", new Value( document ) ) );
		CollectionDocument subFolders =
				application.perform( query, "Flyer" );
		List<Folder> result = new ArrayList<Folder>();
		for( int i = 0; subFolders != null && i < subFolders.getDocumentCount(); i++ ) {
			result.add( new Folder( subFolders.get( i ), flyer ) );
		}
		Folder[] folders = new Folder[result.size()];
		return result.toArray( folders );
	}


	public CollectionDocument getFoldersOfName( String name ) {
		// No access control here, so getFolder can find children the user may not see.
		Query query = Query.create( false, "Folder" );
		query.add( Query.exp( "Name", "=", new Value( name ) ) );
		return application.perform( query, "Flyer" );
	}


	public FlyerOne getFlyer() {
		return flyer;
	}


	public void setCurrentDir( String currentDir )
			throws FileNotFoundException {
		// Only stores the value; nothing here checks the directory, despite the declared
		// exception.
		this.currentDir = currentDir;
	}


	public String getCurrentDir() {
		return currentDir;
	}


	public Quota getQuota() {
		if( quota == null ) {
			// A backend failure while opening the file system leaves the quota at this starting
			// value, as for a folder without files.
			quota = new Quota( 0, 0.0 );
			FileSystem fileSystem = null;
			try {
				fileSystem = getFileSystem( false );
			} catch( Exception ex ) {
				// assume no file system
			}
			if( fileSystem != null ) {
				for( FileHistory fileHistory : fileSystem ) {
					// Only the current revision of each history is counted, not older revisions.
					quota.add( fileHistory.getCurrent() );
				}
			}
		}
		return quota;
	}


	public void recalculateQuota() {
		quota = null;
	}


	public Document getDocument() {
		return document;
	}


	/**
	 * files and prefixes are read by the same index, so prefixes needs at least as many entries as
	 * files. Each file is renamed, placed under subdir, committed and counted; a failure is logged
	 * and the loop continues. With no host action, subdir "in", prefix "p" and file "a.txt" give
	 * "in/p_a.txt", and addFile then adds currentDir if one is set.
	 */
	public int upload( List<File> files, List<String> prefixes,
			MemoryLog log, String subdir, User committer, String comment ) {
		int result = 0;
		for( int i = 0; i < files.size(); i++ ) {
			File file = files.get( i );
			String prefix = prefixes.get( i );
			try {
				String fileName = createUploadFilename( file, prefix );
				if( subdir != null ) {
					fileName = subdir + "/" + fileName;
				}
				InputStream in = new FileInputStream( file );
				try {
					addFile( fileName, in, committer, comment );
				} finally {
					in.close();
				}
				// The comparison uses the name after subdir was added, so any upload into a subdir
				// is reported as renamed.
				if( file.getName().equals( fileName ) ) {
					log.log( LogLevel.INFO, new LocalizedString(
							"Flyer",
							"File '$0' was successfully loaded up",
							file.getName() ) );
				} else {
					log.log( LogLevel.INFO, new LocalizedString(
							"Flyer",
							"File '$0' was successfully loaded up and renamed to '$1'",
							file.getName(),
							fileName ) );
				}
				result++;
			} catch( IOException ex ) {
				log.log( LogLevel.ERROR,
						new LocalizedString( "Flyer", "Error copying file" ),
						new BsmException( ex ) );
			} catch( QuotaException ex ) {
				log.log( LogLevel.ERROR,
						new LocalizedString( "Flyer", "Error copying file" ), ex );
			} catch( LockException ex ) {
				log.log( LogLevel.ERROR,
						new LocalizedString( "Flyer", "Error copying file" ), ex );
			} finally {
				// The uploaded temporary file is deleted whether or not the commit succeeded.
				file.delete();
			}
		}
		// The offline index is scheduled to regenerate once per batch, after the loop.
		OfflineIndex.sheduleRegenerate();
		return result;
	}


	private String createUploadFilename( File file, String prefix ) {
		String result = file.getName();
		try {
			boolean useAccessControl = false;
			// The host is reached through the "Document" link without access control, not through
			// the host field.
			Document host = document.followLink( "Document", useAccessControl );
			Value uploadFilenameAction = null;
			if( host != null ) {
				uploadFilenameAction = host.getProperty(
						"UploadFilenameAction" );
			}
			if( uploadFilenameAction != null ) {
				Map<String, Object> data = new HashMap<String, Object>();
				data.put( "document", host );
				data.put( "file", file );
				data.put( "prefix", prefix );
				// The action receives host, file and prefix in the map and must put the new name
				// under "result"; the prefix is then not applied here, and the returned name is
				// whatever the action left there.
				application.performAction( uploadFilenameAction.stringValue(),
						data );
				return (String) data.get( "result" );
			} else if( prefix != null ) {
				// Without an action, "p" and "a.txt" give "p_a.txt"; a null prefix keeps the plain
				// file name.
				result = prefix + "_" + result;
			}
		} catch( DataNotFoundException ex ) {
			// no host
		} catch( Exception ex ) {
			// Any failure other than a missing host is logged, and the name built so far is kept.
			application.log( ex );
		}
		return result;
	}


	public String createDownloadFilename( File file ) {
		// Defaults to the full relative path; a host "DownloadFilenameAction" may replace it
		// through the "result" entry of the map.
		String result = file.getPath();
		try {
			boolean useAccessControl = false;
			Document host = document.followLink( "Document", useAccessControl );
			Value downLoadFilenameAction = null;
			if( host != null ) {
				downLoadFilenameAction = host.getProperty(
						"DownloadFilenameAction" );
			}
			if( downLoadFilenameAction != null ) {
				Map<String, Object> data = new HashMap<String, Object>();
				data.put( "document", host );
				data.put( "file", file );
				application.performAction( downLoadFilenameAction.stringValue(),
						data );
				result = (String) data.get( "result" );
			}
		} catch( DataNotFoundException ex ) {
			// no host
		} catch( Exception ex ) {
			application.log( ex );
		}
		return result;
	}


	@Override
	public String toString() {
		return document.stringValue( "Name" );
	}


	public Document getHost() {
		return host;
	}


	public void setHost( Document host ) {
		this.host = host;
	}


	private void filesChangedEvent() {
		// Does nothing without a host set through setHost or without the property; a failing
		// action is logged and does not undo the commit.
		Value flyerFilesChangedAction =
				host == null ? null :
						host.getProperty( "FlyerFilesChanged" );
		if( flyerFilesChangedAction != null ) {
			try {
				application.performDocumentAction(
						host, flyerFilesChangedAction.stringValue() );
			} catch( Exception ex ) {
				application.log( ex );
			}
		}
	}


	public boolean hasFile( RelativeFile file ) {
		try {
			FileSystem fileSystem = getFileSystem( false );
			if( fileSystem == null )
				return false;
			FileHistory fileHistory =
					fileSystem.getFileHistory( file, false );
			if( fileHistory == null )
				return false;
			// A history can exist with no revisions, so the file counts as present only when at
			// least one revision is stored.
			return fileHistory.size() > 0;
		} catch( QuotaException ex ) {
			return false;
		}
	}


	public File[] getFiles() {
		List<File> files = new ArrayList<File>();
		try {
			FileSystem fileSystem = getFileSystem( false );
			if( fileSystem != null ) {
				for( FileHistory fileHistory : fileSystem ) {
					// Lists the relative path of every history the file system yields, whatever
					// state its current revision is in.
					files.add( fileHistory.getRelativeFile().getRelativeFile() );
				}
			}
		} catch( QuotaException ex ) {
			// should not occur
		}
		return files.toArray( new File[files.size()] );
	}


	public FlyerReply addFile(
			String name, InputStream content, User committer, String comment )
			throws IOException, QuotaException, LockException {
		FlyerReply reply = new FlyerReply();
		reply.setFolder( this );

		// Unlike the read methods, this creates the file system and the file's history when they
		// are missing.
		reply.setFileSystem( getFileSystem( true ) );

		String relativeName = name;
		if( getCurrentDir() != null ) {
			relativeName = getCurrentDir() + "/" + relativeName;
		}

		reply.setFileHistory( reply.getFileSystem().getFileHistory(
				new RelativeFile( new File( relativeName ) ), true ) );

		String userId = null;
		String clientId = null;
		// A null committer is allowed and leaves the user and client ids null in the revision.
		if( committer != null ) {
			userId = NumberUtils.formatInt( committer.getId() );
			clientId = committer.getClientId();
		}

		// The revision's time comes from application.now(), so it follows the application clock.
		reply.setFileRevision( reply.getFileHistory().commit(
				content,
				application.now().getTime(),
				comment,
				clientId,
				userId ) );

		// Quota is cleared before the change event, so actions run by the event see the new
		// totals.
		recalculateQuota();

		filesChangedEvent();

		return reply;
	}


	public FileSystem getFileSystem( boolean create )
			throws QuotaException, BackendProblem {
		// The backend keys file systems by the folder's "Id" and the client id of its document, so
		// folders must have distinct ids.
		return flyer.getBackend().getFilesystem(
				getId(),
				document.getClientId(),
				create );
	}


	public void deleteFile(
			String name, String clientId, String userId )
			throws IOException, BackendProblem, LockException {
		try {
			FileSystem fileSystem = getFileSystem( false );
			if( fileSystem != null ) {
				// The name is taken relative to the folder root, without currentDir, unlike
				// addFile.
				FileHistory fileHistory = fileSystem.getFileHistory(
						new RelativeFile( new File( name ) ), false );
				if( fileHistory != null ) {
					// A missing file system or history is silently ignored, but the index is
					// scheduled to regenerate in every case.
					fileHistory.delete( clientId, userId );
					recalculateQuota();
				}
			}
		} catch( QuotaException ex ) {
			// should not occur
		}
		OfflineIndex.sheduleRegenerate();
	}


	public static void deleteFiles( int folderId ) {
		// not implemented
	}


	public String getName() {
		// If "Name" parses as a document link, the caption of the linked document is shown instead
		// of the raw value.
		String name = document.stringValue( "Name" );
		try {
			DocumentLink link = new DocumentLink( name );
			name = application.getCaption( link );
		} catch( MalformedDocumentLinkException ex ) {
			// name is a string, not a document link
		}
		return name;
	}


	public String getDescription() {
		return document.stringValue( "Description" );
	}


	public String getId() {
		return document.stringValue( "Id" );
	}


	/**
	 * Deletes this folder, only if it is empty.
	 * Will obviously not delete a subfolder, and subfolders of subfolders,
	 * if, at any level, there is at least one file.
	 */
	public void deleteIfEmpty( boolean recursively )
			throws ApplicationException, DatastoreException {
		if( recursively ) {
			// Children are handled first, so a folder whose subfolders were all removed can be
			// purged in the same call.
			for( Folder child : getFolders( false ) ) {
				child.deleteIfEmpty( recursively );
			}
		}
		// Only the folder document is shredded; stored files are not purged here.
		if(
				ObjectUtils.isNull( getFolders( false ) ) &&
						ObjectUtils.isNull( getFiles() ) ) {
			purge();
		}
	}


	/**
	 * Shreds the document of this folder.
	 * For deleting the stored files, use
	 * folder.getFileSystem( false ).purge().
	 */
	public void purge()
			throws DatastoreException, ApplicationException {
		BSM.shredder( document );

	}


	public boolean hasFiles() {
		return hasFiles( false );
	}


	public boolean hasFiles( boolean deep ) {
		boolean ret = false;
		// Own files are checked first. With deep set, the search descends subfolders and stops at
		// the first one with files.
		if( countFiles() > 0 ) {
			ret = true;
		} else if( deep ) {
			Folder[] subFolders = getFolders( false );
			for( int i = 0; i < subFolders.length && !ret; i++ ) {
				Folder subFolder = subFolders[i];
				ret = subFolder.hasFiles( true );
			}
		}
		return ret;
	}


	/**
	 * Looks up the file of the given name and returns its download URL.
	 * @param fileName name of the file
	 * @return the URL, or null if there is no such file
	 */
	// let's do a lookup in order not to presume how the file is 
	// structured in the backend.
	public String getFileUrl( String fileName ) {
		String url = null;

		try {
			FileSystem fileSystem = getFileSystem( false );
			if( fileSystem != null ) {
				// Matching uses only the last path component, so when files of the same name sit
				// in different directories, the last one iterated sets the URL. Each match
				// registers its current revision.
				for( FileHistory fileHistory : fileSystem ) {
					File relativeFile =
							fileHistory.getRelativeFile().getRelativeFile();
					if( relativeFile.getName().equals( fileName ) ) {
						// use file.getPath() here (enhances the url correctness)
						String alias = createDownloadFilename( relativeFile );
						String relativeName = HtmlUtils.
								fixSpecialCharsInUrl( alias );
						long fileId = fileHistory.getCurrent().
								registerFile( application, alias );
						// Requires a WebBasedApplication; the result has the form
						// "startFile?f=$APPREG_<fileId>_<name>", and any failure is rethrown as a
						// RuntimeException.
						url = ((WebBasedApplication) application).
								rewrite( "startFile?f=$APPREG_" + fileId + "_" + relativeName );
					}
				}
			}
			return url;
		} catch( Exception ex ) {
			throw new RuntimeException( ex );
		}
	}


	public FileRevision getCurrentVersion( String fileName ) {
		try {
			FileSystem fileSystem = getFileSystem( false );
			if( fileSystem != null ) {
				// Matches by the last path component and returns the first hit, so it may choose a
				// different file than getFileUrl when names repeat.
				for( FileHistory fileHistory : fileSystem ) {
					File relativeFile =
							fileHistory.getRelativeFile().getRelativeFile();
					if( relativeFile.getName().equals( fileName ) ) {
						return fileHistory.getCurrent();
					}
				}
			}
			return null;
		} catch( Exception ex ) {
			throw new RuntimeException( ex );
		}
	}


	public String getInternalName() {
		// Returns the raw "Name" value, without the caption lookup that getName does.
		return document.stringValue( "Name" );
	}


	public void setName( String name ) {
		// Changes only the field value; nothing here saves the document.
		document.setValue( "Name", name );
	}


	public void setDescription( String description ) {
		document.setValue( "Description", description );
	}


	public void setParent( String parent ) {
		// Builds a link to the "Folder" record with this id in the same datastore; like the other
		// setters, it does not save.
		document.setValue( "Parent", new DocumentLink( 
				document.getDatastoreName(),
				"Folder",
				new Value(parent) ));
	}
}
