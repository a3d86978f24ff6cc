/*
 * Copies sourceField of the given document into targetField of the same-named document in
 * targetDir. Only the target file is saved, and the source document stays unchanged. Files without
 * a counterpart in targetDir are skipped silently.
 */
package com.cyteto.v20.ant;

import com.cyteto.v20.document.Document;

import java.io.File;

import org.apache.tools.ant.BuildException;

/**
 * Ant task for setting another field value in all ANT documents in the file set.
 *
 */
public class CopyDocumentFieldValueTask extends CopyFieldValueTask {
  
  
  protected File targetDir;

  
  public void setTargetDir( File targetDir ) {
    this.targetDir = targetDir;
  }

  


  /**
   * Concrete implementation.
   */
  @Override
  public void execute( File file ) throws BuildException {

    // targetDir is checked on every call, before the source file is read.
    if ( !targetDir.exists() )
      throw new BuildException( "Target dir '" + targetDir.getAbsolutePath() + "' does not exist." );
    
    if ( !targetDir.isDirectory() )
      throw new BuildException( "Target dir '" + targetDir.getAbsolutePath() + "' exists but is not a directory." );

    try {
      Document document = load( file );
      
      File targetFile = new File( targetDir.getAbsolutePath() + "/" + file.getName() );
      if ( !targetFile.exists() )
        return;

      Document targetDocument = load( targetFile );
      // Only setValue is used here, whereas CopyDocumentFieldValuesTask adds fields the target
      // lacks.
      targetDocument.setValue( targetField, document.getValue( sourceField ) );
      save( targetDocument, targetFile );
    }
    catch ( Exception ex ) {
      // Load, set and save failures become a BuildException carrying only the message.
      throw new BuildException( ex.getMessage() );
    }
  }
}
