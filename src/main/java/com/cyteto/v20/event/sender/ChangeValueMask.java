package com.cyteto.v20.event.sender;

import com.cyteto.v20.J;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.event.EventMask;
import com.cyteto.v20.event.constants.EventType;
import com.cyteto.v20.event.mask.BasicMask;
import com.cyteto.v20.util.StringUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Event mask for events which match value changes. The address identifies the
 * document and the value it contains, and the condition for the old and new
 * value.<p/>
 * 
 * The mask consist of the following elements:
 * <ol>
 * <li><b>[Type]</b> Event type, must be 'CHANGEVALUE'
 * <li><b>Datastore</b> Datastore name
 * <li><b>DocumentType</b> Document type
 * <li><b>ID</b> The ID of the document, or a wildcard for 'any'
 * <li><b>Field</b> The field name which identifies the value, or a wildcard for 'any'
 * <li><b>OldValue</b> Old value, or a wildcard for 'any'
 * <li><b>NewValue</b> New value, or a wildcard for 'any'
 * </ol>
 * 
 */
public class ChangeValueMask extends BasicMask{
  


  /**
   * Element indexes into the mask; index 0 is the event type handled by BasicMask.
   */
  public static final int DATASTORE = 1;
  public static final int DOCUMENTTYPE = 2;
  public static final int DOCUMENTID = 3;
  public static final int FIELD = 4;
  public static final int OLDVALUE = 5;
  public static final int NEWVALUE = 6;
  
  private DocumentId documentId;
  /**
   * Separate flag so a null document ID is cached as well and not re-read on every call.
   */
  private boolean documentIdCreated = false;
  
  
  public ChangeValueMask( String datastore, String documentType,
      DocumentId documentId,
      String field, ChangeValueCondition newValue ) throws ParseException {
    
    this( datastore, documentType, documentId, field, null, newValue );
    
  }


  public ChangeValueMask( String datastore, String documentType,
      DocumentId documentId,
      String field, ChangeValueCondition oldValue,
      ChangeValueCondition newValue ) {
    
    // Both conditions are stored in their formatted form, so get(OLDVALUE) and get(NEWVALUE) can
    // be parsed back by ChangeValueCondition.
    super( EventType.CHANGEVALUE, datastore, documentType,
           documentId == null ? null : documentId.toString(),
           field,
           oldValue == null ? null : oldValue.format(),
           newValue.format() );
    
  }


  public ChangeValueMask( String datastore, String documentType,
      DocumentId documentId,
      String field,
      Value oldValue, Value newValue ) throws ParseException {
    
    // Plain values are stored without a comparator prefix or QP encoding; a value that starts with
    // a comparator name or contains QP escapes will read back differently.
    super( EventType.CHANGEVALUE, datastore, documentType,
           documentId == null ? null : documentId.toString(),
           field,
           oldValue == null ? null : oldValue.stringValue(),
           newValue.stringValue() );
    
  }
  

  public ChangeValueMask( EventMask eventMask ) throws ParseException {
    
    super( eventMask );
    checkValidity();
    
  }
  
  
  public ChangeValueMask( String eventMask ) throws ParseException {
    
    super( eventMask );
    checkValidity();
    
  }
  
  
  private void checkValidity() throws ParseException {
    
    // Parsing the new-value condition here makes a malformed mask fail at construction with
    // ParseException. The old value is not checked here; a bad one is only logged when evaluated.
    if ( !isWildcard( NEWVALUE ) ) {
      new ChangeValueCondition( get( NEWVALUE ) );
    }
    if ( getEventType() != EventType.CHANGEVALUE ) {
      // A wrong event type is thrown unchecked, unlike a parse error, so callers catching
      // ParseException do not skip it.
      throw new RuntimeException( "Event type must be 'CHANGEVALUE'" );
    }
    
  }
  
  
  /**
   * Returns all field names that meet the mask condition.
   * 
   * @param document The document that might contain matching fields
   */
  public Collection<String> allFields(Document document) {
    
    // With a wildcard field, every field of the document is a candidate; otherwise the single
    // named field is returned even if the document lacks it.
    if ( isWildcard( FIELD ) ) {
      Collection<String> result = new ArrayList<String>();
      for ( int i = 0; i<document.size(); ++i ) {
        result.add( document.getName( i ) );
      }
      return result;
    } else {
      return Collections.singletonList( get( FIELD ) );
    }
    
  }
  
  
  /**
   * Returns TRUE if this document attributes comply with the mask (except for
   * the value and its conditions).
   * 
   * @param document The document to check
   */
  public boolean isApplicable( Document document ) {
    
    Datastore datastore = document.getDatastore();
    String datastoreName = datastore == null
        ? null : document.getDatastore().getName();
    
    if ( !isWildcard( DATASTORE )
        && !StringUtils.equal( datastoreName, get( DATASTORE ),
            true, true, false ) ) {
      
      return false;
    }
    if ( !isWildcard( DOCUMENTTYPE )
        && !StringUtils.equal( document.getType(), get( DOCUMENTTYPE ),
            true, true, false ) ) {
      
      return false;
    }
    // The ID condition is tested last and only when not a wildcard, so the parsed DocumentId is
    // built only when needed.
    if ( !isWildcard( DOCUMENTID )
        && !document.getId().equalId( getDocumentId() ) ) {
    
      return false;
    }
    return true;
  
  }


  private DocumentId getDocumentId() {
    
    if ( !documentIdCreated ) {
      String idString = get( DOCUMENTID );
      if ( idString == null ) {
        documentId = null;
      } else {
        documentId = new DocumentId( idString );
      }
      documentIdCreated = true;
    }
    return documentId;
    
  }


  /**
   * Returns TRUE if the old value and the new value comply with the address
   * conditions. The caller should make sure this is the same field that this
   * mask addresses. Only the value and its conditions is checked.
   */
  public boolean isValueApplicable( Value oldValue, Value value ) {
    
    return isOldValueApplicable( oldValue ) && isNewValueApplicable( value );
    
  }
  
  
  private boolean isOldValueApplicable( Value oldValue ) {
    
    if ( isWildcard( OLDVALUE ) ) {
      return true;
    } else {
      try {
        ChangeValueCondition condition = new ChangeValueCondition(
            get( OLDVALUE ) );
        return condition.comply( oldValue );
      } catch ( ParseException ex ) {
        BsmLogger.logger.error( "", ex );
        return false;
      } 
    }
    
  }
  
  
  private boolean isNewValueApplicable( Value newValue ) {
    
    if ( isWildcard( NEWVALUE ) ) {
      return true;
    } else {
      try {
        ChangeValueCondition condition = new ChangeValueCondition(
            get( NEWVALUE ) );
        return condition.comply( newValue );
      } catch ( ParseException ex ) {
        BsmLogger.logger.error( "", ex );
        return false;
      }
    }
    
  }
  
  
  /**
   * Value elements are matched by condition, not by string equality, so an including mask value
   * such as "5" is tested against this mask's comparator conditions.
   */
  @Override
  protected boolean isElementIncluded(
      int element, String including ) {
    
    if ( element == OLDVALUE ) {
      return isOldValueApplicable( new Value( including ) );
    
    } else if ( element == NEWVALUE ) {
      return isNewValueApplicable( new Value( including ) );
    
    } else {
      // An empty element in this mask matches anything; otherwise the strings are compared with
      // the same equality options used in isApplicable.
      if ( J.isEmpty( get( element ) ) ) {
        return true;
      } else {
        return StringUtils.equal(
            including, get( element ), true, true, false );
      }
    }
    
  }


}
