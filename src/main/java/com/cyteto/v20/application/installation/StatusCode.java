/*
 * Lists the results an installation check can report, each with a readable explanation; toString
 * joins the constant's name and that text, so OK prints as "OK: Installation is valid."
 */
package com.cyteto.v20.application.installation;

public enum StatusCode
{
   OK( "Installation is valid." ),
   
   APPLICATION_PATH_UNDEFINED( "The path to the applications working dir (application.path) is not configured." ),
   
   INSTALLATION_PROPERTIES_MISSING( "The are no installation.properties in the applications working dir." ),
   
   INSTALLATION_PROPERTIES_INVALID( "File installation.properties is invalid." ),
   
   WRONG_SOFTWARE_VERSION( "The working dir belongs to a different version of the software." ),
   
   LOCKFILE_EXISTS( "Lockfile exists. The application server is already running or was shut down incorrectly." ),

   LOCKFILE_CANNOT_BE_CREATED( "Problem creating a new lockfile." );
   
   /**
    * Set once by the constructor and read only by toString.
    */
   private String longMessage;
   
   private StatusCode( String longMessage )
   {
      this.longMessage = longMessage;
   }
   
   @Override
   public String toString()
   {
      return name() + ": " + longMessage;
   }
}
