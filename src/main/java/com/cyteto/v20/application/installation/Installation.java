package com.cyteto.v20.application.installation;

import com.cyteto.v20.J;
import com.cyteto.v20.application.ApplicationPath;
import com.cyteto.v20.application.BsmVersion;
import com.cyteto.v20.application.Fullname;

import java.io.File;
import java.io.IOException;

/**
 * Check the state of the working directory: application path, valid
 * installation properties, software version and lock file.
 * 
 */
public class Installation
{
   private static volatile InstallationStatus status;

   /**
    * @return Installation status. Will be cached.
    */
   public static InstallationStatus getStatus()
   {
      // The check runs once and its result is kept until reload clears it; the null test is
      // repeated inside the lock so only one thread runs the check.
      if ( status == null )
      {
         synchronized ( Installation.class )
         {
            // Checking has side effects, because a successful run creates the lock file.
            if ( status == null )
            {
               status = checkInstallation();
            }
         }
      }
      return status;
   }


   /**
    * Checks run in order and the first failure is returned, so the lock file is only written when
    * path, properties and version are fine.
    */
   private static InstallationStatus checkInstallation()
   {
      if ( ApplicationPath.getApplicationPath() == null )
      {
         return new InstallationStatus( StatusCode.APPLICATION_PATH_UNDEFINED, null );
      }
      File workingDir = new File( Fullname.fullname( "." ) );
      InstallationProperties installationProperties =
            new InstallationProperties( workingDir );
      if ( ! installationProperties.exists() )
      {
         return new InstallationStatus( StatusCode.INSTALLATION_PROPERTIES_MISSING, null );
      }
      if ( ! installationProperties.isValid() )
      {
         return new InstallationStatus( StatusCode.INSTALLATION_PROPERTIES_INVALID, null );
      }
      if ( ! J.equal( BsmVersion.getName(), installationProperties.getBsmVersion() ) )
      {
         return new InstallationStatus( StatusCode.WRONG_SOFTWARE_VERSION,
               "Expected " + BsmVersion.getName()
               + " but found "
                     + installationProperties.getBsmVersion() );
      }
      LockFile lockFile = new LockFile( workingDir );
      try
      {
         // A lock file left by this same process id does not block startup.
         if( lockFile.exists() && ! lockFile.isMyProcess() )
         {
            return new InstallationStatus( StatusCode.LOCKFILE_EXISTS, lockFile.getFile().getAbsolutePath() );
         }
      }
      catch ( Exception ex )
      {
         ex.printStackTrace( System.err );
      }
      try
      {
         lockFile.create();
      }
      catch ( IOException ex )
      {
         ex.printStackTrace( System.err );
         return new InstallationStatus( StatusCode.LOCKFILE_CANNOT_BE_CREATED,
               ex.getMessage() );
      }
      return new InstallationStatus( StatusCode.OK, null );
   }


   public static void reload()
   {
      // A known path is kept; an undefined one is resolved again for the next getStatus.
      status = null;
      ApplicationPath.setPathFromContext( ApplicationPath.getApplicationPath() );
   }

}
