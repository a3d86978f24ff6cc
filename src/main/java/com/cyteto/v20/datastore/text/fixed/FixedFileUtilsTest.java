/*
 * Checks that writeBlockwise packs records into 15-character blocks that end in "EOB".
 */
package com.cyteto.v20.datastore.text.fixed;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

public class FixedFileUtilsTest extends TestCase {

	public FixedFileUtilsTest(String name) {
		super(name);
	}


	
	protected void setUp() throws Exception {
		super.setUp();
	}


	
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	public void testWriteBlockwise() throws Exception {
		List records = new ArrayList();
		records.add ("Anna");
		records.add ("Max");
		records.add ("Maximilian");
		records.add ("Otto");
		records.add ("Otto2");
		records.add ("Karlheinz");
		StringWriter swriter = new StringWriter();
		FixedFileUtils.writeBlockwise (swriter, records,
			15, "*", "EOB");
		// 12 characters fit before "EOB". "AnnaMax" uses 7, so "Maximilian" (10) starts a new
		// block and the first block gets five "*".
		assertEquals ("AnnaMax*****EOBMaximilian**EOBOttoOtto2***EOBKarlheinz***EOB",
			swriter.toString());
	}	
}
