package com.cyteto.v20.ant;

import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import java.io.File;
import java.text.ParseException;

import org.apache.tools.ant.BuildException;

/**
 * Ant task for manipulating document properties in XML documents.
 *
 */
public class AddDocumentPropertyTask extends PropertyTask {

  protected String value;


  public void setValue( String value ) {
    this.value = value;
  }


  @Override
  public void execute( File file ) throws BuildException {

    try {
      Document document = load( file );
      
      // The name "AccessRights" is handled apart from other properties: the value is parsed into
      // rights, and a parse failure is logged and fails the build, so the file is not saved.
      if ( property.equals( "AccessRights" ) ) {
        try {
          document.setAccessRights( new IndividualAccessRights( value ) );
        }
        catch ( ParseException ex ) {
          BsmLogger.logger.error( ex.getMessage(), ex );
          throw new BuildException( ex.getMessage(), ex );
        }
      }
      
      else {
        // Every other property is stored as a plain value under its name.
        document.setProperty( property, new Value( value ) );
      }
      
      save( document, file );
    }
    catch ( Exception ex ) {
      throw new BuildException( ex.getMessage() );
    }
  }
}
