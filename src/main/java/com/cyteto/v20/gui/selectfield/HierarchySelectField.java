/*
 * Drives a two-list hierarchy picker for a document-link field. The left list holds top-level
 * documents of one type, meaning those whose parent field is an empty link. The right list holds
 * every descendant of the chosen top-level document, indented by depth. An optional named query
 * from the field's "Query" property narrows both lists and decides whether access control applies.
 * The constructor loads the top level and then places the field's current value by walking up its
 * parent chain. setValue(left, right) applies the user's choices and returns the link to store,
 * and the two getters build fresh models from the current state on each call.
 */
package com.cyteto.v20.gui.selectfield;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.EmergencyFlags;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.DatastoreUtils;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.datastore.SingleQuery;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.DescriptiveSorting;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

public class HierarchySelectField {

    protected Document document;

    protected int fieldIndex;

    /**
     * Document type searched at every level of the hierarchy.
     */
    protected String topLevelDocumentType;

    /**
     * Name of the field that links a document to its parent.
     */
    protected String topLevelField;

    /**
     * Root of the current value's chain, selected in the left list; null when nothing is chosen.
     */
    protected DocumentLink topLevelElement;

    /**
     * Entry selected in the right list, or null when the top-level document itself is the value.
     */
    protected DocumentLink childElement;

    private ValueList topLevelDocuments;

    private CollectionDocument childLevelDocuments;

    protected QueryExpression[] expressions;

    protected Application application;

    /**
     * Starts as true and is replaced by the query's own access-control flag when a named query is
     * found.
     */
    protected boolean useAccess;

    public HierarchySelectField( Document document, int fieldIndex,
            String topLevelField, String topLevelDocumentType ) {

        this.document = document;
        this.fieldIndex = fieldIndex;
        this.topLevelField = topLevelField;
        this.topLevelDocumentType = topLevelDocumentType;

        application = document.getApplication();

        useAccess = true;

        // der Wert von "Query" enthält den als Query zu verwendenden
        // QueryNamen
        Value userQuery = document.getProperty( fieldIndex, "Query" );

        if ( userQuery == null || userQuery.isNull() ) {
            expressions = null;
        } else {

            // The query is looked up by name for the application's client. If none is found,
            // expressions stay null and access control stays on.
            Query query = application.getQueryManager().getQuery( application.getClientId(), userQuery.stringValue() );
            if ( query != null ) {
                useAccess = query.getAccessControl();

                if ( query.size() == 0 ) {
                    expressions = null;
                } else {
                    // The query's expressions go into an array so they can be added to the query
                    // at every level.
                    expressions = new QueryExpression[query.size()];
                    for ( int i = 0; i < query.size(); i++ ) {
                        expressions[i] = query.get( i );
                    }
                }
            }
        }

        // Order matters: setValue can append to topLevelDocuments, so the top level has to be
        // loaded first.
        loadTopLevel();

        Value value = document.getValue( fieldIndex );
        setValue( value );

    }

    public void setValue( Value value ) {

        // Hole Wert der SelectField-Variable
        if ( !value.isNull() ) {
            DocumentLink link = value.documentLinkValue();
            if ( link != null ) {
                try {
                    Document doc = application.getDocument( link );
                    // Example: a value D whose chain runs D to B to A, where A has no parent, ends
                    // with childElement D and topLevelElement A.
                    if ( !doc.getValue( topLevelField ).isNull() ) {
                        // das link-Dokument hat einen übergeordneten Wert
                        childElement = link;
                        DocumentLink linkBefore = link;
                        while ( doc.documentLinkValue( topLevelField ) != null ) {
                            link = doc.documentLinkValue( topLevelField );
                            try {
                                doc = application.getDocument( link );
                                topLevelElement = link;
                                linkBefore = link;
                            } catch ( AccessException ex ) {
                                // If an ancestor cannot be read, the walk stops at the last
                                // readable link, and the unreadable parent is appended to the top
                                // list so it can still be shown. When the very first parent fails,
                                // topLevelElement becomes the value itself and childElement is
                                // cleared.
                                topLevelElement = linkBefore;

                                // falls es verwandt ist, sicherstellen, dass es
                                // nicht nocheinmal in der Liste der Untereintrage
                                // erscheint:
                                if ( topLevelElement.equals( childElement ) ) {
                                    childElement = null;
                                }

                                topLevelDocuments.add( link );
                                break;
                            } catch ( DatastoreException ex ) {
                                topLevelElement = linkBefore;

                                // falls es verwandt ist, sicherstellen, dass es
                                // nicht nocheinmal in der Liste der Untereintrage
                                // erscheint:
                                if ( topLevelElement.equals( childElement ) ) {
                                    childElement = null;
                                }

                                topLevelDocuments.add( link );
                                break;

                            }
                        }
                    } else {
                        // das link-Dokument hat keinen übergeordneten wert:
                        topLevelElement = link;
                        childElement = null;
                    }
                } catch ( AccessException ex ) {
                    // A new DocumentLink built from the unreadable link gets the access-denied
                    // caption and becomes the top-level entry.
                    link = new DocumentLink( link );
                    link.setTempCaption( application.getCaption( "Error",
                            "Access Denied" ) );
                    topLevelElement = link;
                    topLevelDocuments.add( link );
                } catch ( DatastoreException ex ) {
                    topLevelElement = link;
                    topLevelDocuments.add( link );
                }
            }
        }
        // This runs even when the value is empty, so the right list is rebuilt each time. With no
        // top-level element, it holds at most the document's current value.
        loadChildren( topLevelElement );
    }

