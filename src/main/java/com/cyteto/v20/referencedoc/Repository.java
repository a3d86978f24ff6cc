package com.cyteto.v20.referencedoc;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.referencedoc.data.LanguageData;
import com.cyteto.v20.util.SimpleCompoundKey;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Maintains reference doc data.
 * 
 */
public class Repository {

    /**
     * Singleton.
     */
    private static Repository repository;

    /**
     * Accessor for singleton instance.
     * 
     * @return Singleton instance.
     */
    public static synchronized Repository getInstance() {
        // Lazy creation, synchronized so that only one instance is built.
        if ( repository == null ) {
            repository = new Repository();
        }
        return repository;
    }

    /**
     * Keyed by client id and language; an entry, once put, is never removed, so changes on disk
     * after loading are not seen.
     */
    private Map<SimpleCompoundKey, LanguageData> languageDatas = new HashMap<>();

    /**
     * Get tooltip.
     * 
     * @param clientId       Client's id.
     * @param language       Language.
     * @param documentType   Document type.
     * @param field          Field.
     * @return Tooltip or null, if there is none.
     */
    public String getTooltip(
            String clientId,
            String language,
            String documentType,
            String field ) {

        // Null only when an existing file failed to load; no file gives cached empty data.
        LanguageData languageData = getLanguageData( clientId, language );

        if (languageData != null) {
            // Locked like ReferenceDoc.setTooltip, which changes the data under this lock.
            synchronized (languageData) {
                //use Standard Language Data, if reference doc for client and language is empty (but not for standard language itself)
                if ((languageData.isEmpty()) && (!clientId.equals("0")))
                    return getTooltip("0",language,documentType,field);

                return languageData.getTooltip( documentType, field );
            }
        }

        return null;
    }

    /**
     * Get cached LanguageData.
     * If not cached, try to load from file. 
     * If there is no such file, create and cache empty LanguageData.
     * 
     * @param clientId      Id of client.
     * @param language      Language.
     * @return cached or new LanguageData, or null if the file could not be loaded.
     */
    public synchronized LanguageData getLanguageData( String clientId, String language ) {
        SimpleCompoundKey key = new SimpleCompoundKey( clientId, language );
        LanguageData languageData = languageDatas.get( key );

        // An empty result is cached too, so a missing file is not tried again for this key; an
        // unreadable one is, since nothing is cached for it.
        if ( languageData == null ) {
            File file = getLanguageDataFile( clientId, language );
            if ( file.exists() ) {

                try {
                    languageData = LanguageData.loadFrom( file );
                } catch ( IOException ex ) {
                    // A load failure is logged and gives null, so no empty data is cached that a
                    // later setTooltip would save over the file.
                    BsmLogger.log( ex );
                    return null;
                }
            }

            if ( languageData == null ) {
                languageData = new LanguageData();
            }

            languageDatas.put( key, languageData );

        }

        return languageData;
    }

    /**
     * Get File for LanguageData for given client and language.
     * 
     * @param clientId    Id of Client.
     * @param language    Language.
     * @return   File for LanguageData.
     */
    public static File getLanguageDataFile( String clientId, String language ) {
        // The system property overrides the default folder; the name is
        // "<clientId>_<language>.referencedoc", e.g. "0_de.referencedoc".
        String path = System.getProperty( "bsm.referencedoc.path", "config/referencedoc" );
        return new File( Fullname.fullname( path ), clientId + "_" + language + ".referencedoc" );
    }

}
