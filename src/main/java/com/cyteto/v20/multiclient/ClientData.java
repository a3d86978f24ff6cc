/*
 * Caches data for one client id, chiefly SMTP server configurations. Lookups go through a memory
 * cache keyed by compound keys. getSmtpServer loads a server by name on a miss and stores it.
 * getDefaultSmtpServer works out which name to use on its first call and then keeps the resolved
 * server in a field for the life of the object.
 */
package com.cyteto.v20.multiclient;

import com.cyteto.v20.BSM;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.mail.mail2.SmtpServer;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.collections.Cache;
import com.cyteto.v20.util.collections.MemoryCache;

public class ClientData {
	
	
	/**
	 * The capacity argument is 100. A null from get is treated as a miss by getSmtpServer.
	 */
	private Cache<SimpleCompoundKey,Object> cache = new MemoryCache<>(100);
	   
	
	private String clientId;
	
	
	private SmtpServer defaultSmtpServer;
	
	
	public ClientData(String clientId) {
		this.clientId = clientId;
	}
	

	public String getClientId() {
		return clientId;
	}
	
	
	public Object get(SimpleCompoundKey key) {
		return cache.get(key);
	}
	
	
	public void put(SimpleCompoundKey key, Object item) {
		cache.put(key, item);
	}


	public SmtpServer getSmtpServer(Application application, String name) {
		// A key of ("smtp", name) keeps SMTP entries apart from other items that callers put into
		// the same cache.
		SimpleCompoundKey key = new SimpleCompoundKey("smtp", name);
		SmtpServer smtp = (SmtpServer) get( key );
		if (smtp == null) {
			smtp = SmtpServer.load(application, name);
			put(key, smtp);
		}
		return smtp;
	}


	public Client getClient() {
		return BSM.getClient(clientId);
	}


	public SmtpServer getDefaultSmtpServer(Application application) {
		// Computed only on the first call. Later calls return the stored server even if the
		// configuration has changed, until this ClientData is replaced.
		if (defaultSmtpServer == null) {
			
			/*
			 * 1. lese SMTP server aus dem Client-Profil, falls einer definiert ist
			 * 
			 */
			String name = null;
			
			// The name is resolved in order: first the client's own default SMTP link, then the
			// system configuration's link, and finally the literal "Default". A
			// DataNotFoundException while resolving a link is swallowed, so the next source is
			// tried.
			Client client = getClient();
			if (client != null && client.getDefaultSmtpServer() != null) {

				try {
					name = Links.getFirstKey(application,
							client.getDefaultSmtpServer());
				} catch (DataNotFoundException ex) {
					
				}
			}

			if (name == null) {
				SystemConfig systemConfig = BSM.getSystemConfig();
				if (systemConfig.getDefaultSmtpServer() != null) {
					
					try {
						name = Links.getFirstKey(application, systemConfig.getDefaultSmtpServer());
					} catch (DataNotFoundException ex) {
						
					}
					
				}
			}

			if (name == null) {
				name = "Default";
			}
			
			// The lookup goes through the cache, so a server already loaded under the same name is
			// reused.
			defaultSmtpServer = getSmtpServer(application, name);
			
		}
		
		return defaultSmtpServer;
	}
	

}
