package com.cyteto.v20.datastore.java;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentException;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.exception.ExceptionFormatter;

import java.util.Vector;

/**
 * In-memory storage of documents identified by their document links
 */
public abstract class JavaStorage {
  
  /**
   * Evaluated before entries is initialised, so subclasses overriding this field value do not
   * affect the initial capacity.
   */
  protected int INITIAL_SIZE = 0;

  protected Application application;
  
  
  public static class Entry {
	String documentType;
	String documentLinkString;
	DocumentLink documentLink;
	
	public Entry( String documentType, String documentLinkString ) {
	  this.documentType = documentType;
	  this.documentLinkString = documentLinkString;
	}	
  }
  

  protected Vector entries = new Vector( INITIAL_SIZE );

  
  public void setApplication( Application application ) {
	this.application = application;
  }

  
  public int size() {
	return entries.size();  
  }
  
  
  public String documentType( int index ) {
	Entry entry = ( Entry )entries.elementAt( index );
	return entry.documentType;
  }

  
  /**
   * The link is parsed lazily and cached; a malformed string is only printed and returns null
   * every time, being reparsed on each call.
   */
  public DocumentLink getLink( int index ) {
	Entry entry = ( Entry )entries.elementAt( index );
	if ( entry.documentLink == null ) {
	  try {
		entry.documentLink = new DocumentLink( entry.documentLinkString );
	  } catch ( MalformedDocumentLinkException ex ) {	      
		System.out.println( ex );
	  }	  
	}
	return entry.documentLink;
  }
  

  /**
   * Retrieves a document by its document link
   * 
   * @param documentLink
   * @return document if found, <code>null</code> otherwise
   */
  public Document getDocument( DocumentLink documentLink ) {
	
	int index = getIndex( documentLink );
	if ( index == -1 ) {
	  return null;
	}
	
	Document document = new DocumentImpl( application );
	document.setType( documentLink.getDocumentType() );
    // The new document is attached to the caller's link before filling, so fillDocument
    // implementations can reach it through the link.
    documentLink.setDocument( document ); 
    try {
      // A fill failure is reported but the partially filled document is still returned.
      fillDocument( document, index );
    } catch ( DocumentException ex ) {
      ExceptionFormatter.handle( ex );
    }
	
    return document;
  }
  

  /**
   * Searches an entry with the specified document link
   * 
   * @param documentLink
   * @return index of the entry, -1 if not found
   */
  protected int getIndex( DocumentLink documentLink ) {
	// Entries match by the string form of the link, so two links with equal text are the same key;
	// the lookup is a linear scan.
	String documentLinkString = documentLink.toString();
    for ( int i = 0; i < entries.size(); i++ ) {
	  Entry entry = ( Entry )entries.elementAt( i );
	  if ( entry.documentLinkString.equals( documentLinkString ) ) {
        return i; 
	  }
	}
	return -1;
  }
  

  /**
   * Inserts a document
   * 
   * @param document
   * @throws DuplicateKeyException if a document with the same link exists
   */
  public void insert( Document document ) throws DuplicateKeyException {
    DocumentLink documentLink = new DocumentLink( document );
    String documentLinkString = documentLink.toString();
	// Duplicate check uses the same string comparison as getIndex, keeping keys unique within this
	// storage.
	for ( int i = 0; i < size(); i++ ) {
	  Entry entry = ( Entry )entries.elementAt( i );
	  if ( entry.documentLinkString.equals( documentLinkString ) ) {
	    throw new DuplicateKeyException( document );
	  }
	}
	Entry entry = new Entry( document.getType(), documentLinkString );
	entry.documentLink = documentLink;
	entries.addElement( entry );
  }
  
  
  /**
   * Deletes a document
   * 
   * @param document
   * @throws DataNotFoundException 
   */
  public void delete( Document document ) throws DataNotFoundException {
    DocumentLink documentLink = new DocumentLink( document );
    String documentLinkString = documentLink.toString();
	for ( int i = 0; i < size(); i++ ) {
	  Entry entry = ( Entry )entries.elementAt( i );
	  if ( entry.documentLinkString.equals( documentLinkString ) ) {
	    // At most one entry can match because insert rejects duplicates, so stopping at the first
	    // hit is enough.
	    entries.removeElementAt( i );
	    return;
	  }
	}
	throw new DataNotFoundException( document, new LocalizedString( "Error", "Error deleting document '$0'", document.toString() ) );
  }

  
  /**
   * Used by the java constructor classes to fill documents 
   * 
   * @param doc
   * @param index
   * @throws DocumentException 
   */
  protected abstract void fillDocument( Document doc, int index ) throws DocumentException;
  

  /**
   * Generates Java code to represent the specified value
   */
  protected static String generateCodeFor( Value value ) {
	String result = value.stringValue();
	// Only types 0 and 8 are quoted; any other value is emitted as its raw string, and quotes
	// and backslashes inside the string are escaped.
	if ( value.getType() == Value.STRING
		|| value.getType() == Value.DOCUMENT_LINK ) {
	  result = "\"" + result.replace( "\\", "\\\\" ).replace( "\"", "\\\"" ) + "\"";
	}

	return result;
  }  
  
  
}
