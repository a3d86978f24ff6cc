/*
 * Writes report text into numbered files in the fileset's base directory. The first print or
 * getCurrentOutputStream opens the next file, writes the header and keeps the writer open.
 * finishFile writes the footer and closes that writer, so the following print starts a new file.
 * Each opened file is added to the fileset, whose size then supplies the next file number.
 */
package com.cyteto.v20.report;

import com.cyteto.v20.util.Fileset;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

public class ReportWriter {

    private String filePrefix;
    private String fileSuffix;

    private String fileHeader;
    private String fileFooter;

    private Fileset fileset;

    private PrintWriter currentWriter;
    private OutputStream currentOutputStream;


    public ReportWriter( String path, String filePrefix, String fileSuffix, String fileHeader, String fileFooter ) {
        this.filePrefix = filePrefix;
        this.fileSuffix = fileSuffix;
        this.fileHeader = fileHeader;
        this.fileFooter = fileFooter;

        this.fileset = new Fileset( path, false );
    }


    public Fileset getFileset() {
        return fileset;
    }


    public void println( String line ) throws IOException  {
        print( line + "\n" );
    }

    public void print( String line ) throws IOException {

        if ( currentWriter == null ) {
            openNextFile();
        }

        currentWriter.print( line );

    }

    private void openNextFile() throws IOException {

        // The name is prefix, then fileset size plus one, then suffix, with a sub-index inserted
        // while the name is taken; for example, with prefix "r", suffix ".csv" and two files so
        // far, it tries r3.csv, then r3_0.csv, then r3_1.csv.
        File file = new File(fileset.getBaseDir(), filePrefix + (fileset.size()+1) + fileSuffix );
        int subIndex = 0;
        while ( file.exists() ) {
            file = new File(fileset.getBaseDir(), filePrefix + (fileset.size()+1) + "_" + subIndex + fileSuffix );
            subIndex++;
        }

        fileset.add(file);

        if ( fileset.isTemporary() ) {
            file.deleteOnExit();
        }

        currentOutputStream = new FileOutputStream(file);
        currentWriter = new PrintWriter(currentOutputStream);

        if ( fileHeader != null ) {
            currentWriter.print( fileHeader );
        }

    }


    public File getNextFile() throws IOException {
        // Registers the next numbered name with the fileset and marks it for deletion on exit,
        // without opening it or touching the current writer.
        File file = fileset.add(filePrefix + (fileset.size()+1) + fileSuffix);
        file.deleteOnExit();
        return file;
    }


    public OutputStream getCurrentOutputStream() throws IOException {
        if ( currentWriter == null ) {
            openNextFile();
        }
        return currentOutputStream;
    }


    /**
     * Needs an open file, meaning a print or getCurrentOutputStream since the last finishFile.
     */
    public void finishFile() throws IOException {
        if ( fileFooter != null ) {
            currentWriter.print( fileFooter );
        }
        currentWriter.close();
        currentWriter = null;
    }


}
