/*
 * Turns a dot-separated field path into a path of translated captions, or back again, one segment
 * at a time, starting from a root document type. Each segment becomes a DocumentCaption. It is
 * translated against the template of the current type, and its next document type becomes the
 * current type for the following segment. A current type written as 'container.type' switches the
 * template container for that segment and every later one. Until then, the container taken from
 * the template factory at construction is used. The public translate and retranslate share one
 * loop and differ only in direction.
 */
package com.cyteto.v20.locale;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.TemplateFactory;
import com.cyteto.v20.document.template.Templates;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Converts paths of documents with field names into captions usable by user.
 * 
 */
public class DocumentCaptionPathProcessor implements Serializable {

    private static final long serialVersionUID = 1L;
    
    private List<String> fieldNamePaths = new ArrayList<String>();
    private String rootDocumentType;
    private AppFreeTranslator translator;
    private String defaultTemplateContainer;
    /**
     * Passed only to DocumentCaption.retranslate, so it affects the backward direction and not the
     * forward one.
     */
    private boolean hasToBeInTemplate = false;
    
    
    public DocumentCaptionPathProcessor( String rootDocumentType, AppFreeTranslator translator, TemplateFactory templateContainer ) {
        
        this.rootDocumentType = rootDocumentType;
        this.translator = translator;
        
        // Only the datastore name is kept from the factory. It is the container for the root type
        // and for any later type that names no container of its own.
        defaultTemplateContainer = templateContainer.getDatastore();
        
    }
    
    
    /**
     * Same as the three-argument constructor, but also sets the flag handed to backward
     * translation.
     */
    public DocumentCaptionPathProcessor( String rootDocumentType, AppFreeTranslator translator, TemplateFactory templateContainer, boolean hasToBeInTemplate ) {
        
        this.rootDocumentType = rootDocumentType;
        this.translator = translator;
        
        defaultTemplateContainer = templateContainer.getDatastore();
        
        this.hasToBeInTemplate = hasToBeInTemplate;
        
    }
    
    
    /**
     * Splits on literal dots. String.split drops trailing empty strings, so 'a.b.' gives two parts
     * while 'a..b' keeps an empty middle part. Each part gets its own DocumentCaption sharing this
     * processor's translator, and isLocalized receives the translateBackwards flag.
     */
    private List<DocumentCaption> disassemble( String path, boolean isLocalized ) {
        
        List<DocumentCaption> elements = new ArrayList<DocumentCaption>();
        String [] parts = path.split( "[.]" );
        for ( int i=0; i<parts.length; i++ ) {
            elements.add( new DocumentCaption( parts[i], isLocalized, translator ) );
        }
        
        return elements;
        
    }
    
    
    /**
     * Example: with root type 'Order' and path 'customer.name', 'customer' is translated against
     * the Order template. Its nextDocumentType then names the type whose template translates
     * 'name', and the two results are joined with dots.
     */
    private String translate( Application application, String path, boolean translateBackwards ) throws LocalizationException {
        
        List<DocumentCaption> elements = disassemble( path, translateBackwards );
        String currentType = rootDocumentType;
        String templateContainer = defaultTemplateContainer;
        StringBuffer r = new StringBuffer();
        Iterator<DocumentCaption> i = elements.iterator();
        while ( i.hasNext() ) {
            // A type of the form 'store.Type' is split at its first dot. For example,
            // 'crm.Customer' sets the container to 'crm' and the type to 'Customer', and the
            // container stays 'crm' for later segments.
            if ( currentType.indexOf('.') != -1 ) {
                String datastoreName = J.beforeFirst(currentType, ".");
                currentType = J.afterFirst(currentType, ".");
                templateContainer = datastoreName;
            }
            DocumentTemplate currentTemplate = Templates.getTemplate( application, templateContainer, currentType );
            // A missing template is only logged. The loop goes on, and the null template is what
            // the caption receives.
            if ( currentTemplate==null ) BsmLogger.logger.fatal( "Cannot find template for '" + currentType + "' in '" + templateContainer + "'" );
            DocumentCaption dc = i.next();
            // The backward direction calls retranslate with hasToBeInTemplate, and the forward
            // direction calls translate with the template found above.
            r.append( translateBackwards ? dc.retranslate( Templates.getTemplate(application, templateContainer, currentType), hasToBeInTemplate ) : dc.translate( currentTemplate ) );
            r.append( "." );
            currentType = dc.nextDocumentType();
            // A null next type is an error only when more segments follow, so the last segment may
            // end on a field that leads to no document type.
            if ( currentType==null && i.hasNext() ) throw new LocalizationException( LocalizationException.TYPE_DOCUMENT_TYPE_NOT_FOUND );
        }
        
        // Drops the trailing "." left by the loop. A path of only dots splits into no elements,
        // which leaves r empty.
        if ( r.length()==0 ) return "";
        return r.toString().substring( 0, r.length()-1 );
        
    }
    
    
    public String retranslate( Application application, String path ) throws LocalizationException {
        
        return translate( application, path, true );
                
    }

    
    public String translate( Application application, String path ) throws LocalizationException {
        
        return translate( application, path, false );
        
    }


    public List<String> getFieldNamePaths() {
        
        return fieldNamePaths;
        
    }
    
    
}
