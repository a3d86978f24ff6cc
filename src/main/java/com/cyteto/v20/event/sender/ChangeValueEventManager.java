/*
 * Builds change-value events for documents about to be updated. The constructor registers the
 * manager with the dispatcher. getRoutes caches the dispatcher's CHANGEVALUE routes until
 * notifyListenersChanged clears the cache. beforeUpdate keeps the routes whose mask fits the
 * document's datastore, type and id, and expands each route's fields. It reads old values from the
 * stored copy of the document, which it loads once. It returns a single event holding every
 * changed field that matches any route, or null when none matches. afterInsert does nothing.
 */
package com.cyteto.v20.event.sender;

import com.cyteto.v20.BSM;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.event.EventDispatcher;
import com.cyteto.v20.event.EventRoute;
import com.cyteto.v20.event.EventSender;
import com.cyteto.v20.event.constants.EventType;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ChangeValueEventManager implements EventSender, ServerComponent {


  private EventDispatcher dispatcher;
  private List<EventRoute> routes;


  public ChangeValueEventManager( EventDispatcher dispatcher ) {

    this.dispatcher = dispatcher;

    // Listen to future changes
    dispatcher.registerEventSender( this );

  }


  @Override
  public EventDispatcher getDispatcher() {
    return dispatcher;
  }


  public void afterInsert( Document document ) {
  }
  
  
  public ChangeValueEvent beforeUpdate( Document document ) {
    
    // The stored copy is loaded lazily, at most once per call, and is shared by all routes.
    // loadFailed prevents retrying after an error.
    Document documentBeforeUpdate = null;
    boolean loadFailed = false;
    ChangeValueEvent event = null;
    
    for ( EventRoute route : getRoutes( document ) ) {
      try {
        ChangeValueMask mask = new ChangeValueMask( route.getEventMask() );
        for ( String field : mask.allFields( document ) ) {
          Value value = document.getValue( field );
          if ( documentBeforeUpdate == null && !loadFailed ) {
            try {
              DocumentLink link = new DocumentLink( document );
              link.setDocument( null );
              link.setAccessControl( false );
              documentBeforeUpdate = document.getApplication()
                                             .getDocument( document.getClientId(), link, false );
            } catch ( Exception ex ) {
              // The error is logged and the update goes on. Old values are treated as unknown for
              // the rest of this call.
              BSM.fatal( ex, "Error loading document before update" );
              loadFailed = true;
            }
          }
          // After a failed load the old value is unknown, so only routes with a wildcard old-value
          // condition can still match.
          if ( loadFailed && !mask.isWildcard( ChangeValueMask.OLDVALUE ) ) {
            // Only this route's field loop ends. Later routes are still checked.
            break;
          }
          // If no stored document was found, the old value is null, which complies with any
          // old-value condition.
          Value oldValue = documentBeforeUpdate == null ? null
                                                        : documentBeforeUpdate.get( field );
          // Unchanged fields are skipped even when both conditions would match.
          if ( value.hasChanged() ) {
            if ( mask.isValueApplicable( oldValue, value ) ) {
              // The event is created for the first match, so its mask and old and new values
              // describe that first field. Later matches only add their field to the data item,
              // and a field matched by several routes is simply set again.
              if ( event == null ) {
                event = new ChangeValueEvent(
                    document, field, oldValue, value );
              }
              event.setValue( field, value );
            }
          }
        }
      } catch ( ParseException ex ) {
        // no change event for this route
      }
    }
    return event;

  }


  private Collection<EventRoute> getRoutes(Document document) {

    // This list is rebuilt on every call, unlike the cached CHANGEVALUE routes it filters.
    Collection<EventRoute> result = new ArrayList<EventRoute>();
    for ( EventRoute route : getRoutes() ) {
      try {
        ChangeValueMask mask = new ChangeValueMask( route.getEventMask() );
        if ( mask.isApplicable( document ) ) {
          result.add( route );
        }
      } catch ( ParseException ex ) {
        // skip routes with an invalid mask
      }
    }
    return result;
    
  }


  public Collection<EventRoute> getRoutes() {

    // Null means the cache is stale or not yet built. The scan is done once and then reused.
    if ( routes == null ) {
      routes = new ArrayList<EventRoute>();
      for ( int i = 0; i < dispatcher.size(); i++ ) {
        EventRoute route = dispatcher.getRoute( i );
        if ( route.getEventMask().getEventType() == EventType.CHANGEVALUE ) {
          routes.add( route );
        }
      }
    }
    return routes;

  }


  @Override
  public void notifyListenersChanged() {
    // Clearing the cache makes the next getRoutes call rescan the dispatcher.
    routes = null;
  }
  
  
  @Override
  public void reload() {
    // nothing to reload
  }


  @Override
  public Object getId() {
    // The class object is the id, so every instance of this manager reports the same id.
    return getClass();
  }
  
}
