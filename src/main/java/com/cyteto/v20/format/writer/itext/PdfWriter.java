/*
 * Installs the iText PDF writer and builds the page header and footer from the element lists
 * inherited from BaseWriter. installHeaderFooter joins the header elements into one phrase and
 * places the footer elements to the left and right of the page number. It falls back to a bare
 * centred page number only when there are no footer elements. startPage adds the header elements
 * to the document body again through add, but only while the document is open.
 */
package com.cyteto.v20.format.writer.itext;

import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.util.BaseException;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;

import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Writer used to convert the tokens to a pdf.
 */
public class PdfWriter extends BaseWriter {


    /**
     * Shared placeholder for whichever footer side has no elements, and for the text around a bare
     * page number.
     */
    private static Phrase empty = new Phrase( "" );


    public PdfWriter( final OutputStream stream ) throws BaseException {
        super( stream );
    }


    @Override
    protected void getInstance() throws DocumentException {
        // Binds docWriter to the inherited document and stream, so it must run before the document
        // is opened.
        docWriter =
            com.lowagie.text.pdf.PdfWriter.getInstance( document, stream );
    }


    @Override
    protected void installHeaderFooter( final boolean showPageNumbers ) {

        // Stays null unless there is at least one header element; the phrase is created before the
        // cast, so a header made only of unsupported elements still gets an empty phrase.
        Phrase header = null;
        for( int i=0; headerElements!=null && i<headerElements.size(); i++ ) {
            try {
                if( header == null ) header = new Phrase();
                // A space goes before every element except the first, e.g. [A, B] gives "A B"; if
                // the cast below fails, its space stays in the phrase.
                if( i > 0 ) header.add( new Chunk( " " ) );
                header.add( (Element) headerElements.get( i ) );
            } catch( Exception ex ) {
                // A failed element is logged with its class and skipped, and the loop carries on
                // with the rest.
                Logger.getLogger( "bsm.format.itext.pdf" ).error(
                    headerElements.get( i ).getClass() + " is currently not supported in pdf header",
                    ex
                );
            }
        }

        if( header != null ) {
            // The false argument leaves the page number out of the header.
            HeaderFooter hf = new HeaderFooter( header, false );
            hf.setBorder( Rectangle.NO_BORDER );
            document.setHeader( hf );
        }

        Phrase left = null;
        for( int i=0; footerElementsLeftOfPageNumber !=null && i<footerElementsLeftOfPageNumber.size(); i++ ) {
            try {
                if( left == null ) left = new Phrase();
                left.add( (Element) footerElementsLeftOfPageNumber.get( i ) );
                // Each left element is followed by a space so it stays apart from the page number,
                // e.g. [A] gives "A " before the number.
                left.add( new Chunk( " " ) );
            } catch( Exception ex ) {
                Logger.getLogger( "bsm.format.itext.pdf" ).error(
                    footerElementsLeftOfPageNumber.get( i ).getClass() + " is currently not supported in pdf footer",
                    ex
                );
            }
        }

        Phrase right = null;
        for( int i=0; footerElementsRightOfPageNumber !=null && i<footerElementsRightOfPageNumber.size(); i++ ) {
            try {
                if( right == null ) right = new Phrase();
                // Each right element is preceded by a space, e.g. [C] gives " C" after the number.
                right.add( new Chunk( " " ) );
                right.add( (Element) footerElementsRightOfPageNumber.get( i ) );
            } catch( Exception ex ) {
                Logger.getLogger( "bsm.format.itext.pdf" ).error(
                    footerElementsRightOfPageNumber.get( i ).getClass() + " is currently not supported in pdf footer",
                    ex
                );
            }
        }

        if( left != null || right != null ) {

            if( left == null ) left = empty;
            if( right == null ) right = empty;
            // iText's two-phrase HeaderFooter puts the page number between the phrases, so any
            // footer element turns numbering on whatever showPageNumbers says.
            HeaderFooter hf = new HeaderFooter( left, right );
            hf.setBorder( Rectangle.NO_BORDER );
            document.setFooter( hf );

        } else if( showPageNumbers ) {

            // With no footer elements, a numbered footer with empty leading text gives a page
            // number on its own, centred.
            final HeaderFooter hf = new HeaderFooter( empty, true );
            hf.setBorder( Rectangle.NO_BORDER );
            hf.setAlignment( Element.ALIGN_CENTER );
            document.setFooter( hf );

        }

    }


    public void startPage( final com.lowagie.text.pdf.PdfWriter writer, final Document document ) {
        // Runs only once the document is open; header elements that fail to add are logged one at
        // a time and do not stop the rest.
        if( this.document.isOpen() ) {

            for( int i=0; headerElements!=null && i<headerElements.size(); i++ ) {
                try {
                    add( headerElements.get( i ) );
                } catch( FormatterException ex ) {
                    Logger.getLogger( "bsm.format" ).error(
                        "Error creating header", ex
                    );
                }
            }

        }
    }



}
