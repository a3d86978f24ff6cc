/*
 * Holds the source and target directories plus the consultant number and name for DATEV files, and
 * hands them to a new KneSet on each getKneSet call. The constructor creates the target directory
 * tree at once; the three-argument form uses one directory for both reading and writing.
 */
package com.cyteto.v20.thirdparty.datev;

import com.cyteto.v20.datastore.text.TextFormatException;
import com.cyteto.v20.thirdparty.datev.kne.KneSet;

import java.io.File;
import java.io.IOException;

/**
 * Read and write DATEV files.
 * 
 */
public class DatevManager {
  
  
  private File sourceDir;
  private File targetDir;
  
  private int consultantNumber;
  private String consultantName;

  
  public DatevManager( File sourceDir, File targetDir, int consultantNumber, String consultantName ) {
    
    this.sourceDir = sourceDir;
    this.targetDir = targetDir;
    
    this.consultantNumber = consultantNumber;
    this.consultantName = consultantName;
    
    targetDir.mkdirs();
    
  }
  
  public DatevManager( File baseDir, int consultantNumber, String consultantName ) {
    this( baseDir, baseDir, consultantNumber, consultantName );
  }


  /**
   * Get KNE set for the source and target directories.
   *  
   * @return
   * @throws TextFormatException 
   * @throws IOException 
   */
  public KneSet getKneSet() throws TextFormatException, IOException {
    // Each call builds a fresh KneSet; nothing is cached between calls.
    return new KneSet( sourceDir, targetDir, consultantNumber, consultantName );
  }


}
