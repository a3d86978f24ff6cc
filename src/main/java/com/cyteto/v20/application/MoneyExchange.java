package com.cyteto.v20.application;

import com.cyteto.v20.util.DateTime;

import java.text.NumberFormat;
import java.util.Collection;

/**
 * Contract for currency conversion and currency-aware formatting, with each currency identified by
 * its symbol string.
 */
public interface MoneyExchange
{


  /**
   * Returns all exchanged currencies
   *
   * @return collection of currency symbols
   */
  public abstract Collection<String> getCurrencies ();


  /**
   * Returns the default currency to use
   *
   * @return see above
   */
  public abstract String getDefaultCurrency ();


  /**
   * Returns the alternative currency to use.
   *
   * @return see above
   */
  String getAlternativeCurrency ();


  /**
   * Converts a value from one currency to another using the exchange rate at that date.
   *
   * @param value value to convert
   * @param from currency to convert
   * @param to currency at the other end
   * @param date date when to get the exchange rate
   * @return converted value
   * @throws NoExchangeRateException in case an exchange rate cannot be obtained.
   */
  public double convert (double value, String from, String to, DateTime date) throws NoExchangeRateException;


  /**
   * Returns the number of digits that should appear in formatted output.
   * Example:
   * <table>
   * <tr><th>Number returned by <code>getPrecision</code></th><th>Formatted number</th></tr>
   * <tr><td>0</td><td>123</td></tr>
   * <tr><td>2</td><td>123,33</td></tr>
   * </table>
   *
   * @param currencySymbol some symbol
   * @return number of fraction digits
   */
  public int getPrecision (String currencySymbol);


  /**
   * Formats a number using the currency's precision.
   */
  public String format (double number, String currency);


  /**
   * Formats a number using a given format, taking the precision of the currency.
   *
   * @param number   number to format
   * @param currency three-letter currency
   * @param format   number format to use
   * @return formatted string, see above
   */
  public String format (double number, String currency, NumberFormat format);


}
