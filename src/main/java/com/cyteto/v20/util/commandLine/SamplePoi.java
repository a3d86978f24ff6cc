package com.cyteto.v20.util.commandLine;

/**
 * 
 * Sample POI for demonstration
 * 
 * @see CommandLineUtils
 *
 */

public class SamplePoi {
  
  /**
   * Becomes option "n" with long option "name", taking a String argument.
   */
  @Description("Name of the sample")
  public String name;


}