    /**
     * Gibt den Wert des SelectFields zurück.
     */
    public DocumentLink setValue( DocumentLink leftSelectField,
            DocumentLink rightSelectField ) {

        DocumentLink returnValue = null;

        // Let L be the left choice and R the right one. If L equals the current top element, it is
        // kept: a given R is stored as the new child and returned, while a missing R clears the
        // child and L is returned. A different L reloads the children and returns L. No L clears
        // the whole selection and returns null.
        if ( leftSelectField != null ) {

            if ( leftSelectField.equals( topLevelElement ) ) {
                if ( rightSelectField != null ) {
                    // untere Liste: benutzerverändert?
                    if ( rightSelectField.equals( childElement ) ) {
                        // große Liste ist selektiert und kleine auch
                        returnValue = childElement;
                    } else {
                        // Dokument in der unteren Liste neu gewählt
                        childElement = rightSelectField;
                        returnValue = childElement;
                    }
                } else {
                    if ( childElement == null ) {
                        // große Liste ist selektiert, untere nicht
                        returnValue = leftSelectField;
                    } else {
                        childElement = null;
                        returnValue = leftSelectField;
                    }
                }
            } else {
                // Dokument in der oberen
                // Liste neu gewählt => listen entsprechend neu laden
                topLevelElement = leftSelectField;
                loadChildren( leftSelectField );
                childElement = null;
                returnValue = leftSelectField;
            }
        } else {
            if ( topLevelElement == null ) {
                returnValue = null;
            } else {
                topLevelElement = null;
                childLevelDocuments = null;
                childElement = null;
                returnValue = null;
            }
        }

        // The returned link is a new DocumentLink with its temporary caption set to null, so a
        // caption such as the indentation dashes from the right list is dropped. toString is
        // called only for its effect, and its result is discarded.
        if ( returnValue != null ) {
            // hole die Captions zum zurückgegebenen DocumentLink:
            DocumentLink tmp = new DocumentLink( returnValue );
            // Caption entfernen
            tmp.setTempCaption( null );
            // Caption holen ....
            tmp.toString();
            return tmp;
        } else {
            return returnValue;
        }
    }

    private void loadTopLevel() {

        // Both loading methods build their query the same way: the type, descriptive sorting, the
        // user expressions (one added directly, several combined into one QueryExpression) and
        // access control.
        SingleQuery query = new SingleQuery( topLevelDocumentType );

        query.setSorting( new DescriptiveSorting( application ) );

        if ( expressions != null ) {
            if ( expressions.length == 0 ) {
                // keine zusätzlichen Bedingungen
            } else {
                if ( expressions.length == 1 ) {
                    query.add( expressions[0] );
                } else {
                    query.add( new QueryExpression( true, expressions ) );
                }
            }
        }

        query.setAccessControl( useAccess );

        // nur Dokumente ohne übergeordnetes Dokument (Typ 8: leerer Dokument-Link)
        query.addQueryExpression( new QueryExpression( topLevelField,
                Value.EQUAL,
                new Value( Value.DOCUMENT_LINK ) ) );
        // This flag chooses between running the query through the application and searching the
        // default datastore directly; loadChildRecursive uses the same switch.
        if ( EmergencyFlags.checkAccessRightsInHierarchySelectField ) {
            topLevelDocuments = application.perform( query ).getCollection();
        } else {
            topLevelDocuments = DatastoreUtils.find( query,
                    application.getDefaultDatastore() );
        }
    }

