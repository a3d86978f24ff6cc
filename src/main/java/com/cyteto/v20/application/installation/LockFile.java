package com.cyteto.v20.application.installation;

import com.cyteto.v20.J;
import com.cyteto.v20.application.BsmVersion;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.util.os.OsUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Properties;

/**
 * On startup a lock file is created in the working directory. Whenever the
 * working directory is used by another process, it's use should be denied.
 * 
 */
public class LockFile
{
   public static final String FILE_NAME = "server-is-running.lock";

   private boolean exists;

   private File lockfile;

   private File workingDir;

   private Boolean isMyProcess;


   public LockFile( File workingDir )
   {
      this.workingDir = workingDir;
      lockfile = new File( workingDir, FILE_NAME );
      // Existence is captured once at construction and is not refreshed after create or delete.
      exists = lockfile.exists();
   }


   public boolean exists()
   {
      return exists;
   }


   public File getFile()
   {
      return lockfile;
   }


   /**
    * <p>
    * Creates the file <b>server-is-running.lock</b> in the working directory,
    * together with a <b>pid</b> file and the scripts <b>dumpstack.sh</b> and
    * <b>dumpstack.bat</b>, which can be used to create a thread dump.
    * </p>
    * <p>
    * The lock file is removed when the JVM exits.
    * </p>
    * 
    * @throws IOException
    */
   public void create()
         throws IOException
   {
      // The same id goes into the lock, pid file and both dump scripts, so all refer to one
      // process.
      String PID = OsUtils.getProcessId();

      PrintWriter writer = new PrintWriter( lockfile );
      writer.println( "# Generated file. Do not change." );
      writer.println( "" );
      writer.println( "# Process id of application server in operating system" );
      writer.println( "pid=" + PID );
      Date date = new Date();
      writer.println( "" );
      writer.println( "# Time when this file was created" );
      writer.println( "timestamp=" + date.getTime() );
      writer.println( "time=" + date );
      writer.println( "" );
      writer.println( "# Software version" );
      writer.println( "version=" + BsmVersion.getName() );
      writer.println( "jars=" + BsmVersion.getJarTimestampText() );
      writer.println( "" );
      writer.println( "# Location of this file" );
      writer.println( "file=" + lockfile.getAbsolutePath() );
      writer.close();
      // Only the lock file is removed at JVM exit; the pid file and scripts stay until cleanup.
      lockfile.deleteOnExit();
      
      // write a pid file
      File pidFile = new File( workingDir, "pid" );
      writer = new PrintWriter( pidFile );
      writer.print( PID );
      writer.close();
      
      // creation of a dumpstack.sh shellscript to create thread dumps
      File shellscript = new File( workingDir, "dumpstack.sh" );
      writer = new PrintWriter( shellscript );
      writer.println( "#!/bin/sh" );
      writer.println( "# this file is generated on server start" );
      // -3 is specific to Java VM
      writer.println( "kill -3 " + PID );
      writer.close();
      
      shellscript = new File( workingDir, "dumpstack.bat" );
      writer = new PrintWriter( shellscript );
      writer.println( "REM this file is generated on server start" );
      // The whole command line, id included, passes through Fullname, so the id is part of the
      // resolved path string.
      writer.println( Fullname.fullname( "bin\\SendSignal.exe " + PID ) );
      writer.close();
   }


   /**
    * Removes the lock file together with the pid file and both scripts written by create.
    */
   private void deleteAll()
   {
      delete( lockfile );
      delete( new File( workingDir, "pid" ) );
      delete( new File( workingDir, "dumpstack.sh" ) );
      delete( new File( workingDir, "dumpstack.bat" ) );
   }


   private void delete( File file )
   {
      if ( file != null )
      {
         try
         {
            // Failure is ignored, so cleanup never throws even when files are missing or locked.
            file.delete();
         }
         catch ( Exception ex )
         {
         }
      }
   }


   /**
    * remove lock file(s)
    */
   public static void cleanup()
   {
      // Uses the same working directory as the installation check.
      File workingDir = new File( Fullname.fullname( "." ) );
      LockFile lockFile = new LockFile( workingDir );
      lockFile.deleteAll();
   }


   /**
    * @return true: the lockfile belongs to this process/session
    * @throws FileNotFoundException
    *            Lockfile does not exist
    * @throws IOException
    */
   public boolean isMyProcess()
         throws FileNotFoundException, IOException
   {
      // The result is cached after the first read, so later changes to the file are not seen.
      if ( isMyProcess == null )
      {
         // check if the lock file was created by the same process
         Properties properties = new Properties();
         // The stream is closed once the properties are read.
         FileInputStream in = new FileInputStream( lockfile );
         try
         {
            properties.load( in );
         }
         finally
         {
            in.close();
         }
         String currentPid = OsUtils.getProcessId();
         String pidInLockfile = properties.getProperty( "pid" );
         // A lock file without a pid entry never matches the current process.
         isMyProcess = J.equal( currentPid, pidInLockfile );
      }

      return isMyProcess;
   }

}
