/*
 * Reads the names in the collection field "Entries" of the given document. For each name, it
 * copies Collection_<name>.xml from sourceDirectory to targetDirectory. The document itself is
 * only read and never written back.
 */
package com.cyteto.v20.ant;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.FileUtils;

import java.io.File;

import org.apache.tools.ant.BuildException;

/**
 * Ant task for copying "editable collections" files.
 * Is used to update cloned document orders with the collection values from
 * an original document.
 * 
 *
 */
public class CopyEditableCollectionsTask extends DocumentTask {


  protected String sourceDirectory;
  protected String targetDirectory;

  public void setSourceDirectory( String sourceDirectory ) {
    this.sourceDirectory = sourceDirectory;
  }

  public void setTargetDirectory( String targetDirectory ) {
    this.targetDirectory = targetDirectory;
  }


  /**
   * Concrete implementation.
   */
  @Override
  public void execute( File file ) throws BuildException {

    try {
      Document document = load( file );

      // A failure while reading the document or this list fails the build for the whole file.
      ValueList editableCollections = document.collectionValue( "Entries" );

      for ( int i=0; i<editableCollections.size(); i++ ) {
        String collectionName = editableCollections.get( i ).stringValue();
        try {
          FileUtils.copy(
              sourceDirectory + "/Collection_" + collectionName + ".xml",
              targetDirectory + "/Collection_" + collectionName + ".xml" );
        }
        catch ( Exception ex ) {
          // A failed copy of one collection is only printed, and the loop goes on with the next
          // name.
          System.out.println( ex.toString() );
        }
      }
    }
    catch ( Exception ex ) {
      ex.printStackTrace();
      throw new BuildException( ex.getMessage() );
    }
  }


  /**
   * Overload with an empty body. execute never calls any save method, so no document is written.
   */
  protected void save() throws Exception {}
}
