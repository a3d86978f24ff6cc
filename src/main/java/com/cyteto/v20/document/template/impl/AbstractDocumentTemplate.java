/*
 * Base for document templates. It resolves link fields to the templates they point at, walks
 * dotted field paths across those links, creates documents in several modes, and defines equality
 * by datastore plus type. getLinkedTemplate and its localized twin call followLink on each path
 * segment, and getLinkedField and its localized twin resolve the last segment on the template
 * those walks return. The three figure checks scan all fields on their first call, then store the
 * answer in instance fields. size, getField, getIndex and the key and type accessors come from the
 * DocumentTemplate contract.
 */
package com.cyteto.v20.document.template.impl;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.FieldPath;
import com.cyteto.v20.document.template.NoSuchPathException;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.locale.Translator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractDocumentTemplate implements DocumentTemplate, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Lazy caches where null means "not computed yet". Nothing here resets them, so properties
     * changed after the first call are not reflected.
     */
    private Boolean hasFigures = null;
    private Boolean hasViewFigures = null;
    /**
     * Same cache role for hasSubFigures; being public, outside code can assign it, including null
     * to force a rescan.
     */
    public Boolean hasSubFigures = null;
    
    public AbstractDocumentTemplate() {
    }

    /**
     * Returns null when the field has no AllowedDocumentType or lists several types with commas. A
     * value containing a dot supplies its own datastore and type via J.beforeFirst and
     * J.afterFirst; a plain type name is looked up in this template's datastore.
     */
    public DocumentTemplate followLink( int fieldIndex ) {
        DocumentField sourceField = getField( fieldIndex );
        String allowedDocumentType = sourceField.getAllowedDocumentType();
        if ( allowedDocumentType != null
                && allowedDocumentType.indexOf(',') == -1 ) {
            String targetDatastore = getDatastore();
            if ( allowedDocumentType.indexOf('.') != -1 ) {
                targetDatastore = J.beforeFirst( allowedDocumentType, "." );
                allowedDocumentType = J.afterFirst( allowedDocumentType, "." );
            }
            return Templates.getGlobalTemplate(
                    targetDatastore, allowedDocumentType );
        } else {
            return null;
        }
    }

    /**
     * The creation methods differ only in the two flags passed to Document: createNew passes
     * (false, false), createQuietly (false, true) and createEarly (true, true); the id overloads
     * pass the id through as well.
     */
    public Document createNew( Application application, Datastore datastore ) {
        return new Document( this, application, datastore, false, false );
    }

    public Document createNew( Application application, Datastore datastore, String id ) {
        return new Document( this, application, datastore, false, false, id );
    }

    public Document createQuietly( Application application, Datastore datastore ) {
        return new Document( this, application, datastore, false, true );
    }
    
    public Document createQuietly( Application application, Datastore datastore, String id ) {
        return new Document( this, application, datastore, false, true, id );
    }
    
    public Document createEarly( Application application, Datastore datastore ) {
        return new Document( this, application, datastore, true, true );
    }
    
    /**
     * With lastFieldIsLink false the last segment is skipped: for path a.b.c it follows a and b
     * and returns the template expected to hold c; with true it also follows c. An empty path
     * returns this. A segment that is not a field, or whose followLink gives null, throws
     * NoSuchPathException naming that segment.
     */
    public DocumentTemplate getLinkedTemplate( FieldPath path, boolean lastFieldIsLink ) throws NoSuchPathException {

        DocumentTemplate linkedTemplate = this;
        int lastFieldIsLinkInt = lastFieldIsLink ? 0 : 1;

        for ( int i=0; i<path.size()-lastFieldIsLinkInt; i++ ) {
            String linkName = path.get( i );
            int linkIndex = linkedTemplate.getIndex( linkName );
            if ( linkIndex >= 0 ) {
                linkedTemplate = linkedTemplate.followLink( linkIndex );
                if ( linkedTemplate == null ) {
                    throw new NoSuchPathException( path, this, linkName );
                }
            } else {
                throw new NoSuchPathException( path, this, linkName );
            }
        }

        return linkedTemplate;

    }

    /**
     * Same walk as getLinkedTemplate, but each segment is matched with getIndexForLocalizedField,
     * so the path may use translated field names.
     */
    public DocumentTemplate getLinkedTemplateLocalized( FieldPath path, Translator translator, boolean lastFieldIsLink ) throws NoSuchPathException {

        DocumentTemplate linkedTemplate = this;
        int lastFieldIsLinkInt = lastFieldIsLink ? 0 : 1;

        for ( int i=0; i<path.size()-lastFieldIsLinkInt; i++ ) {
            String linkName = path.get( i );
            int linkIndex = linkedTemplate.getIndexForLocalizedField( linkName, translator );
            if ( linkIndex >= 0 ) {
                linkedTemplate = linkedTemplate.followLink( linkIndex );
                if ( linkedTemplate == null ) {
                    throw new NoSuchPathException( path, this, linkName );
                }
            } else {
                throw new NoSuchPathException( path, this, linkName );
            }
        }

        return linkedTemplate;

    }

    /**
     * Resolves the template that holds the last segment, then looks that segment up by name; a
     * null field becomes NoSuchPathException rooted at this template.
     */
    public DocumentField getLinkedField( FieldPath path ) throws NoSuchPathException {
        DocumentTemplate linkedTemplate = getLinkedTemplate( path, false  );
        DocumentField linkedField = linkedTemplate.getField( path.getLast() );
        if ( linkedField != null ) {
            return linkedField;
        } else {
            throw new NoSuchPathException( path, this, path.getLast() );
        }
    }

    /**
     * The last segment is also matched as a localized name, and a negative index is reported as
     * NoSuchPathException.
     */
    public DocumentField getLinkedFieldLocalized( FieldPath path, Translator translator ) throws NoSuchPathException {
        DocumentTemplate linkedTemplate = getLinkedTemplateLocalized( path, translator, false  );
        int linkedFieldIndex = linkedTemplate.getIndexForLocalizedField( path.getLast(), translator );
        if ( linkedFieldIndex >= 0 ) {
            return linkedTemplate.getField( linkedFieldIndex );
        } else {
            throw new NoSuchPathException( path, this, path.getLast() );
        }
    }

    /**
     * True as soon as any field has a non-null "Figure" property; the scan stops at the first hit.
     */
    public boolean hasFigures() {
        if ( hasFigures == null ) {
            hasFigures = false;
            int s = size();
            for ( int i=0; i<s; i++ ) {
                DocumentField field = getField( i );
                Value figureName = field.getProperty( "Figure" );
                if ( figureName != null
                        && ! figureName.isNull() ) {
                    hasFigures = true;
                    break;
                }
            }
        }
        return hasFigures;
    }
    
    /**
     * A figure field counts only if FigureAvailability is absent, null, "View" or "ViewAndReport".
     * A figure field with any other availability value does not make this true.
     */
    public boolean hasViewFigures() {
        if ( hasViewFigures == null ) {
            hasViewFigures = false;
            int s = size();
            for ( int i=0; i<s; i++ ) {
                DocumentField field = getField( i );
                Value figureName = field.getProperty( "Figure" );
                if ( figureName != null
                        && ! figureName.isNull() ) {
                    Value figureAvailability = field.getProperty( "FigureAvailability" );
                    if ( figureAvailability == null
                            || figureAvailability.isNull()
                            || figureAvailability.stringValue().equals( "View" ) 
                            || figureAvailability.stringValue().equals( "ViewAndReport" ) ) {
                        hasViewFigures = true;
                        break;
                    }
                }
            }
        }
        return hasViewFigures;
    }

    /**
     * Uses the RecalculateFigures property instead of Figure; otherwise this works the same way as
     * hasFigures.
     */
    public boolean hasSubFigures() {
        if ( hasSubFigures == null ) {
            hasSubFigures = false;
            int s = size();
            for ( int i=0; i<s; i++ ) {
                DocumentField field = getField( i );
                Value recalculateFigures = field.getProperty( "RecalculateFigures" );
                if ( recalculateFigures != null
                        && ! recalculateFigures.isNull() ) {
                    hasSubFigures = true;
                    break;
                }
            }
        }
        return hasSubFigures;
    }
    
    /**
     * Builds a new list on each call, in the order getKeyIndexes yields.
     */
    public List<DocumentField> getPrimaryKeys() {
        List<DocumentField> primaryKeys = new ArrayList<>();
        for ( Integer primaryKeyIndex:getKeyIndexes() ) {
            primaryKeys.add( getField( primaryKeyIndex ) );
        }
        return primaryKeys;
    }
    
    /**
     * Matches equals, because both use only datastore and type; for example, datastore "Main" and
     * type "Customer" hash the string "Main.Customer".
     */
    public int hashCode() {
        String key = getDatastore() + "." + getType();
        return key.hashCode();
    }
    
    /**
     * Any DocumentTemplate implementation with the same datastore and type compares equal; the
     * concrete class is not checked.
     */
    public boolean equals( Object obj ) {
        if ( obj instanceof DocumentTemplate ) {
            DocumentTemplate template = (DocumentTemplate) obj;
            return J.equal( getDatastore(), template.getDatastore() )
                && J.equal( getType(), template.getType() );
        } else {
            return false;
        }
    }

    
}
