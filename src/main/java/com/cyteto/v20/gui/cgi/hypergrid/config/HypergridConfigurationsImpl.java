package com.cyteto.v20.gui.cgi.hypergrid.config;

import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.gui.cgi.hypergrid.HypergridConfig;
import com.cyteto.v20.gui.cgi.hypergrid.HypergridConfigurations;

import org.apache.velocity.exception.ResourceNotFoundException;

/**
 * Simple implementation of HypergridConfigurations, which supports 
 * resources of type HypergridConfig (and its subtypes). 
 */
public class HypergridConfigurationsImpl 
    implements HypergridConfigurations, ServerComponent {
  
  /**
   * Finds a configuration object based on the given identifier 
   * (a resource object).
   * 
   * In this (very simple) implementation, the resource is expected to be 
   * a Java object that implements a HypergridConfig interface.
   */
  public HypergridConfig findConfiguration(Object resource) 
      throws ResourceNotFoundException {

    // A null resource casts without error and is returned as null, not reported as not found.
    try {
    
      return (HypergridConfig) resource;
      
    } catch (ClassCastException ex) {

      // Any object that does not implement HypergridConfig is reported as a missing resource
      // rather than as a cast failure.
      throw new ResourceNotFoundException(
        "Only resources of type 'HypergridConfig' are currently supported.");
    }
  }
  
  /**
   * Reloads the data. No action in this implementation.
   */
  public void reload() {    
  }
}
