/*
 * Accepts only directories whose name starts with the client prefix and whose remaining name the
 * given access object grants, so listing a base directory yields just the client folders a caller
 * may use.
 */
package com.cyteto.v20.multiclient.util;

import com.cyteto.v20.multiclient.ClientAccess;
import com.cyteto.v20.util.StringUtils;

import java.io.File;
import java.io.FileFilter;

public class ClientDirFilter implements FileFilter {


  public static final String CLIENT_PREFIX = "cl_";

  private ClientAccess clientAccess;

  public ClientDirFilter( ClientAccess clientAccess ) {
    this.clientAccess = clientAccess;
  }


  public boolean accept( File pathname ) {
    // Plain files are rejected before the name is looked at.
    if ( ! pathname.isDirectory() ) {
      return false;
    }
    String name = pathname.getName();
    if ( name.startsWith(CLIENT_PREFIX) ) {
      name = StringUtils.after( name, CLIENT_PREFIX );
      return clientAccess.hasAccessTo( name );
    }
    return false;
  }

}
