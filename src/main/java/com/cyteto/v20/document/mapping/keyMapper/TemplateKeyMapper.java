package com.cyteto.v20.document.mapping.keyMapper;

import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;

/**
 * Finds matching documents across the default and custom datastores, first by building query
 * documents, then by picking a single match from a collection.
 */
public interface TemplateKeyMapper
{
    /**
     * Bestimme Dokumenteneigenschaften für die Abfrage der Default-DocumentCollection.
     */
    Document buildDefaultDSQueryDocument( Document ansprechpartner ) throws TemplateKeyMappingException;

    /**
     * Bestimme Dokumenteneigenschaften für die Abfrage der Custom-DocumentCollection.
     */
    Document buildCustomDSQueryDocument( Document defaultDSDoc ) throws TemplateKeyMappingException;

    /**
     * Ermittle ein einzelnes Document im Default Datastore, das anhand der
     * angegebenen Eigenschaften identifiziert wird.
     */
    Document identifyDefaultDSDocument( Document ansprechpartner, CollectionDocument defaultDSColl ) throws TemplateKeyMappingException;
    
    /**
     * Ermittle ein einzelnes Document im Custom Datastore, das anhand der
     * angegebenen Eigenschaften identifiziert wird.
     */
    Document identifyCustomDSDocument( Document defaultDSDoc, CollectionDocument customDSColl ) throws TemplateKeyMappingException;
}
