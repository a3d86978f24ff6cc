/*
 * Settings for reaching an office process: connection type, host, port, arguments and executable.
 */
package com.cyteto.v20.openoffice;

public interface OOConfig {
  public OOConnectionType.Type getConnectionType();
  public int getPort();
  public String getHost();
  public String getExtraArgs();
  public String getOfficeExecutable();
}
