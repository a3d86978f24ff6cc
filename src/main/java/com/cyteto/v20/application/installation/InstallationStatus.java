package com.cyteto.v20.application.installation;

/**
 * Result of the installation check: a status code and an optional detail text.
 */
public class InstallationStatus
{
   private StatusCode statusCode;

   private String details;

   public InstallationStatus( StatusCode statusCode, String details )
   {
      this.statusCode = statusCode;
      this.details = details;
   }

   public StatusCode getStatusCode()
   {
      return statusCode;
   }

   @Override
   public String toString()
   {
      return details == null ? statusCode.toString() : statusCode + " (" + details + ")";
   }
}
