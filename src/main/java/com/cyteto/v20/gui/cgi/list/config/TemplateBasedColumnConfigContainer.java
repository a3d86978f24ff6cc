package com.cyteto.v20.gui.cgi.list.config;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.format.DocumentTypeValueFormat;
import com.cyteto.v20.document.format.NiceColorsForDocumentTypes;
import com.cyteto.v20.document.format.ValueFormatContainer;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ColumnConfigContainer;
import com.cyteto.v20.util.ObjectUtils;
import com.cyteto.v20.util.SimpleCompoundKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * A predefined implementation of a {@link ColumnConfigContainer} that defines
 * and holds {@link ColumnConfig}s that are in turn defined in appropiate
 * templates for these columns.
 * 
 */
public class TemplateBasedColumnConfigContainer implements ColumnConfigContainer, ServerComponent {
    
    private Map<Object, ColumnConfig> cache = new HashMap<>();
    
    private ValueFormatContainer valueFormatContainer;
    private DocumentTypeValueFormat documentTypeValueFormat;
    private NiceColorsForDocumentTypes niceColorsForDocumentTypes;

    private Application application;
    
    public TemplateBasedColumnConfigContainer( Application application, ValueFormatContainer valueFormatContainer, DocumentTypeValueFormat documentTypeValueFormat, NiceColorsForDocumentTypes niceColorsForDocumentTypes ) {
        setApplication( application );
        this.valueFormatContainer = valueFormatContainer;
        this.documentTypeValueFormat = documentTypeValueFormat;
        this.niceColorsForDocumentTypes = niceColorsForDocumentTypes;
    }

    /**
     * Get the configuration of a column.
     * @param template The template that the column/field is defined in. This
     * is used as part of the cache key and crucial for injections in the column configuration.
     *
     * @param field The name of the field that the column is bound to (may also be a derivative like
     * "collection:field"). The template is used as part of the cache key and is
     * crucial for constructing the column configuration.
     * @param currentDocument specify the current document whose value is a collection containing the documents.    
     * This parameter can be set to null in which case template values are used.
     * @return a column configuration object
     */
    @Override
    public ColumnConfig getColumnConfiguration( DocumentTemplate template, String field, Document currentDocument ) {
        // The key holds only datastore, template type and field, so a cached entry ignores
        // currentDocument; that is why document-dependent configs are marked non-cacheable and
        // never stored.
        Object key = createKey( template, field );
        Value columnConfigValue = null;
        if( currentDocument != null ) {
            columnConfigValue = currentDocument.getProperty( field, "ColumnConfig" );
        }
        // The document's property falls back to the template field's, so only a differing one
        // is the document's own.
        Value templateConfigValue = template.getField( field ).getProperty( "ColumnConfig" );
        boolean documentConfig = !ObjectUtils.isNull(columnConfigValue) && !columnConfigValue.equals( templateConfigValue );
        ColumnConfig columnConfig = documentConfig ? null : cache.get( key );
        if( columnConfig == null ) {
            
            // A per-document ColumnConfig property wins; the template field's property is only the
            // fallback when the document gives none or a null value.
            if( ObjectUtils.isNull(columnConfigValue) ) {
                columnConfigValue = templateConfigValue;
            }
            Value showTypeValue = template.getField( field ).getProperty( "ShowDocumentTypes" );
            boolean showType = false;
            if( showTypeValue != null ) {
                showType = showTypeValue.booleanValue();
            }
            
            // An explicit ColumnConfig value selects the template-defined columns; without one the
            // columns are derived from the listed document types.
            if( columnConfigValue != null && !columnConfigValue.isNull() ) {
                try {
                    columnConfig = new TemplateBasedColumnConfig(application, valueFormatContainer, template, field, currentDocument );
                    // The Entries field of a Collection template is never cached, so each call
                    // builds a fresh config against the current document.
                    // A config taken from the document's own property is not cached either.
                    if( documentConfig || (J.equal(template.getType(), "Collection") && J.equal(field, "Entries")) ) {
                        columnConfig.setCacheable( false );
                    }
                } catch( Exception ex ) {
                    application.log( ex, "List column configuration problem in template/field: "+template+" / "+field+"\nContinuing with defaults." );
                    columnConfig = new DefaultColumnConfig(template, field, application);
                }
            } else {
                DocumentTemplate [] listedTypes = deriveListedTypes(template, field, currentDocument);
                // With no allowed type and no resolvable linked documents there is nothing to
                // describe, so the default config keeps at least one column visible.
                if( listedTypes.length == 0 ) {
                    // Always show something
                    columnConfig = new DefaultColumnConfig(template, field, application);
                } else if( (listedTypes.length <= 1) && (showType==false) ) {
                    columnConfig = new DescriptiveColumnConfig(application, valueFormatContainer, listedTypes[0] );
                } else {
                    columnConfig = new MultiTypeDescriptiveColumnConfig(application, valueFormatContainer, listedTypes, documentTypeValueFormat, niceColorsForDocumentTypes);
                }
                // Derived configs depend on the current document's contents, so they are never
                // cached.
                columnConfig.setCacheable( false );
            }
            // Only server-based templates are cached; configs for any other template are rebuilt
            // on every call.
            if( template.isServerBased() && columnConfig.getCacheable() ) {
                cache.put( key, columnConfig );
            }
        }
        return columnConfig;
    }

