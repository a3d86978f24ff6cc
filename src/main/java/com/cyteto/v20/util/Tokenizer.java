/*
 * Splits a line into tokens at a separator that may be several characters long, skipping
 * separators inside string-indicator sections and, in encoded mode, keeping each backslash and the
 * character after it literally. tokenize reads one character at a time, check follows partial
 * matches, and append copies back the characters held while a match was pending.
 */
package com.cyteto.v20.util;

import java.util.ArrayList;
import java.util.List;

public class Tokenizer
{
	public static void main( String[] args ) throws Exception
	{
		String itemSeparator = args[0];
		String stringIndicator = args[1];
		String line = args[2];

		List items = tokenize( line, itemSeparator, stringIndicator, false, true );

		for ( int i = 0; i < items.size(); i++ )
		{
			System.out.println( items.get(i) );

		}

	}

	/**
	 * @param stringIndicator If null, string indicators are not interpreted.
	 */
	public static List<String> tokenize ( StringBuffer line, String itemSeperator,
		String stringIndicator ) throws Exception
	{
		return tokenize( line.toString(), itemSeperator, stringIndicator, true, false );
	}

	/**
	 * @param stringIndicator If null, string indicators are not interpreted.
	 */
	public static List<String> tokenize ( String line, String itemSeparator,
		String stringIndicator, boolean removeStringIndicator, boolean encoded ) throws Exception
	{
		// return values
		List<String> localResult = new ArrayList<String>();

		// initialize
		if (itemSeparator.equals(""))
		{
			// An empty separator could never match; an empty indicator instead only turns string
			// handling off.
			throw new Exception("Unable to tokenize a String without itemSeparator");
		}
		if (stringIndicator != null)
		{
			if (stringIndicator.equals(""))
			{
				stringIndicator = null;
			}
		}
		boolean alt = false;
		boolean inString = false;
		// These lists hold how far each partial match of the separator or indicator has got;
		// itemMax and stringMax count the characters held back meanwhile.
		List<Integer> item = new ArrayList<Integer>();
		List<Integer> string = new ArrayList<Integer>();
		boolean itemSep = false;
		boolean stringInd = false;
		int itemMax = 0;
		int stringMax = 0;
		StringBuffer token = new StringBuffer();
		for (int pos = 0; pos < line.length(); pos++)
		{
			char actualChar = line.charAt(pos);

			// An escape first flushes the held-back characters, then keeps the backslash and makes
			// the next character literal.
			if (encoded && !alt && actualChar == '\\')
			{
				alt = true;
				item.clear();
				string.clear();
				if (itemMax != 0 || stringMax != 0)
				{
					if (itemMax < stringMax)
					{
						append( token, line, pos, stringMax );
					}
					else
					{
						append( token, line, pos, itemMax );
					}
					itemMax = 0;
					stringMax = 0;
				}
				token.append(actualChar);
			}
			else
			{
				if (alt)
				{
					token.append(actualChar);
					alt = false;
				}
				else
				{
					// Inside a string the separator is not searched for, so it stays in the token.
					if (!inString)
					{
						itemSep = check (item, itemSeparator, actualChar);
					}
					stringInd = check (string, stringIndicator, actualChar);

					if (item.size() != 0)
					{
						itemMax += 1;
					}
					if (string.size() != 0)
					{
						stringMax += 1;
					}
					if (itemSep && stringMax > itemMax)
					{
						append( token, line, pos - (stringMax - itemMax - 1),
							stringMax-itemMax );
					}

					boolean append = false;
					if (stringInd || itemSep)
					{
						// If more characters were held than the separator needs, the surplus came
						// from an earlier overlap; for separator aab on aaab, the first a is
						// copied into the token.
						if (itemSep && stringMax <= itemMax && itemMax >= itemSeparator.length())
						{
							append( token, line, pos - (itemSeparator.length() - 1),
								itemMax - (itemSeparator.length() - 1) );
						}
						else if (stringInd && itemMax <= stringMax && stringMax >= stringIndicator.length())
						{
							append( token, line, pos - (stringIndicator.length() - 1),
								stringMax - (stringIndicator.length() - 1) );
						}
						item.clear();
						string.clear();
						itemMax = 0;
						stringMax = 0;
					}
					// No match is pending, so characters from a failed match are restored before
					// the current one; with separator ab, xay holds the a and then copies a and y,
					// giving xay, while xaby gives x and y.
					if (string.size() == 0 && item.size() == 0)
					{
						append = true;
						if (itemMax != 0 || stringMax != 0)
						{
							if (itemMax < stringMax)
							{
								append( token, line, pos, stringMax );
							}
							else
							{
								append( token, line, pos, itemMax );
							}
							itemMax = 0;
							stringMax = 0;
						}
					}
					if (inString)
					{
						if (stringInd)
						{
							inString = false;
							if (!removeStringIndicator)
							{
								token.append(stringIndicator);
							}
						}
						else if (append)
						{
							token.append(actualChar);
						}
					}
					else
					{
						if (stringInd)
						{
							inString = true;
							if (!removeStringIndicator)
							{
								token.append(stringIndicator);
							}
						}
						else if (itemSep)
						{
							localResult.add(token.toString());
							token = new StringBuffer();
						}
						else if (append)
						{
							token.append(actualChar);
						}
				} }
			}
		}
		// Characters held back for a separator that the line ended inside belong to the last token.
		append( token, line, line.length(), Math.max( itemMax, stringMax ) );
		// The last token is always added, so an empty line gives one empty token and a trailing
		// separator gives an empty last token.
		localResult.add(token.toString());
		return localResult;
	}

	/**
	 * Copies the length characters that end just before endPos.
	 */
	protected static void append( StringBuffer to,
								  String from, int endPos, int length )
	{
		for ( int i = endPos - length; i < endPos; i++)
		{
			to.append( from.charAt(i) );
		}
	}

	/**
	 * Each stored position moves on if the character continues the match and is dropped if not. A
	 * finished match clears every candidate and returns true. A character equal to the first
	 * separator character starts a new candidate, but a one-character separator matches at once.
	 */
	protected static boolean check (List<Integer> item, String itemSeperator, char actualChar)
	{

		// try to find seperator
		if (itemSeperator == null)
		{
			return false;
		}
		if (itemSeperator.length() == 0)
		{
			return false;
		}

		int i = 0;
		while (i < item.size())
		{
			Integer thisPos = item.get(i);
			if (itemSeperator.charAt(thisPos.intValue()+1) == actualChar)
			{
				thisPos = new Integer (thisPos.intValue()+1);
				item.set (i, thisPos);
				i++;
			}
			else
			{
				item.remove(i);
			}
			if (thisPos.intValue()+1 == itemSeperator.length())
			{
				item.clear();
				return true;
			}
		}
		if (itemSeperator.charAt(0) == actualChar)
		{
			if (itemSeperator.length() == 1)
			{
				return true;
			}
			else
			{
				item.add (new Integer (0));
			}
		}
		return false;
	}



}
