/*
 * Concrete flow that adds nothing to Flow and only hands its name and trigger to the base
 * constructor.
 */
package com.cyteto.v20.flow.base;

import com.cyteto.v20.flow.Flow;
import com.cyteto.v20.flow.Trigger;

/**
 * A flow implementation.
 *
 */
public class SimpleFlow extends Flow {


  public SimpleFlow( String name, Trigger trigger ) {
    super( name, trigger );
  }



}
