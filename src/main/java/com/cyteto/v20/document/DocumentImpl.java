package com.cyteto.v20.document;

import com.cyteto.v20.access.model.CreateAccessRights;
import com.cyteto.v20.access.model.GeneralAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.document.template.DocumentTemplate;

/**
 * Concrete document implementation.
 */
public class DocumentImpl extends Document {


    /**
     * Konstruktor.
     *
     * @param application application
     */
    public DocumentImpl(
        Application application ) {
        super( application );
    }


    /**
     * Konstruktor.
     *
     * @param original original
     */
    public DocumentImpl(
        Document original ) {
        super( original );
    }


    /**
     * Konstruktor.
     * Mit checkEarlyLoad.
     *
     * @param original         original
     * @param checkEarlyLoad   CheckEarlyLoad
     * @param notifyOfTransfer Transfer
     */
    public DocumentImpl(
        Document original,
        boolean checkEarlyLoad,
        boolean notifyOfTransfer ) {
        // checkEarlyLoad and notifyOfTransfer are passed on to the Document copy constructor
        // unchanged.
        super( original, checkEarlyLoad, notifyOfTransfer );
    }


    /**
     * Konstruktor.
     *
     * @param useAccessRights        useAccessRights
     * @param generalAccessRights    generalAccessRights
     * @param createdWithAccessRights createdWithAccessRights
     * @param clientId               clientId
     */
    public DocumentImpl(
        boolean useAccessRights,
        GeneralAccessRights generalAccessRights,
        CreateAccessRights createdWithAccessRights,
        String clientId ) {
        // Builds a document from its access rights settings and client id alone, without a
        // template or datastore.
        super( useAccessRights, generalAccessRights, createdWithAccessRights, clientId );
    }


    /**
     * Konstruktor.
     *
     * @param template         template
     * @param application      application
     * @param datastore        datastore
     * @param isNew            isNew
     * @param exceptWhenUnique exceptWhenUnique
     */
    public DocumentImpl(
        DocumentTemplate template,
        Application application,
        Datastore datastore,
        boolean isNew,
        boolean exceptWhenUnique ) {
        // isNew and exceptWhenUnique are handled by Document.
        super( template, application, datastore, isNew, exceptWhenUnique );
    }


    /**
     * Konstruktor.
     *
     * @param template         template
     * @param application      application
     * @param datastore        datastore
     * @param isNew            isNew
     * @param exceptWhenUnique exceptWhenUnique
     * @param clientId         clientId
     */
    public DocumentImpl(
        DocumentTemplate template,
        Application application,
        Datastore datastore,
        boolean isNew,
        boolean exceptWhenUnique,
        String clientId ) {
        // Same as the constructor above, with a client id added.
        super( template, application, datastore, isNew, exceptWhenUnique, clientId );
    }


}
