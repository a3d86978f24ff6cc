/*
 * Checked exception that carries only a message describing a format error.
 */
package com.cyteto.v20.util;

public class FormatException extends Exception
{
  public FormatException( String msg )
  {
    super( msg );
  }
}
