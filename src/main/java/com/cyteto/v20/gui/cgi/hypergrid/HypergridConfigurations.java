package com.cyteto.v20.gui.cgi.hypergrid;

import org.apache.velocity.exception.ResourceNotFoundException;

/**
 * Holds and manages hypergrid configuration data objects.
 */
public interface HypergridConfigurations {
  /**
   * Finds a configuration object based on the given resource identifier.
   */
  HypergridConfig findConfiguration(Object resourceIdentifier)
    throws ResourceNotFoundException;

}
