/*
 * Ant task that converts between DATEV KNE files and XML document files, or prints their content,
 * as chosen by the cmd attribute. kne2xml reads the control file in source through DatevManager
 * and writes its header, then each entry, as one XML document into target. xml2kne reads every
 * file in source and merges the EV01Header document into the header data. All other documents
 * become entries, and the result is saved as a control file in target. Missing or unknown
 * parameters print a usage text and fail the build.
 */
package com.cyteto.v20.ant;

import com.cyteto.v20.datastore.xml.SaxXMLDatabase;
import com.cyteto.v20.datastore.xml.XmlReader;
import com.cyteto.v20.datastore.xml.XmlWriter;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.util.ItemUtils;
import com.cyteto.v20.thirdparty.datev.DatevManager;
import com.cyteto.v20.thirdparty.datev.kne.KneControlFile;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.BasicConfigurator;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * An ant task for processing DATEV items.
 *
 */
public class DatevTask extends Task {
  
  
  private String source;
  private String target;
  private String cmd; 

  
  static {
    // Sets up log4j's basic console configuration once, when the class is loaded.
    BasicConfigurator.configure();
  }
  

  public void execute() throws BuildException {

    // need and usage throw, so a missing cmd or source ends execute here.
    need( cmd, "cmd" );
    need( source, "source" );
    
    // cmd is compared in lower case, so for example "KNE2XML" selects this branch.
    if ( cmd.toLowerCase().equals( "kne2xml" ) ) {
      need( target, "target" );
      
      try {
        File dirFile1 = new File( source );
        if ( StringUtils.equal( target, null, true, true, false ) )
          target = null;
        File storageDir = target == null ? null : new File( target );

        // The BuildException from usage is caught by the handler below and wrapped again. The
        // build then fails with the generic message, with this one as cause.
        if ( storageDir != null && !FileUtils.isEmptyDir( storageDir ) )
          usage( "Please give an empty directory for xml files." );
        
        DatevManager datevManager = new DatevManager( dirFile1, 1, "" );
        KneControlFile ev01controlFile = datevManager.getKneSet().getControlFile();
        // Only an existing control file is converted. The header document is written first, then
        // one file per entry.
        if ( ev01controlFile.exists() ) {
          save( storageDir, ev01controlFile.getHeaderData() );
          for ( Iterator i = ev01controlFile.getEntries().iterator(); i.hasNext(); )
            save( storageDir, (DataItem) i.next() );
        }
        else
          usage( "EV01_ControlFile does not exist" );
      }
      catch ( Exception ex ) {
        ex.printStackTrace();
        throw new BuildException( "Error in processing datev files", ex );
      }
    }
    
    else if ( cmd.toLowerCase().equals( "xml2kne" ) ) {
      // The header and entry documents written by kne2xml become the control file EV01 in target.
      need( target, "target" );

      try {
        File dirFile1 = new File( source );
        if ( StringUtils.equal( target, null, true, true, false ) )
          target = null;
        File storageDir = target == null ? null : new File( target );

        if ( storageDir != null && !FileUtils.isEmptyDir( storageDir ) )
          usage( "Please give an empty directory for datev files." );

        KneControlFile controlFile = new KneControlFile( storageDir, 1, "" );
        File[] files = dirFile1.listFiles();
        // Sorting by path fixes the order in which entries are added, whatever order listFiles
        // returns.
        Arrays.sort( files );
        for ( File file : files ) {
          Document document = XmlReader.read( file, "0" );
          // Header fields are copied by name and position from the header document. Every other
          // document is added as an entry, in file order.
          if ( document.getType().equals( "EV01Header" ) )
            for ( int i=0; i<document.size(); i++ )
              controlFile.getHeaderData().set( document.getName( i ), document.getValue( i ) );
          else
            controlFile.getEntries().add( document );
        }
        controlFile.saveTo( storageDir );
        System.out.println( "Written " + controlFile.getFile() );
      }
      catch ( Exception ex ) {
        ex.printStackTrace();
        throw new BuildException( "Error in processing datev files", ex );
      }
    }
    
    else if ( cmd.toLowerCase().equals( "debug" ) ) {

      // The debug command needs no target and writes no files.
      try {
        File dirFile1 = new File( source );
        DatevManager datevManager = new DatevManager( dirFile1, 1, "" );
        System.out.println( datevManager.getKneSet().debug() );
      }
      catch ( Exception ex ) {
        ex.printStackTrace();
        throw new BuildException( "Error in processing datev files", ex );
      }
    }

    else
      usage( "Unknown command cmd='" + cmd + "'." );
  }  
  
  
  /**
   * Null, empty and blank values all count as missing.
   */
  private void need( String var, String name ) {
    
    if ( var == null || var.trim().length() == 0 )
      usage( "Parameter '" + name + "' is missing" );
  }
  
  
  /**
   * Prints the usage text followed by the message, then always throws, so no caller continues past
   * it.
   */
  private void usage( String message ) {
    
    List usage = new ArrayList<>();
    usage.add( "Datev processing" );
    usage.add( "----------------" );
    usage.add( "" );
    usage.add( "Parameters:" );
    usage.add( "cmd ........................ Processing command (see below)" );
    usage.add( "source ..................... Source file directory" );
    usage.add( "target ..................... Target file directory - must be empty" );
    usage.add( "" );
    usage.add( "Commands:" );
    usage.add( "kne2xml .................... convert KNE files to xml document files" );
    usage.add( "xml2kne .................... convert xml document files to KNE files" );
    usage.add( "debug ...................... read datev files an show content" );
    usage.add( "" );
    usage.add( "Example:" );
    usage.add( "ant datev -Dcmd=kne2xml -Dsource=DATEV/KNE -Dtarget=temp/datev" );
    usage.add( "" );
    usage.add( "Message: " + message );
    usage.add( "" );

    System.out.println( CollectionUtils.toString( usage, "\n" ) );
    
    throw new BuildException( message );
  }

  
  /**
   * Writes the item as a document into dir. The file name is derived by SaxXMLDatabase from the
   * document's link, plus ".xml".
   */
  private void save( File dir, DataItem item ) throws IOException {
    
    Document document = ItemUtils.toDocument( item );
    File file = new File( 
        dir, 
        SaxXMLDatabase.createFilename( document.createDocumentLink() ) + ".xml" );

    new XmlWriter( document ).write( file, true );
    System.out.println( "Written " + file );
  }
  
  
  public String getSource() {
    return source;
  }


  public void setSource( String source ) {
    this.source = source;
  }


  public String getTarget() {
    return target;
  }


  public void setTarget( String target ) {
    this.target = target;
  }


  public String getCmd() {
    return cmd;
  }


  public void setCmd( String cmd ) {
    this.cmd = cmd;
  }
}
