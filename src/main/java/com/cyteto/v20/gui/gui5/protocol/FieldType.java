package com.cyteto.v20.gui.gui5.protocol;

/**
 * Used for the native field xtypes
 * as radio, password, checkbox etc.
 */
public enum FieldType
{
  area
}
