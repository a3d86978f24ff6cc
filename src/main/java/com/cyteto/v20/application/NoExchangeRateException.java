/*
 * Checked exception thrown by MoneyExchange.convert when no exchange rate can be obtained.
 */
package com.cyteto.v20.application;

public class NoExchangeRateException extends Exception
{


  public NoExchangeRateException()
  {
    super();
  }


  public NoExchangeRateException( String message )
  {
    super( message );
  }


}
