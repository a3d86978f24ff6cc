/*
 * Reads installation.properties in a given directory once, in the constructor, recording whether
 * it exists, whether reading worked, and the bsm.version value; the getters only return what was
 * recorded. The static create writes the same file with the running software version.
 */
package com.cyteto.v20.application.installation;

import com.cyteto.v20.application.BsmVersion;
import com.cyteto.v20.util.DateTime;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

public class InstallationProperties
{
   public static final String FILE_NAME = "installation.properties";
   
   private boolean fileExists;
   /**
    * Starts true and turns false only on a read error, so a missing file still counts as valid;
    * check exists first.
    */
   private boolean valid = true;
   
   private String bsmVersion;
   
   
   public InstallationProperties( File workDir )
   {
      File file = new File( workDir, FILE_NAME );
      fileExists = file.exists();
      if ( fileExists )
      {
         Properties properties = new Properties();
         try ( FileReader reader = new FileReader( file ))
         {
            // The reader is closed when this block ends.
            properties.load( reader );
            // Null when the key is absent; such a file still counts as existing and valid.
            bsmVersion = properties.getProperty( "bsm.version" );
         }
         catch ( FileNotFoundException ex )
         {
            // The file can vanish between the exists check and opening it; that case is treated as
            // missing.
            fileExists = false;
         }
         catch ( IOException ex )
         {
            valid = false;
            ex.printStackTrace( System.err );
         }
      }
   }
   
   
   public boolean exists()
   {
      return fileExists;
   }
   
   
   public boolean isValid()
   {
      return valid;
   }
   
   
   public String getBsmVersion()
   {
      return bsmVersion;
   }
   
   
   /**
    * write this file, it is used for checking the installation
    * 
    * @param workDir
    * @throws FileNotFoundException
    */
   public static void create( File workDir )
         throws FileNotFoundException
   {
      File file = new File( workDir, FILE_NAME );
      // PrintWriter replaces any file already at this path.
      PrintWriter out = new PrintWriter( file );
      out.println( "# this file is generated in build process and installed automatically" );
      out.println( "# it contains information about the installed version" );
      out.println( "# build time " + new DateTime() );
      out.println( "" );
      out.println( "# bsm software version" );
      out.println( "bsm.version=" + BsmVersion.getName() );
      out.close();
   }
}
