/*
 * Renders markup code by handing the tokenizer's result straight to the formatter, which writes
 * into a Writer. The String variant collects the output in a StringWriter and returns whatever was
 * written.
 */
package com.cyteto.v20.idml.impl;

import com.cyteto.v20.idml.IDML;
import com.cyteto.v20.idml.IDMLFormatter;
import com.cyteto.v20.idml.IDMLTokenizer;

import java.io.StringWriter;
import java.io.Writer;

public class IDMLImpl implements IDML {
	private IDMLTokenizer tokenizer;
	private IDMLFormatter formatter;

	public IDMLImpl( IDMLTokenizer tokenizer, IDMLFormatter formatter ) {
		this.tokenizer = tokenizer;
		this.formatter = formatter;
	}

	@Override
	public void render(String idmlCode, Writer out) throws Exception {
		// Exceptions from tokenizing or formatting reach the caller here, unlike in the
		// String-returning variant.
		formatter.format( tokenizer.tokenize( idmlCode ), out );
	}

	@Override
	public String render(String idmlCode) {
		StringWriter out = new StringWriter();
		try {
			formatter.format( tokenizer.tokenize( idmlCode ), out );
		} catch (Exception ex) {
			// errors are ignored, the output rendered so far is returned
		}
		return out.toString();
	}

}
