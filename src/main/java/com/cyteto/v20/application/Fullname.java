/*
 * Turns a file name into a full path. A relative name is prefixed with the application path and a
 * slash, an absolute name is kept, and both pass through filename beautifying.
 */
package com.cyteto.v20.application;

import com.cyteto.v20.util.FileUtils;

import java.io.File;

/**
 * Resolves file names relative to the application path.
 */
public class Fullname
  {
  public static String fullname( String fileName )
    {
    if( FileUtils.isRelative( fileName ) )
      {
      return FileUtils.beautifyFilename( 
          getApplicationPath() + "/" + fileName 
          );
      }
    else
      {
      return FileUtils.beautifyFilename( fileName );
      }
    }
  
  public static File fullname( File file )
    {
    // The File form works on the path text and returns a new File built from the result.
    String fullname = fullname( file.getPath() );
    return new File( fullname );
    }
  
  public static String getApplicationPath()
    {
    return ApplicationPath.getApplicationPath();
    }

  public static void setApplicationPath( String applicationPath )
    {
    ApplicationPath.setApplicationPath( applicationPath );
    }
  }
