package com.cyteto.v20.ant;

import com.cyteto.v20.datastore.xml.XmlReader;
import com.cyteto.v20.datastore.xml.XmlWriter;
import com.cyteto.v20.document.Document;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;

/**
 * Ant task to modify V20 documents with more ease than manipulating bsm.xml
 * files using ANT providerd editors.
 *
 */
public abstract class DocumentTask extends Task {

  
  protected File file;
  protected FileSet fileSet;
  protected XmlReader xmlDocument;
  protected List<File> files;

  
  public DocumentTask() {
  }


  public void setFile( File file ) {
    this.file = file;
  }


  public void addConfiguredFiles( FileSet fileSet ) {
    this.fileSet = fileSet;
  }
  
  
  /**
   * Builds the list of files: the single file first, then the fileset matches, so a file named in
   * both is processed twice.
   */
  protected void scan() throws Exception {
    
    files = new ArrayList<>();
    
    if ( file != null )
      files.add( file );
    
    if ( fileSet != null ) {
      
      File dir = fileSet.getDir( getProject() );
      DirectoryScanner directoryScanner = fileSet.getDirectoryScanner( getProject() );
      String[] fileNames = directoryScanner.getIncludedFiles();
      
      for ( int i=0; i<fileNames.length; i++ ) {
        File oneFile = new File( dir.getAbsolutePath() + "/" + fileNames[ i ] );
        files.add( oneFile );
      }
    }
  }
  
  
  protected Document load( File file ) throws Exception {
    // Every document is read with the fixed argument "0".
    return XmlReader.read( file, "0" );
  }
  

  protected void save( Document document, File file ) throws Exception {

    // The file is overwritten in place.
    new XmlWriter( document ).write( file, true );
  }
  
  
  /**
   * Performs the Ant task.
   */
  @Override
  public void execute() throws BuildException {

    try {
      scan();
      for ( int i=0; i<files.size(); i++ )
        execute( files.get( i ) );
    }
    catch ( NullPointerException ex ) {
      ex.printStackTrace();
      throw new BuildException( ex.getMessage() );
    }
    catch ( Exception ex ) {
      throw new BuildException( ex.getMessage() );
    }
  }
  

  /**
   * Will be invoked once for each file in the file set. Must be implemented by the
   * sub class.
   * 
   * @param file the file to process.
   * @throws BuildException Something went wrong.
   */
  abstract public void execute( File file ) throws BuildException;
}
