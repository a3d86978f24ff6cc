/*
 * Creates a shell application logged in as superuser for a client id. A null id is reported
 * through the exception formatter and replaced by "0" before the login.
 */
package com.cyteto.v20.application;

import com.cyteto.v20.util.exception.ExceptionFormatter;

/**
 * Superuser application for processing client components (web services etc.). 
 */
public class ComponentApplication extends ShellApplication
  {

  public ComponentApplication( String clientId ) 
    {
    if( clientId == null ) 
      {
      clientId = "0";
      ExceptionFormatter.handle( new RuntimeException( 
          "Client=null when initializing ComponentApplication."
          ) );
      }
    loginAsSuperuser( clientId );
    }
  }
