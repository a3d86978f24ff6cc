/*
 * Plain mutable holder for the office connection settings that OOConfig requires: connection type,
 * host, port, extra arguments and executable path. Nothing is checked or defaulted, so until a
 * setter is called the port reads 0 and the strings and the type read null.
 */
package com.cyteto.v20.openoffice.config;

import com.cyteto.v20.openoffice.OOConfig;
import com.cyteto.v20.openoffice.OOConnectionType;

/**
 * Office settings held in plain fields.
 */
public class SimpleOfficeConfig implements OOConfig {

  private OOConnectionType.Type connectionType;
  private String host;
  private int port;
  private String extraArgs;
  private String officeExecutable;

  public OOConnectionType.Type getConnectionType() { return connectionType; }
  public void setConnectionType( OOConnectionType.Type connectionType ) { this.connectionType = connectionType; }

  public String getHost() { return host; }
  public void setHost( String host ) { this.host = host; }

  public int getPort() { return port; }
  public void setPort( int port ) { this.port = port; }

  public String getExtraArgs() { return extraArgs; }
  public void setExtraArgs( String extraArgs ) { this.extraArgs = extraArgs; }

  public String getOfficeExecutable() { return officeExecutable; }
  public void setOfficeExecutable( String officeExecutable ) { this.officeExecutable = officeExecutable; }

}
