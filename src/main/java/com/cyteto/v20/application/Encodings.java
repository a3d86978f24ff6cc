package com.cyteto.v20.application;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The character encodings of the application's text files.
 */
public class Encodings {

    /** Encoding of the caption files under config */
    public static final Charset CAPTIONS = StandardCharsets.UTF_8;


    /**
     * Opens a buffered reader on the file; a missing file raises a FileNotFoundException.
     */
    public static Reader createReader( File file, Charset encoding ) throws IOException {
        return new BufferedReader( new InputStreamReader( new FileInputStream( file ), encoding ) );
    }

}