    public DefaultSelectfieldModel getLeftSelectField() {

        // Selectfield kann über Query übergeben worden sein,
        // in diesem Fall tragen wir den bisherigen Wert an das Ende des Query
        // an, damit noch immer der selektierte Wert in der Liste enthalten ist.
        if ( topLevelElement != null
                && !topLevelDocuments.contains( new Value( topLevelElement ) ) ) {
            topLevelDocuments.add( topLevelElement );
        }
        // The model gets no listener and no filters, so selection changes in it are not reported
        // back to this object.
        DefaultSelectfieldModel model = new DefaultSelectfieldModel( application, topLevelDocuments, null, null );

        model.setSelected( topLevelDocuments.getIndex( new Value( topLevelElement ) ) );
        return model;
    }

    public DefaultSelectfieldModel getRightSelectField() {

        // childLevelDocuments is null only after setValue cleared the selection, and the empty
        // model then shows an empty right list.
        if ( childLevelDocuments == null ) {
            return new DefaultSelectfieldModel( application, new ValueList(), null, null );
        }

        DefaultSelectfieldModel model = new DefaultSelectfieldModel( application, new ValueList( childLevelDocuments.getCollection() ), null, null );
        model.setSelected( childLevelDocuments.getCollection().getIndex( new Value( childElement ) ) );
        return model;
    }

    private void loadChildren( DocumentLink parent ) {

        // A new CollectionDocument replaces the previous children on every call.
        childLevelDocuments = new CollectionDocument( application, "", false );
        if ( parent != null ) {
            // Level -1 keeps the parent itself out of the list, so its children start at level 0.
            loadChildRecursive( parent, -1 );
        }

        // falls das aktuelle Dokument über die Query nicht geladen wird,
        // kann die Position in der zweiten Liste nicht gesetzt
        // werden, daher wird es der Liste hinzugefügt, wenn es
        // in keiner der beiden Listen enthalten ist

        Value documentValue = document.getValue( fieldIndex );
        // The document's value is appended only if it is non-empty and found in neither list, for
        // example a link left out by the user query. That way the right list can still select it.
        if ( !documentValue.isNull() && !childLevelDocuments.getCollection().contains( documentValue ) ) {
            if ( !topLevelDocuments.contains( documentValue ) ) {
                childLevelDocuments.getCollection().add( documentValue );
            }
        }

    }

    /**
     * Lädt rekursiv alle Unterdokumente vom übergebenen Elternelement.
     * @param parent Dokument, dessen Kinder geladen werden sollen.
     * @param level Stufe in der Hierarchie; bei -1 wird das Elternelement
     *        selbst nicht in die Liste aufgenommen
     */
    private void loadChildRecursive( DocumentLink parent, int level ) {

        // Example captions: level 0 gives just the caption, level 1 gives "- " plus the caption,
        // and level 2 gives "-- " plus the caption.
        if ( level != -1 ) {
            // Einrückung mit "-" je nach Stufe
            DocumentLink local = new DocumentLink( parent );
            String caption = "";
            for ( int i = 0; i < level; i++ ) {
                caption += "-";
            }
            if ( level != 0 ) {
                caption += " ";
            }
            caption += application.getCaption( local, false );
            local.setTempCaption( caption );
            childLevelDocuments.addDocumentLink( local );
        }

        SingleQuery query = new SingleQuery( topLevelDocumentType );
        query.setSorting( new DescriptiveSorting() );
        query.setAccessControl( useAccess );

        if ( expressions != null ) {
            if ( expressions.length == 0 ) {
                // keine zusätzlichen Bedingungen
            } else {
                if ( expressions.length == 1 ) {
                    query.add( expressions[0] );
                } else {
                    query.add( new QueryExpression( true, expressions ) );
                }
            }
        }
        // Children are the documents of the same type whose parent field equals this parent link,
        // filtered by the same user expressions.
        query.addQueryExpression( new QueryExpression( topLevelField,
                Value.EQUAL,
                new Value( parent ) ) );
        ValueList localChildren = new ValueList();
        if ( EmergencyFlags.checkAccessRightsInHierarchySelectField ) {
            localChildren = application.perform( query ).getCollection();
        } else {
            localChildren = DatastoreUtils.find( query, application.getDefaultDatastore() );
        }
        // Each entry is added before its own children, so the list is in depth-first order with
        // every descendant following its parent.
        for ( int i = 0; i < localChildren.size(); i++ ) {
            loadChildRecursive( localChildren.get( i ).documentLinkValue(), level + 1 );
        }
    }

}
