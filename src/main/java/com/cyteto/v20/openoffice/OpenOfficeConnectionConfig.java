/*
 * Entity contract for an office connection setting: a name, server and port, each with a flag and
 * a setter for a null state, plus default values.
 */
package com.cyteto.v20.openoffice;

import com.cyteto.v20.entity.Entity;

public interface OpenOfficeConnectionConfig extends Entity {

  public String getName();
  public void setName( String Name );
  public boolean getNull_Name();
  public void setNull_Name();

  public String getServer();
  public void setServer( String Server );
  public boolean getNull_Server();
  public void setNull_Server();

  /**
   * Port is a primitive int, so an unset port can be told apart only through getNull_Port.
   */
  public int getPort();
  public void setPort( int Port );
  public boolean getNull_Port();
  public void setNull_Port();


  public static final String DEFAULT_Name = "Default";
  public static final String DEFAULT_Server = "localhost";
  public static final int DEFAULT_Port = 0;

}
