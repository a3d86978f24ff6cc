/*
 * Holds one client's CalDAV settings: a default named period and two maps that translate category
 * names between internal and external form. reload reads them from the Clients datastore document
 * linked as "Clients", "Caldav", "Default" and rebuilds both maps. getInstance gets a client's
 * configured component through the Server. Until a reload succeeds, the period is THIS_MONTH and
 * both maps are empty.
 */
package com.cyteto.v20.collab.caldav;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ClientComponent;
import com.cyteto.v20.common.constants.NamedPeriod;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.multiclient.ClientId;

import java.util.HashMap;
import java.util.Map;

/**
 * CaldavConfig encapsulates the configuration settings for Caldav
 */
public class CaldavConfig implements ClientComponent {

	private ClientId clientId;
	private NamedPeriod defaultPeriod = NamedPeriod.THIS_MONTH;
	/**
	 * The inbound map goes from external to internal names and the outbound map from internal to
	 * external; reload fills both from the same entries.
	 */
	private Map<String, String> categoryMappingInbound = new HashMap<String, String>();
	private Map<String, String> categoryMappingOutbound = new HashMap<String, String>();
	
	
	public CaldavConfig(ClientId clientId) {
		
		this.clientId = clientId;
		
	}
	

	@Override
	public ClientId getClientId() { return clientId; }
	
	public NamedPeriod getDefaultPeriod() { return defaultPeriod; }
	public void setDefaultPeriod(NamedPeriod defaultPeriod) { this.defaultPeriod = defaultPeriod; }
	


	@Override
	public void reload() {
		
		Datastore datastore = Server.getServer().getDatastore("Clients");
		DocumentLink link = new DocumentLink("Clients", "Caldav", new Value("Default"));
		// Access control is switched off on the link, so the load is not subject to access checks.
		link.setAccessControl(false);
		
		try {
			
			Document document = datastore.load(clientId.getId(), link).getDocument();
			
			try {
				// If the period name cannot be resolved, the logged exception leaves the previous
				// defaultPeriod in place.
				defaultPeriod = NamedPeriod.forName(document.stringValue("DefaultPeriod"));
			} catch (ClassNotFoundException ex) {
				BsmLogger.log(ex);
			}
			
			// The maps are cleared only after the document has loaded, so a missing document or
			// refused access keeps the earlier mappings.
			categoryMappingInbound.clear();
			categoryMappingOutbound.clear();
			
			for (Value value : document.collectionValue("CategoryMapping")) {
				String mapping = value.stringValue();
				// Entries without "=" are logged and skipped. Each valid entry goes into both
				// maps, and a later entry with the same key overwrites an earlier one.
				if (mapping.indexOf('=') != -1) {
					String internal = J.beforeFirst(mapping, "=");
					String external = J.afterFirst(mapping, "=");
					categoryMappingInbound.put(external, internal);
					categoryMappingOutbound.put(internal, external);
					
				} else {
					
					BsmLogger.logger.fatal("Invalid CategoryMapping mapping: " + mapping + ". Syntax: internal=external");
					
				}
			}
			
		} catch (DataNotFoundException ex) {
			BsmLogger.log(ex);
		} catch (AccessException ex) {
			BsmLogger.log(ex);
		}

	}
	
	
	public static CaldavConfig getInstance(String clientId) {
		return Server.getServer().getComponentOfType(clientId, CaldavConfig.class);
	}


	/**
	 * The live maps are returned, and reload clears and refills these same instances, so callers
	 * that hold them see the new contents.
	 */
	public Map<String, String> getCategoryMappingInbound() {
		return categoryMappingInbound;
	}


	public Map<String, String> getCategoryMappingOutbound() {
		return categoryMappingOutbound;
	}
	
	

}
