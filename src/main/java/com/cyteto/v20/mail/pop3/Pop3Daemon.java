/*
 * A Quartz-scheduled job that imports POP3 mail for every user of every client, or only client "0"
 * when multi-client mode is off. A single fair permit keeps runs from overlapping, and a failure
 * on one account is logged without stopping the others.
 */
package com.cyteto.v20.mail.pop3;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.cron.base.AbstractCronJob;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.multiclient.Client;
import com.cyteto.v20.multiclient.ClientManager;

import java.util.Iterator;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class Pop3Daemon extends AbstractCronJob {
	
	/**
	 * One fair permit, held for the whole of a run.
	 */
	private static Semaphore running = new Semaphore (1, true);
	

	@Override
	protected void executeImpl (JobExecutionContext context) throws JobExecutionException {
		checkMails ();	
	}
	
	
	/**
	 * Checks mails on external pop3 account and includes them.
	 * Is executed by daemon
	 */
	public static void checkMails () {
		boolean hasSemaphore = false;
		
		try {
			// Waits up to five seconds; if another run still holds the permit, the caller gets a
			// RuntimeException.
			if (!Pop3Daemon.running.tryAcquire (1, 5, TimeUnit.SECONDS)) {
				throw new RuntimeException ("Cannot check POP3 accounts. Reason: check in progress");
			}
			// Set only after the permit is acquired, so finally releases only a permit this call
			// actually took.
			hasSemaphore = true;
			checkMailsImpl ();
		}
		catch (InterruptedException e) {
			// nothing to do
		}
		finally {
		    if (hasSemaphore) {
		    	Pop3Daemon.running.release (1);
		    }
		}
	}

	
	/**
	 * Checks mails on external pop3 account and includes them.
	 * Is executed by daemon
	 */
	private static void checkMailsImpl () {
		// The application of client "0" is used to reach the components for all clients.
		Application application = new ComponentApplication ("0");
		
        ClientManager clientManager = application.getComponentOfType (ClientManager.class);
        DirectoryService directoryService = application.getComponentOfType (DirectoryService.class);
        
        if (clientManager.getMultiClientEnabled ()) {
	        for (Client client:clientManager.getClients ()) {
	        	checkMailsImpl (application, directoryService, client.getId ());
	        }
        }
        else {
        	checkMailsImpl (application, directoryService, "0");
        }
	}	
	
	
	/**
	 * Check mail for each user
	 * @param application
	 * @param directoryService
	 * @param id
	 */
	private static void checkMailsImpl (Application application, DirectoryService directoryService, String id) {
        // for all user of this client, check external pop3 mail
        Iterator<User> i = application.getAccessManager ().getUsers (id);
        while (i.hasNext ()) {
            User user = i.next ();
            // Users who map to no employee document are skipped.
            Document document = directoryService.remapUser (user);
            if (document != null) {
                try {
                	POP3.importPersonalPop3Mail (document);
                }
                catch (Exception ex) {
                    // The failure is logged and the loop moves on to the next user.
                    BsmLogger.logger.fatal ("Error downloading mails from POP3 account for '" + document + "'. Reason: " + ex.getMessage (), ex);
                }
            }
        }
    }
}
