/*
 * Ant task that diffs the V20 documents of two directories and prints the result to standard
 * output. The diffs can also be stored in a third directory, which must be empty. The three string
 * attributes are turned into paths only when execute runs.
 */
package com.cyteto.v20.ant;

import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.StringUtils;

import java.io.File;
import java.io.PrintWriter;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * The Ant task for comparing V20 documents.
 *
 */
public class CompareDocumentsTask extends Task {



  /**
   * Paths of the two directories, passed to the diff in this order.
   */
  private String dir1;

  private String dir2;

  private String store;


  /**
   * Performs the Ant task.
   */
  public void execute() throws BuildException {

    try {
      File dirFile1 = new File( dir1 );
      File dirFile2 = new File( dir2 );
      // When StringUtils.equal reports store as equal to null under these flags, it is cleared and
      // no storage directory is used.
      if ( StringUtils.equal( store, null, true, true, false ) )
        store = null;
      File storageDir = store == null ? null : new File( store );

      System.out.println( "dir1=" + dir1 );
      System.out.println( "dir2=" + dir2 );
      System.out.println( "store=" + store );

      // A store directory that FileUtils.isEmptyDir rejects stops the task before any diff is
      // produced.
      if ( storageDir != null && !FileUtils.isEmptyDir( storageDir ) )
        throw new BuildException( "Please give an empty directory for storing diffs." );
      
      PrintWriter out = new PrintWriter( System.out );

      DocumentUtils.dirDiff( dirFile1, dirFile2, out, storageDir );

      // Flushing the writer pushes the output to System.out without closing System.out for the
      // rest of the process.
      out.flush();
    }
    catch ( Exception ex ) {
      ex.printStackTrace();
      // Every failure, including the non-empty store error, becomes one BuildException with the
      // cause attached.
      throw new BuildException( "Error in diffing dir", ex );
    }
  }


  public String getDir1() {
    return dir1;
  }


  public void setDir1( String dir1 ) {
    this.dir1 = dir1;
  }


  public String getDir2() {
    return dir2;
  }


  public void setDir2( String dir2 ) {
    this.dir2 = dir2;
  }

  public String getStore() {
    return store;
  }


  public void setStore( String store ) {
    this.store = store;
  }
}
