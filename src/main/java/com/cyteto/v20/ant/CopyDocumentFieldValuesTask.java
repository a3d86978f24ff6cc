/*
 * Copies selected fields from the given document into the same-named document in targetDir, then
 * saves the target. fieldNames is either a comma-separated list or a wildcard. With "*", each
 * source field already present in the target is updated. With "!", missing source fields are also
 * added with their source key flag. Listed names absent from the source are skipped, and listed
 * names missing from the target are added.
 */
package com.cyteto.v20.ant;

import com.cyteto.v20.document.Document;

import java.io.File;
import java.util.StringTokenizer;

import org.apache.tools.ant.BuildException;

/**
 * Ant task for setting another field value in all ANT documents in the file set.
 *
 */
public class CopyDocumentFieldValuesTask extends DocumentTask {
  
  
  /**
   * Comma-separated names, or "*" or "!". The value is trimmed before the wildcard test, so " * "
   * also matches.
   */
  protected String fieldNames;
  protected File targetDir;

  
  public CopyDocumentFieldValuesTask() {
  }
  
  
  public void setTargetDir( File targetDir ) {
    this.targetDir = targetDir;
  }


  public void setFieldNames( String fieldNames ) {
    this.fieldNames = fieldNames;
  }


  /**
   * Concrete implementation.
   */
  @Override
  public void execute( File file ) throws BuildException {

    if ( !targetDir.exists() )
      throw new BuildException( "Target dir '" + targetDir.getAbsolutePath() + "' does not exist." );
    
    if ( !targetDir.isDirectory() )
      throw new BuildException( "Target dir '" + targetDir.getAbsolutePath() + "' exists but is not a directory." );

    try {
      Document document = load( file );
      File targetFile = new File( targetDir.getAbsolutePath() + "/" + file.getName() );
      // A source file without a counterpart in targetDir is skipped without error.
      if ( !targetFile.exists() )
        return;

      Document targetDocument = load( targetFile );
      
      if ( fieldNames.trim().equals( "*" ) || fieldNames.trim().equals( "!" ) ) {
        
        // Fields are walked by source position. For example, with source fields a,b and target
        // fields b,c, "*" updates only b. "!" also adds a, using the key flag at source position
        // 0.
        for ( int i=0; i<document.size(); i++ ) {

          String fieldName = document.getName( i );
          
          if ( targetDocument.hasValue( fieldName ) )
            targetDocument.setValue( fieldName, document.getValue( i ) );
          
          else
            if ( fieldNames.trim().equals( "!" ) )
              targetDocument.addValue( fieldName, document.getValue( i ), document.isKey( i ) );
        }
      }
      
      else {
  
        // StringTokenizer skips empty tokens and each name is trimmed, so "a, ,b" and "a,,b" both
        // name a and b.
        StringTokenizer listOfNames = new StringTokenizer( fieldNames, "," );
        while ( listOfNames.hasMoreTokens() ) {
          
          String fieldName = listOfNames.nextToken().trim();
          
          if ( document.hasValue( fieldName ) ) {
            
            if ( targetDocument.hasValue( fieldName ) )
              targetDocument.setValue( fieldName, document.getValue( fieldName ) );
            
            else
              targetDocument.addValue( fieldName, document.getValue( fieldName ), document.isKey( fieldName ) );
          }
        }
      }
      
      save( targetDocument, targetFile );
    }
    catch ( Exception ex ) {
      ex.printStackTrace();
      throw new BuildException( ex.getMessage() );
    }
  }
}
