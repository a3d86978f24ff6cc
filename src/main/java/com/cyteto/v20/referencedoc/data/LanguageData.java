package com.cyteto.v20.referencedoc.data;

import com.cyteto.v20.util.xml.XStreamFile;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Maintains all reference doc data for one client id and one language.
 * 
 * 
 */

@XStreamAlias( "LanguageData" )
public class LanguageData {

    /**
     * Element name in the stored XML; changing it makes existing files unreadable.
     */
    @XStreamAlias( "DocumentTypes" )
    private Map<String, DocumentType> documentTypes = new HashMap<>();

    /**
     * Get the tooltip for a field of a document type.
     * 
     * @param documentType DocumentType.
     * @param fieldName    Field.
     * @return Tooltip or null, if no tooltip registered.
     */
    public String getTooltip( String documentType, String fieldName ) {
        // A null result from either lookup gives null, so an unknown type and an unknown field
        // look the same to callers.
        DocumentType type = documentTypes.get( documentType );
        if ( type != null ) {
            Field field = type.getField( fieldName );
            if ( field != null ) {
                return field.getTooltip();
            }
        }

        return null;
    }

    /**
     * Add a DocumentType
     * 
     * @param name Id of DocumentType.
     * @param documentType DocumentType.
     */
    public void addDocumentType( String name, DocumentType documentType ) {
        // Replaces any document type already stored under the same name.
        documentTypes.put( name, documentType );
    }

    public DocumentType getDocumentType( String name ) {
        return documentTypes.get( name );
    }

    /**
     * Counts only document types, so data holding types but no fields is not empty and gets no
     * fallback to client "0".
     */
    public boolean isEmpty() { return documentTypes.isEmpty(); }


    /**
     * Load LanguageData from file.
     * 
     * @param file LanguageData-File.
     * @return LanguageData loaded from file.
     * @throws IOException If loading failed.
     */
    public static LanguageData loadFrom( File file ) throws IOException {
        XStreamFile xfile = new XStreamFile( file );
        XStream parser = xfile.getXStream();

        // The aliases must be registered before parsing, or the alias names in the file are not
        // mapped to these classes.
        parser.processAnnotations( DocumentType.class );
        parser.processAnnotations( Field.class );
        parser.processAnnotations( LanguageData.class );

        // The cast fails with a ClassCastException if the file's root is not LanguageData.
        return (LanguageData) xfile.fromXml();
    }

    /**
     * Save LanguageData to file.
     * 
     * @param file File to write LanguageData to.
     * @throws IOException If file could not be written.
     */
    public void saveTo( File file ) throws IOException {
        XStreamFile xfile = new XStreamFile( file );
        XStream xstream = xfile.getXStream();

        // Same alias set as loadFrom, so files written here read back there; both lists must
        // change together.
        xstream.processAnnotations( DocumentType.class );
        xstream.processAnnotations( Field.class );
        xstream.processAnnotations( LanguageData.class );

        xfile.toXml( this );

    }
}
