/*
 * Runs as a background thread component that deletes queued like documents one at a time.
 * deleteLater only records the client id and document link in an unbounded blocking queue, so
 * callers return at once. run takes each key, reloads the document and deletes it, then asks
 * AllLikes to drop the cached count of the liked document.
 */
package com.cyteto.v20.likes;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.multiclient.MultiClientDocumentKey;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Deleter batches the clean-up of "like" documents in the case that either the
 * user or the referenced document has been deleted.
 * 
 * The deletions are processed in a separate thread.
 */
public class AsyncLikeDeleter extends Thread implements ServerComponent {

	private ComponentApplication application = new ComponentApplication( "0" );

	private LinkedBlockingQueue< MultiClientDocumentKey > queue =
		new LinkedBlockingQueue< MultiClientDocumentKey >();

	public AsyncLikeDeleter() {
		// The thread starts in the constructor, and run loops for ever with no exit condition.
		start();
	}

	public void deleteLater( Document document ) {
		queue.add( new MultiClientDocumentKey( document ) );
	}

	public void deleteLater( String clientId, DocumentLink link ) {
		queue.add( new MultiClientDocumentKey( clientId, link ) );
	}

	public void run() {
		while( true ) {
			try {
				MultiClientDocumentKey key = queue.take();
				// Reloading by key means a like that was already removed raises
				// DataNotFoundException, which is ignored.
				Document document = application.load( key.getClientId(), key.getDocumentLink() );
				document.delete( true, true, "Shredder" );
				// Dirtying after the deletion lets the next count leave this like out. This
				// replaces the zero that AllLikes.wasDeleted may have stored.
				AllLikes.getInstance().dirty( key.getClientId(), document.documentLinkValue( "Document" ) );
			}
			catch( DataNotFoundException ex ) {
				// Do nothing
			}
			catch( InterruptedException ex ) {
				// An interrupt is only logged, and the loop continues waiting on the queue.
				BsmLogger.log( ex );
			}
			catch( Exception ex ) {
				BsmLogger.log( ex );
			}
		}
	}

	@Override
	public void reload() {}

	public static AsyncLikeDeleter getInstance() {
		return Server.getServer().getComponentOfType( AsyncLikeDeleter.class );
	}

}
