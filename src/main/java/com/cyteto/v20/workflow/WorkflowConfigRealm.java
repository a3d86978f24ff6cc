/*
 * A realm that serves workflow configs from the "WorkflowConfig" datastore, which it opens only
 * after WF.autoUpdate has run on the application. Its find method can choose an alternative config
 * instead of the default one. Candidate configs have ids of the form id plus "-" plus a suffix and
 * are tried in sorted id order. Each candidate's own document is loaded with access control off
 * and tested by the verifier. The first match wins; otherwise, or when no verifier is given, the
 * default lookup by id is used.
 */
package com.cyteto.v20.workflow;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.entity.EntityType;
import com.cyteto.v20.entity.RealmWorld;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.util.EntityUtils;

import java.text.ParseException;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class WorkflowConfigRealm extends AbstractEntityRealm implements ApplicationComponent {
  
  static Logger logger = Logger.getLogger( "workflow" );
  
  public WorkflowConfigRealm( Application application, RealmWorld realmWorld ) {
    super( getDatastore( application ), realmWorld, WorkflowConfigRealmType.BALLOT_CONFIG );
  }


  public void reload() {
    // nothing to do here
  }

  
  /**
   * The update must run before the datastore is fetched, so the realm never opens a datastore that
   * has not been updated.
   */
  private static Datastore getDatastore( Application application ) {
    // update database to latest version before opening it
    WF.autoUpdate( application );
    return application.getDatastore( "WorkflowConfig" );

  }
  
 
  
  /**
   * Loads every entity of the type with findAll, so the cost grows with the number of configs, not
   * with the number of alternatives.
   */
  public Entity find( String clientId, EntityType type, String id, WorkflowConfigVerifier verifier ) {
	  
	List<Entity> list = findAll( type );
	Entity result = null;
	
	// check if there is an alternative workflow config
	if( verifier!=null ) {
		
		// A TreeMap orders candidates by id string. For id "Order", the candidates "Order-B" and
		// "Order-A" are tried as "Order-A" first, while "OrderX" is not a candidate at all.
		SortedMap<String, Entity> sortedAlternativeConfigs = new TreeMap<String, Entity>();
		for( Entity config : list ) {
			if( config.getId()!=null && config.getId().startsWith(id+"-") && !config.getId().equals(id) ) //alternative workflow config
				sortedAlternativeConfigs.put( config.getId(), config );
		}
		
		for( String configName : sortedAlternativeConfigs.keySet() ) {
			try {
				Entity config = sortedAlternativeConfigs.get( configName );
				// An id that cannot be split throws ParseException, which is logged and only skips
				// this candidate.
				Value[] keys = EntityUtils.splitIds( config.getId() );
			    DocumentLink link = new DocumentLink( datastore.getName(), type.getName(), keys );
			    // Access control is switched off so the candidate's document can be read
			    // regardless of the clientId's rights.
			    link.setAccessControl(false);
				Document document = application.getDocument( clientId, link, false );
				if( verifier.matches(document) ) {
					result = config;
					break;
				}
			} catch (AccessException ex ) {
				application.log(ex);
			} catch (DataNotFoundException ex) {
				application.log(ex);
			} catch (ParseException ex) {
				logger.error("Invalid entity id '"+id+"'",ex);
			}
		}
	}

	// Reached when the verifier is null, no candidate exists, or no candidate matched.
	if( result==null ) {
		logger.debug("no alternative workflow config for type:"+type+" id:"+id+" found. Continue with default." );
		result = super.find( clientId, type, id);
	}

	
	return result;
  }
  
  
  
}
