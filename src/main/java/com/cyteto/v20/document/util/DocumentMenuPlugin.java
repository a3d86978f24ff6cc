/*
 * Builds one navigation-menu node for a document link, and builds its children only when they are
 * first needed. The constructor resolves the link once and records three flags: broken link,
 * access denied, and existence only. These flags choose the status icon and the caption, and they
 * later block expansion and enabling. When loadChildren runs, each navigable link field becomes a
 * nested DocumentMenuPlugin and each non-empty collection field becomes a CollectionMenuPlugin.
 * The groups returned by DocumentUtils.getXI are added as further collection nodes. checkUpToDate
 * and getChildrenResolved use the childrenLoaded flag so that the children are built only once.
 */
package com.cyteto.v20.document.util;

import com.cyteto.v20.access.Access;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.DynamicMenu;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableChain;
import com.cyteto.v20.locale.LocalizedString;

import java.util.Map;

public class DocumentMenuPlugin extends DynamicMenu {

    private DocumentLink documentLink;

    /**
     * Set only at the end of a successful loadChildren, so an early return for a broken or denied
     * entry leaves it false.
     */
    private boolean childrenLoaded = false;

    private boolean brokenLink = false;

    private boolean accessDenied = false;

    private boolean existenceOnly = false;

    public DocumentMenuPlugin(
            Application application,
            LocalizedString captionPrefix,
            DocumentLink link,
            boolean showType ) {

        // The string concatenation passes the link's string form to the superclass, and gives
        // "null" when the link is null.
        super( null, "" + link );

        this.application = application;

        // This is a new DocumentLink object, so setAccessControl( false ) below changes this
        // instance and not the link the caller passed in.
        this.documentLink = new DocumentLink( link );

        setSelectable( true );

        setExpandable( true );

        boolean readOnly = false;

        // Only when the link holds no document is it loaded; a DataNotFoundException marks the
        // link broken, an AccessException leaves document null and marks the entry access denied.
        Document document = documentLink.checkDocument();
        if( document == null ) {
            try {
                documentLink.setAccessControl( false );
                document = application.getDocument( documentLink );
                // readOnly is worked out only on this load path, so a document the link already
                // held is never marked read-only.
                readOnly = document.getAccess() <= Access.READ;
            } catch ( DataNotFoundException ex ) {
                brokenLink = true;
            } catch ( AccessException e ) {
                // access denied for this specific item
                accessDenied = true;
            }
        }

        // This runs after the load attempt, so documents that were already held and documents just
        // loaded both get the access manager's verdict, and that verdict replaces any accessDenied
        // value set above.
        if( document != null ) {
            byte access = application.getAccessManager().getAccess( document );
            accessDenied = access < Access.READ;
            existenceOnly = access < Access.EXISTENCE;
        }

        String mainIcon = null;
        String accessIcon = "status_ok_7.gif";
        // The chain gives priority broken, then denied, then read-only; for example, a broken link
        // that is also read-only shows only the broken icon.
        if( brokenLink ) {
            accessIcon = "broken_7.gif";
        } else if( accessDenied ) {
            accessIcon = "denied_7.gif";
        } else if( readOnly ) {
            accessIcon = "readonly_7.gif";
        }

        // With a template icon value "x", the image becomes "x_i1_16.gif". Without a template,
        // DocumentUtils supplies the base name, and page_16.gif is used if neither gives one.
        DocumentTemplate template = document != null ? document.getTemplate() : null;
        if( template != null ) {
            mainIcon = template.getIcon();
        } else {
            mainIcon = DocumentUtils.getIcon( application, documentLink );
        }
        if( mainIcon != null ) {
            mainIcon += "_i1_16.gif";
        }

        if( mainIcon == null ) {
            mainIcon = "page_16.gif";
        }

        setImage( mainIcon );
        setDisabledImage( mainIcon );
        setSecondaryImage( accessIcon );

        // The real caption is hidden when access is below EXISTENCE.
        if( existenceOnly ) {
            setCaption( new LocalizedString( "System", "AccessDenied" ) );
        } else {
            setCaption(
                new LocalizedString(
                    null,
                    application.getCaption( documentLink, showType ) ) );
        }

        // loadChildren passes the parent field's caption here, so a child node shows that field
        // caption in front of its own document caption.
        if( captionPrefix != null ) {
            LocalizeableChain caption = Loc.makeChain( getCaption() );
            caption.prepend( captionPrefix );
            setCaption( caption );
        }

    }

    public DocumentLink getDocument() {
        return documentLink;
    }

    /**
     * Clears first, so calling this again rebuilds the children instead of adding them twice.
     */
    public void loadChildren() {

        clear();

        if( brokenLink || accessDenied ) {
            setExpandable( false );
            return;
        }

        Document document = documentLink.checkDocument();

        for( int i = 0; i < document.size(); i++ ) {

            Value value = document.getValue( i );

            LocalizedString caption =
                new LocalizedString(
                    null,
                    document.getCaption( i ) );

            // A field with no Navigation property counts as navigable; a property that is present
            // decides it by its boolean value.
            boolean navigation = true;
            if( document.getProperty( i, "Navigation" ) != null ) {
                navigation = document.getProperty( i, "Navigation" ).booleanValue();
            }

            // Null links are skipped. Child document nodes are built with showType false, unlike
            // the top node in NavigatorMenuPlugin.
            if( value.getType() == Value.DOCUMENT_LINK && !value.isNull() ) {

                if( navigation ) {

                    DocumentLink link =
                        document.documentLinkValue( i );
                    add( new DocumentMenuPlugin(
                        application,
                        caption,
                        link,
                        false ) );

                }

            } else if( value.getType() == Value.COLLECTION ) {

                if( navigation ) {

                    ValueList collection =
                        document.collectionValue( i );

                    // An empty or null collection adds no node, so it cannot produce a child that
                    // cannot be expanded.
                    if( collection != null && collection.size() > 0 ) {
                        add( new CollectionMenuPlugin(
                            this,
                            application,
                            caption,
                            collection,
                            false ) );
                    }
                }

            }

        }

        Map<String, ValueList> documentTypes = DocumentUtils.getXI( document, true, true );

        // Each key becomes a collection node whose caption is localized through the "Document"
        // bundle under the key itself.
        for( String documentType : documentTypes.keySet() ) {

            LocalizedString caption =
                new LocalizedString(
                    "Document",
                    documentType );

            ValueList collection = documentTypes.get( documentType );

            add( new CollectionMenuPlugin(
                this,
                application,
                caption,
                collection,
                false ) );

        }

        childrenLoaded = true;

        // A document with no navigable fields and no groups ends up not expandable.
        setExpandable( size() > 0 );

    }

    public void checkUpToDate() {
        if( !childrenLoaded ) {
            loadChildren();
        }
    }

    /**
     * A document with no datastore is shown as it is held in the link, because it cannot be
     * fetched again. All other documents are reloaded through the application, and any failure is
     * passed to application.show.
     */
    public void click() {
        try {
            if( documentLink.checkDocument() != null
                    &&
                    documentLink
                        .checkDocument()
                        .getDatastore() == null ) {
                // Transient document without datastore
                application.show( documentLink.checkDocument() );
            } else {
                application.show(
                    application.getDocument( documentLink ) );
            }
        } catch( Exception ex ) {
            application.show( ex );
        }
    }

    public boolean hasAction() {
        return true;
    }

    /**
     * The entry is disabled in exactly the two cases where loadChildren refuses to expand it.
     */
    public boolean getEnabled() {
        return !brokenLink && !accessDenied;
    }

    @Override
    public boolean getChildrenResolved() {
        return childrenLoaded;
    }

}
