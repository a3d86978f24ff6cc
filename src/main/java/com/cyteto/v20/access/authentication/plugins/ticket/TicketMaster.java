/*
 * Redeems a single-use ticket. check refuses tickets this instance has already seen, loads the
 * matching document with access control off and judges its age through TicketCreator. It then
 * deletes the document and records the ticket as used, whether or not the delete worked.
 */
package com.cyteto.v20.access.authentication.plugins.ticket;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

import java.util.Map;
import java.util.WeakHashMap;

public class TicketMaster implements ServerComponent {
	
	private boolean operate = true;
	
	/**
	 * Weak keys let an entry go once nothing else holds the ticket string; the deleted document is
	 * what stops a ticket from loading again.
	 */
	private Map<String,Object> usedTickets = new WeakHashMap<String,Object>();
	
	private TicketCreator ticketCreator;
	
	public TicketMaster( TicketCreator ticketCreator ) {
		this.ticketCreator = ticketCreator;
	}
	
	public synchronized boolean check( Application application, String ticket ) {
		
		if ( ! operate ) {
			return false;
		}
		
		if (  usedTickets.containsKey( ticket ) ) {
			return false;
		}
		
		Document ticketDocument = load( application, ticket );
		// No document means the ticket was never issued or was already redeemed or cleaned up, so
		// it is refused.
		if ( ticketDocument == null ) {
			BsmLogger.logger.fatal( "Invalid ticket: '" + ticket + "'" );
			return false;
		}
		
		// Validity is read before deletion, so an expired ticket is still consumed.
		boolean valid = ticketCreator.isValid( ticketDocument );
		
		try {
			ticketDocument.delete( true, true, "Shredder" );
		} catch (Exception ex) {
			BsmLogger.logger.fatal( "Error deleting authentication ticket", ex );
		} finally {
			usedTickets.put( ticket, Boolean.TRUE );
		}
		
		return valid;
		
	}

	private Document load( Application application, String ticket ) {
		
		DocumentLink link = new DocumentLink(
			TicketMasterTemplates.DATASTORE_NAME,
			TicketMasterTemplates.TICKET_DOCUMENT_TYPE,
			new Value( ticket ) );
		
		link.setAccessControl( false );
		
		try {
			return application.load(
				"0", link );
			
		} catch (DataNotFoundException ex) {
			return null;
		} catch ( Exception ex ) {
			BsmLogger.logger.fatal( "Error loading authentication tickets", ex );
			return null;
		}
		
	}
	
	@Override
	public void reload() {
	}

	
	
}
