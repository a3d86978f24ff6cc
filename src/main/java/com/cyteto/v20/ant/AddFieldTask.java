/*
 * Adds a field with a string value and a key flag to the document in the given file, then writes
 * the document back. If the field already exists, the old field is removed and the add is retried,
 * so the new value replaces the old one. A second duplicate failure fails the build.
 */
package com.cyteto.v20.ant;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;

import java.io.File;

import org.apache.tools.ant.BuildException;

/**
 * Ant task for adding a new field to XML documents.
 *
 */
public class AddFieldTask extends SetFieldValueTask {

  /**
   * These hide the inherited value and field. The overriding setters below store into these
   * copies, and execute reads only these.
   */
  protected String value;
  protected String field;
  protected boolean isKey;


  public AddFieldTask() {
  }


  @Override
  public void setValue( String value ) {
    this.value = value;
  }


  @Override
  public void setField( String field ) {
    this.field = field;
  }


  /**
   * All four setters store the same flag, so the attribute is accepted under each of these method
   * spellings.
   */
  public void setIskey( boolean isKey ) {
    this.isKey = isKey;
  }

  public void setIsKey( boolean isKey ) {
    this.isKey = isKey;
  }

  public void setisKey( boolean isKey ) {
    this.isKey = isKey;
  }

  public void setiskey( boolean isKey ) {
    this.isKey = isKey;
  }


  /**
   * Concrete implementation. This method is invoked for each file to process.
   */
  @Override
  public void execute( File file ) throws BuildException {

    try {

      Document document = load( file );
      try {
        document.addValue( field, new Value( value ), isKey );
      }
      catch ( DuplicateValueException ex ) {
        System.out.println( "" + 
            "--------------------------------------------------\n" + 
            "Warning: field '" + field + "' is already in the document (" + file + ").\n" + 
            "It will now be removed and reinserted." );
        
        try {
          // Removing the field first is what lets the second add succeed. If the add still reports
          // a duplicate, the build fails for this file.
          document.removeValue( field );
          document.addValue( field, new Value( value ), isKey );
        }
        catch ( DuplicateValueException ex1 ) {
          throw new BuildException( ex1.getMessage() );
        }
      }
      
      save( document, file );
    }
    catch ( Exception ex ) {
      // Every failure, including the BuildException above, is rewrapped with its message alone and
      // loses its cause.
      throw new BuildException( ex.getMessage() );
    }
  }
}
