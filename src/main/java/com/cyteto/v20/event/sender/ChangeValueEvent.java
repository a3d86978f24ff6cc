/*
 * Carries a single value-change notification. Its address is a ChangeValueMask built from the
 * source document's datastore name, type and id, the changed field, and the old and new values.
 * Its data item collects the changed fields that the manager adds with setValue.
 */
package com.cyteto.v20.event.sender;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.SimpleItem;
import com.cyteto.v20.event.Event;
import com.cyteto.v20.event.EventMask;

import java.text.ParseException;

public class ChangeValueEvent implements Event {
  
  
  private EventMask mask;
  /**
   * Starts empty. ChangeValueEventManager adds every matching changed field here, not only the
   * field named in the mask.
   */
  private SimpleItem data = new SimpleItem( null, null );
  private Document sourceDocument;
  private Application application;
  private Value oldValue;
  private Value newValue;
  
  
  public ChangeValueEvent( Document document, String field,
      Value oldValue, Value value ) {
    
    try {
      // A document without a datastore gives a null datastore name. The new value must be non-null
      // because the mask takes its string value.
      mask = new ChangeValueMask(
          document.getDatastore() == null ? null
                                          : document.getDatastore().getName(),
              document.getType(), document.getId(), field,
              oldValue, value );
    } catch ( ParseException ex ) {
      // The ParseException is rethrown unchecked because this constructor declares no checked
      // exceptions.
      throw new RuntimeException( "", ex );
    }
    sourceDocument = document;
    application = document.getApplication();
    this.oldValue = oldValue;
    newValue = value;
    
  }


  @Override
  public EventMask getEventAddress() {
    return mask;
  }
  
  
  @Override
  public DataItem getData() {
    return data;
  }
  
  
  public void setValue( String field, Value value ) {
    data.set( field, value );
  }
  
  
  @Override
  public Document getSourceDocument() {
    return sourceDocument;
  }
  
  
  @Override
  public Application getApplication() {
    return application;
  }
  
  
  public Value getOldValue() {
    return oldValue;
  }
  
  
  public Value getNewValue() {
    return newValue;
  }

  
}
