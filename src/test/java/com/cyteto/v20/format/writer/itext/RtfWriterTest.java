/*
 * Writes a document whose footer holds a page number token, then body text, as RTF into memory,
 * and checks the RTF header, a PAGE field and the label before it.
 */
package com.cyteto.v20.format.writer.itext;

import static org.junit.Assert.assertTrue;

import com.cyteto.v20.format.token.Document;
import com.cyteto.v20.format.token.PageNumber;
import com.cyteto.v20.format.token.Text;
import com.cyteto.v20.format.token.TokenStream;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class RtfWriterTest {


    @Test
    public void footerPageNumberBecomesAPageField() throws Exception {
        TokenStream footer = new TokenStream();
        footer.write( new PageNumber( "Page " ) );
        Document document = new Document();
        document.setFooter( footer );

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        RtfWriter writer = new RtfWriter( out );
        writer.write( document );
        writer.write( new Text( "Body" ) );
        writer.close();

        // ISO-8859-1 maps each byte to one character, so the RTF control words can be matched as
        // text.
        String rtf = out.toString( "ISO-8859-1" );
        assertTrue( rtf, rtf.startsWith( "{\\rtf1" ) );
        assertTrue( rtf, rtf.contains( "PAGE" ) );
        assertTrue( rtf, rtf.contains( "Page " ) );
    }

}
