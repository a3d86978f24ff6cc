/*
 * Checks that ParameterParser splits on spaces, keeps spaces inside double quotes, strips the
 * quotes and reports no more tokens after the last one.
 */
package com.cyteto.v20.util;

import junit.framework.TestCase;

public class ParameterParserTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public static void testParse() throws Exception {
		ParameterParser pp = new ParameterParser( "abc def" );
		assertEquals( "abc", pp.next() );
		assertEquals( "def", pp.next() );
		assertFalse( pp.hasNext() );
		
		pp = new ParameterParser( "\"abc def\"" );
		assertEquals( "abc def", pp.next() );
		assertFalse( pp.hasNext() );
		
		// The space after the closing quote is skipped, so the second next() starts on the opening
		// quote.
		pp = new ParameterParser( "\"abc def\" \"mzperx\"" );
		assertEquals( "abc def", pp.next() );
		assertEquals( "mzperx", pp.next() );
		assertFalse( pp.hasNext() );
	}
}
