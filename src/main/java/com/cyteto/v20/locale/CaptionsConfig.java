/*
 * Supplies the two readers that Captions.reload parses. They come either from config/Captions.txt
 * and config/CustomizedCaptions.txt, opened with the CAPTIONS encoding, or from two readers passed
 * in. With files, each call opens a new reader, so repeated reloads reread the files. With passed
 * readers, the same objects are returned each time. A missing customized file yields null, which
 * Captions skips.
 */
package com.cyteto.v20.locale;

import com.cyteto.v20.application.Encodings;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.components.ServerComponent;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;

public class CaptionsConfig implements ServerComponent, Serializable {

    private static final long serialVersionUID = 1L;

    private Reader standardCaptions;

    private Reader customizedCaptions;

    private File standardFile;

    private File customizedFile;


    public CaptionsConfig() {
        standardFile = new File( Fullname.fullname( "config/Captions.txt" ) );
        customizedFile = new File( Fullname.fullname( "config/CustomizedCaptions.txt" ) );
    }


    public CaptionsConfig( Reader standardCaptions, Reader customizedCaptions ) {
        this.standardCaptions = standardCaptions;
        this.customizedCaptions = customizedCaptions;
    }


    public Reader getStandardSource() throws IOException {
        if ( standardFile != null ) {
            return Encodings.createReader( standardFile, Encodings.CAPTIONS );
        } else
            return standardCaptions;
    }


    public Reader getCustomizedSource() throws IOException {
        if ( customizedFile != null ) {
            if ( customizedFile.exists() ) {
                return Encodings.createReader( customizedFile, Encodings.CAPTIONS );
            } else
                return null;
        } else
            return customizedCaptions;
    }


    @Override
    public void reload() {
    }

}
