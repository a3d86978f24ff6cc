package com.cyteto.v20.fileserver;

import com.cyteto.v20.document.Document;

/**
 * A directory made available to logged-in users under a name, read from a MountPoint document.
 */
public class MountPoint {

    private String name;

    private String url;


    public MountPoint( String name, String url ) {
        this.name = name;
        this.url = url;
    }


    /**
     * Takes the name and the directory URL from the document's Name and Url fields; null for no
     * document.
     */
    public static MountPoint fromDocument( Document document ) {
        if ( document == null ) {
            return null;
        }
        return new MountPoint( document.stringValue( "Name" ), document.stringValue( "Url" ) );
    }


    public String getName() {
        return name;
    }


    public String getUrl() {
        return url;
    }

}
