package com.cyteto.bsmcommons.io;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A PrintWriter that collects what is written; toString returns the text so far.
 */
public class PrintStringWriter extends PrintWriter {

    public PrintStringWriter() {
        super( new StringWriter() );
    }


    @Override
    public String toString() {
        flush();
        return out.toString();
    }

}
