/*
 * Opens selection panes. Each path wraps a MultiSelectSource in a MultiSelect with an include
 * target and pushes it onto the application's MultiSelectPane. It then configures the pane's
 * Entries field to hide editing buttons, open entries through IncludeCurrentValueAction and show
 * check boxes only when several includes are allowed. The push must come before
 * getCollectionField, because that field belongs to the top entry's document.
 * createStandardSelector also derives a filter and search columns from the key field's allowed
 * document type and does nothing under gui5; createQuerySelector feeds a named query into
 * createSelector.
 */
package com.cyteto.v20.gui.multiselect;

import com.cyteto.bsm.api.document.DocumentType;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.datastore.filter.FilterDefinition;
import com.cyteto.v20.datastore.filter.impl.StandardFilterDefinition;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.CollectionField;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.impl.MenuPaneTag;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.intro.base.StandardSearchAction;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;

import java.util.Set;

public class MultiSelectUtils {


    /**
     * Uses the key field's available-value source.
     */
    public static void createStandardSelector(
            final WebBasedApplication APPLICATION, final DocumentField KEY_FIELD,
            final IncludeTarget INCLUDE_TARGET, final Gui5EnabledView HOST ) {

        MultiSelectSource source = KEY_FIELD.getAvailableValueSource( APPLICATION );
        createStandardSelector( APPLICATION, KEY_FIELD, INCLUDE_TARGET, HOST, source );
    }


    public static void createStandardSelector(
            final WebBasedApplication APPLICATION, final DocumentField KEY_FIELD,
            final IncludeTarget INCLUDE_TARGET, final Gui5EnabledView HOST, MultiSelectSource source ) {

        // A null source falls back to the key field's available-value source.
        if ( source == null ) {
            source = KEY_FIELD.getAvailableValueSource( APPLICATION );
        }

        // Under gui5 this method does nothing at all.
        if ( !APPLICATION.gui5( ) ) {

            MultiSelect multiSelect = new MultiSelect( source );

            // The host view's earlier multi-selects are closed before the new one is registered
            // with it.
            if ( HOST != null ) {
                ( (View)HOST ).closeMultiSelects( );
                ( (View)HOST ).addMultiSelect( multiSelect );
            }

            multiSelect.setIncludeTarget( INCLUDE_TARGET );

            // The hint about clicking entries is added only when the target accepts several
            // includes.
            if ( INCLUDE_TARGET.allowMultipleIncludes( ) ) {
                LocalizedString hint = new LocalizedString( "System", "Hint" );
                hint.append( ": ", new LocalizedString( "System", "It is also possible to click on entries to include them" ) );
                multiSelect.setExtraMessage( hint );
            }

            MultiSelectPane multiSelectPane = ( (ServletApplication)APPLICATION ).getMultiSelectPane( );

            // Pushing first makes the new selection current, so the following getCollectionField
            // call configures its own document.
            multiSelectPane.addSelection( multiSelect );

            DocumentField collectionField = multiSelectPane.getCollectionField( );

            collectionField.setProperty( "ShowNew", false );
            collectionField.setProperty( "ShowCopy", false );
            collectionField.setProperty( "ShowCut", false );
            collectionField.setProperty( "ShowRemove", false );
            collectionField.setProperty( "ShowFind", false );
            // Opening an entry in the list runs IncludeCurrentValueAction.
            collectionField.setProperty( "OpenAction", "java:" + IncludeCurrentValueAction.class.getName( ) );
            collectionField.setProperty( "ListShowCheckBox", INCLUDE_TARGET.allowMultipleIncludes( ) );

            // A filter is attached only when the allowed type has a template and the definition
            // has at least one component; that is what makes the Toggle filter button appear in
            // the pane.
            if ( KEY_FIELD.getAllowedDocumentType( ) != null ) {
                collectionField.setProperty( "AllowedDocumentType", KEY_FIELD.getAllowedDocumentType( ) );
                DocumentTemplate template = APPLICATION.getTemplate( KEY_FIELD.getAllowedDocumentType( ) );
                if ( template != null ) {
                    FilterDefinition filterDefinition = new StandardFilterDefinition( APPLICATION, template );
                    if ( filterDefinition.getComponents( ).size( ) > 0 ) {
                        multiSelect.setFilter( filterDefinition );
                    }
                }
            }

            MenuPaneTag menuPaneTag = APPLICATION.getComponentOfType( MenuPaneTag.class );

            // reload fills Entries from the source before the document types of those values are
            // collected for the columns.
            multiSelectPane.reload( );
            ValueList values = multiSelect.getSource( ).getCollection( );

            Set<DocumentType> documentTypes = CollectionDocument.getDocumentTypes( values );
            Document document = multiSelectPane.getDocument( );

            StandardSearchAction.configureSearchResultColumns(
                    APPLICATION,
                    values, false, new CollectionField( document, collectionField.getName( ) ), documentTypes, null, document );

            menuPaneTag.redisplay( );

        }
    }


    /**
     * The named query runs without a context document.
     */
    public static void createQuerySelector(
            final ServletApplication APPLICATION, final String QUERY_NAME, final LocalizeableObject TITLE,
            final IncludeTarget INCLUDE_TARGET ) {
        MultiSelectSource source = new NamedQueryMultiSelect( APPLICATION, TITLE, QUERY_NAME, null );
        createSelector( APPLICATION, source, TITLE, INCLUDE_TARGET );
    }


    /**
     * The same setup as createStandardSelector, without host view, filter or columns.
     * INCLUDE_TARGET must be non-null because allowMultipleIncludes is called on it.
     */
    public static void createSelector(
            final ServletApplication APPLICATION, final MultiSelectSource SOURCE, final LocalizeableObject TITLE,
            final IncludeTarget INCLUDE_TARGET ) {

        MultiSelect multiSelect = new MultiSelect( SOURCE );

        multiSelect.setIncludeTarget( INCLUDE_TARGET );

        if ( INCLUDE_TARGET.allowMultipleIncludes( ) ) {
            LocalizedString hint = new LocalizedString( "System", "Hint" );
            hint.append( ": ", new LocalizedString( "System", "It is also possible to click on entries to include them" ) );
            multiSelect.setExtraMessage( hint );
        }

        MultiSelectPane multiSelectPane = APPLICATION.getMultiSelectPane( );

        multiSelectPane.addSelection( multiSelect );

        DocumentField collectionField = multiSelectPane.getCollectionField( );

        collectionField.setProperty( "ShowNew", false );
        collectionField.setProperty( "ShowCopy", false );
        collectionField.setProperty( "ShowCut", false );
        collectionField.setProperty( "ShowRemove", false );
        collectionField.setProperty( "ShowFind", false );
        collectionField.setProperty( "OpenAction", "java:" + IncludeCurrentValueAction.class.getName( ) );
        collectionField.setProperty( "ListShowCheckBox", INCLUDE_TARGET.allowMultipleIncludes( ) );

        MenuPaneTag menuPaneTag = APPLICATION.getComponentOfType( MenuPaneTag.class );

        multiSelectPane.reload( );

        menuPaneTag.redisplay( );
    }
}
