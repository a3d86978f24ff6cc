package com.cyteto.v20.ant;

import com.cyteto.v20.document.Document;

import java.io.File;

import org.apache.tools.ant.BuildException;

/**
 * Sets a field to the value of another field in all ANT documents in the file set.
 *
 */
public class CopyFieldValueTask extends DocumentTask {
  
  
  protected String targetField;
  protected String sourceField;
  

  public CopyFieldValueTask() {
  }


  public void setSourceField( String sourceField ) {
    this.sourceField = sourceField;
  }


  public void setTargetField( String targetField ) {
    this.targetField = targetField;
  }
  

  /**
   * Concrete implementation.
   */
  @Override
  public void execute( File file ) throws BuildException {

    try {
      Document document = load( file );

      // Both fields are in the same document; the target receives the source value even if the
      // source field is missing.
      document.setValue( targetField, document.getValue( sourceField ) );
      save( document, file );
    }
    catch ( Exception ex ) {
      throw new BuildException( ex.getMessage() );
    }
  }
}
