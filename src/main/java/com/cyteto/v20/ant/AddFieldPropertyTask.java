/*
 * Sets a named property on one existing field of the document in the given file, then writes the
 * document back to that file.
 */
package com.cyteto.v20.ant;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import java.io.File;

import org.apache.tools.ant.BuildException;

/**
 * Ant task for manipulating document property values in XML documents.
 *
 */
public class AddFieldPropertyTask extends AddDocumentPropertyTask {


  protected String field;


  public void setField( String field ) {
    this.field = field;
  }


  @Override
  public void execute( File file ) throws BuildException {

    try {
      Document document = load( file );

      // The missing-field BuildException is caught by the handler below, printed, and rethrown
      // with only its message. The file is therefore left unsaved.
      if ( !document.hasValue( field ) )
        throw new BuildException( "Field '" + field + "' does not exist - cannot set property '" + property + "'" +
            " in file '" + file + "'" );
      
      document.setProperty( field, property, new Value( value ) );
      save( document, file );
    }
    catch ( Exception ex ) {
      ex.printStackTrace();
      throw new BuildException( ex.getMessage() );
    }
  }
}
