/*
 * Contract for a command line: supplies Commons CLI options, applies a parsed CommandLine, and
 * formats usage text.
 */
package com.cyteto.v20.util.commandLine;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public interface BsmCommandLine {
  
  
  public Options getOptions();
  
  public void applyArguments ( CommandLine cmd );
  
  public String printUsage();

  
  public String getTitle();


}
