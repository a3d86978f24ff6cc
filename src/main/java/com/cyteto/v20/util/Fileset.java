/*
 * Keeps an ordered list of files under a base directory, plus a separate set that marks some of
 * them as dependent. String names are joined to the directory by createPath and cleaned by
 * FileUtils.beautifyFilename before the File is added. Filesets flagged as temporary delete their
 * files when finalized. getFiles and iterator expose the live internal list, not a copy.
 */
package com.cyteto.v20.util;

import com.cyteto.v20.application.Fullname;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class Fileset implements Iterable<File>, Serializable
{

  private static final long serialVersionUID = 1L;


  /**
   * Keeps the order files were added in; add does no duplicate check, so the same file can appear
   * twice.
   */
  protected List<File> files = new ArrayList<>();
  protected String dir;
  protected boolean tempFiles;
  /**
   * A HashSet, so membership follows File.equals, which compares pathnames.
   */
  private Set<File> dependentFiles = new HashSet<File>();


  public Fileset( boolean tempFiles )
  {
    this( null, tempFiles );
  }


  /**
   * Unboxing means a null Boolean throws NullPointerException here.
   */
  public Fileset( String dir, Boolean tempFiles )
  {
    this( dir, tempFiles.booleanValue() );
  }


  public Fileset( String newDir, boolean tempFiles )
  {
    dir = Fullname.fullname( newDir == null ? "" : newDir );
    this.tempFiles = tempFiles;
    if ( dir != null )
    {
      // mkdirs also creates missing parent directories and does nothing if the directory already
      // exists.
      new File( Fullname.fullname( dir ) ).mkdirs();
    }
  }


  public Fileset( File file )
  {
    this( false );
    add( file );
  }


  public int size()
  {
    return files.size();
  }


  public File get( int i )
  {
    return files.get( i );
  }


  public File add( String filename )
  {
    return add( new File( FileUtils.beautifyFilename( createPath( filename ) ) ) );
  }


  public File add( String filename, boolean dependentFile )
  {
    return add( new File( FileUtils.beautifyFilename( createPath( filename ) ) ), dependentFile );
  }


  public File add( File file )
  {
    return add( file, false );
  }


  public File add( File file, boolean dependentFile )
  {
    files.add( file );

    // Only files flagged here are reported by isDependentFile.
    if ( dependentFile )
    {
      dependentFiles.add( file );
    }

    return file;
  }


  public void deleteAll()
  {
    // File.delete results are ignored and the list is left unchanged, so a file that fails to
    // delete stays listed.
    for ( int i = 0; i < size(); i++ )
    {
      get( i ).delete();
    }
  }


  public String getDir()
  {
    return dir;
  }


  public File getBaseDir()
  {
    return new File( dir );
  }


  @Override
  protected void finalize() throws Throwable
  {
    // Any exception from deleting is swallowed so that finalization never fails.
    if ( tempFiles )
    {
      try
      {
        deleteAll();
      }
      catch ( Exception e )
      {
      }
    }
  }


  public List<File> getFiles()
  {
    return files;
  }


  public boolean isDependentFile( File file )
  {
    return dependentFiles.contains( file );
  }


  private String createPath( String filename )
  {
    // Example: with dir "out" and filename "a.txt", this gives "out/a.txt" before it is
    // beautified.
    return dir == null ? filename : dir + "/" + filename;
  }


  public void clear()
  {
    // Only the list is emptied; the dependent set keeps its entries.
    files.clear();
  }


  public boolean isTemporary()
  {
    return tempFiles;
  }


  public void setTemporary( boolean tempFiles )
  {
    this.tempFiles = tempFiles;
  }


  @Override
  public Iterator<File> iterator()
  {
    return getFiles().iterator();
  }
}
