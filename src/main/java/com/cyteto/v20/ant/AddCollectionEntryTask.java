package com.cyteto.v20.ant;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import java.io.File;

import org.apache.tools.ant.BuildException;

/**
 * Ant task for adding an entry to a collection. The parameter 'field'
 * contains the collection. The new entry is
 * inserted at the end of the collection, or at the given index.
 *
 */
public class AddCollectionEntryTask extends SetFieldValueTask {
  
  
  /**
   * Zero-based insert position; -1 means append, which setIndex sets for a null or blank string.
   */
  protected int index = -1;
  protected String type = "STRING";

  public AddCollectionEntryTask() {
  }


  public void setIndex( String index ) {
    // A non-numeric string throws NumberFormatException here, while Ant is configuring the task.
    if ( index == null || index.trim().length() == 0 )
      this.index = -1; // append
    else
      this.index = Integer.parseInt( index );
  }


  public void setType( String type ) {
    this.type = type;
  }


  /**
   * Concrete implementation.
   */
  @Override
  public void execute( File file ) throws BuildException {

    try {
      Document document = load( file );

      ValueList collection = document.hasValue( field ) ? document.collectionValue( field ) : null;
      // A missing collection is created empty and stored under the field before the entry is
      // added.
      if ( collection == null ) {
        document.addValue( field, Value.COLLECTION );
        collection = document.collectionValue( field );
      }
  
      if ( index == -1 )
        collection.add( new Value( value, Value.type( type ) ) );

      else {
        // The list is rebuilt because the new entry must precede the element already at index. An
        // index equal to or beyond the size is never reached by the loop, so the entry is appended
        // after the loop in that case.
        ValueList newCollection = new ValueList( document );
        for ( int i=0; i<collection.size(); i++ ) {
          if ( i == index )
            newCollection.add( new Value( value, Value.type( type ) ) );
          newCollection.add( collection.get( i ) );
        }
        if ( index >= collection.size() )
          newCollection.add( new Value( value, Value.type( type ) ) );
        document.setValue( field, newCollection );
      }
      
      save( document, file );
    }
    catch ( NullPointerException ex ) {
      ex.printStackTrace();
      throw new BuildException( ex.getMessage() );
    }
    catch ( Exception ex ) {
      throw new BuildException( ex.getMessage() );
    }
  }
}