    /**
     * Returns the templates of the documents a field lists: the field's allowed document type if
     * it resolves, otherwise the distinct datastore/type pairs of the links in the current
     * document's collection. Empty when neither yields a template.
     */
    private DocumentTemplate[] deriveListedTypes(DocumentTemplate template, String field, Document currentDocument) {
        
        List<DocumentTemplate> result = new ArrayList<>();

        String allowedDocumentType = template.getField( field ).getAllowedDocumentType();
        if( allowedDocumentType != null ) {
            DocumentTemplate allowedTemplate = application.getTemplate( allowedDocumentType );
            if( allowedTemplate != null ) {
                result.add( allowedTemplate );
            }
        }
        
        if( (result.size() == 0) && (currentDocument != null) ) {
            
            // As there's no definiton of the allowed types, we derive the
            // types from the listed documents
            
            ValueList collection = currentDocument.collectionValue( field );
            // A set keeps each datastore/type pair once, so a collection of 50 links of the same
            // type yields one template.
            Set<SimpleCompoundKey> typesFound = new HashSet<>();
            if( collection != null ) {
                for( int i = 0; i < collection.size(); i ++ ) {
                    // Entries that are not document links are skipped.
                    DocumentLink link = collection.get( i ).documentLinkValue();
                    if( link != null ) {
                        SimpleCompoundKey datastoreAndType = new SimpleCompoundKey( link.getDatastore(), link.getType() );
                        typesFound.add( datastoreAndType );
                    }
                }
            }
            
            Iterator<SimpleCompoundKey> i = typesFound.iterator();
            while( i.hasNext() ) {
                SimpleCompoundKey datastoreAndType = i.next();
                String datastore = (String) datastoreAndType.getKey(0);
                String documentType = (String) datastoreAndType.getKey(1);
                DocumentTemplate currentTemplate = application.getTemplate( datastore, documentType );
                // Pairs whose template cannot be found are dropped rather than failing the whole
                // list.
                if( currentTemplate != null ) {
                    result.add( currentTemplate );
                }
            }
            
        }

        return result.toArray( new DocumentTemplate[result.size()] );
        
    }
    
    public Application getApplication() {
        return application;
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    /**
     * A null template or datastore maps to "" so keys stay comparable; this must match what
     * getColumnConfiguration uses, or reloads miss the cached entry.
     */
    private Object createKey( DocumentTemplate template, String field ) {
        String datastoreName = "";
        if( (template != null) && (template.getDatastore() != null) ) {
            datastoreName = template.getDatastore();
        }
        return new SimpleCompoundKey( datastoreName, (template == null) ? "" : template.getType(), field );
    }

    /**
     * Builds the key from a document's datastore name and type, in the same shape as the template
     * key, so a document-based reload removes the entry cached for its template.
     */
    private Object createKey( Document document, String field ) {
        String datastoreName = "";
        if( (document != null) && (document.getDatastore() != null) ) {
            datastoreName = document.getDatastore().getName();
        }
        return new SimpleCompoundKey( datastoreName, (document == null) ? "" : document.getType(), field );
    }

    @Override
    public void reloadColumnConfiguration(DocumentTemplate template, String field) {
        cache.remove( createKey(template, field) );
    }
    
    @Override
    public void reload() {
        cache.clear();
    }

    @Override
    public void reloadColumnConfiguration(Document document, String field) {
        cache.remove( createKey(document, field) );
    }

}
