/*
 * Declares the contract for writing a tokenized markup stream to a writer.
 */
package com.cyteto.v20.infomarket.language;

import com.cyteto.v20.idml.IDMLTokenStream;

import java.io.PrintWriter;

public interface Formatter {

	public void format( IDMLTokenStream tokens, PrintWriter writer );

}
