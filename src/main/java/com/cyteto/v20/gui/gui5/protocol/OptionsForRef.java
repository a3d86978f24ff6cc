/*
 * List of option entries for one ref; Options creates it on first use.
 */
package com.cyteto.v20.gui.gui5.protocol;

import java.util.ArrayList;

public class OptionsForRef extends ArrayList< Value > 
{
  private static final long serialVersionUID = 1L;
}
