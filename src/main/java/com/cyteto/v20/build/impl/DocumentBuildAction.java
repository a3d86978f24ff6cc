/*
 * Wraps a document link as a leaf menu node that opens the linked document when performed. The
 * constructor builds a key under the given parent and takes the icon from the document template,
 * if one can be found. The caption is fetched from the application on each call. Access checks
 * attempt one document fetch, and the result is cached for the life of the node. This class
 * implements both BuildNode and Action and returns itself as its own action.
 */
package com.cyteto.v20.build.impl;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.base.StaticAccessKey;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.build.BuildNode;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.browse.Browseable;
import com.cyteto.v20.locale.LocalizedString;

import java.awt.Color;
import java.util.Collections;
import java.util.List;

public class DocumentBuildAction implements BuildNode, Action {
    
    private SimpleBuildKey key;
    
    private String icon;
    private Application application;
    private DocumentLink link;
    
    /**
     * Tri-state cache: null means not checked yet; otherwise it holds the result of the first
     * check.
     */
    private Boolean accessDenied;
    
    /**
     * The icon stays null when the link is null, the link has no datastore, or the application
     * returns no template for the link's datastore and type.
     */
    public DocumentBuildAction ( Application application, DocumentLink link, BuildKey parentKey, String name ) {
        this.application = application;
        this.link = link;
        if ( link != null ) link.setDocument ( null );
        key = new SimpleBuildKey ( parentKey, name );
        DocumentTemplate template = null;
        if ( link != null && link.getDatastore () != null ) {
            template = application.getTemplate ( link.getDatastore (), link.getType () );
        }
        if ( template != null ) {
            icon = template.getIcon ();
        }
    }

    public BuildKey getKey () {
        return key;
    }

    public String getName () {
        return key.getName ();
    }

    
    public LocalizedString getCaption () {
        // Clears any document set on the link before asking the application for the caption, and
        // dereferences the link, so this needs a non-null link.
        link.setDocument ( null );
        return new LocalizedString ( null, application.getCaption ( link ) );
    }

    
    /**
     * A document entry is always a leaf: empty children, no child by name, and hasChildren false.
     */
    public List<Browseable> getChildren () {
        return Collections.emptyList ();
    }

    
    public Browseable getChild ( String name ) {
        return null;
    }
    
    public String getIcon () {
        return icon;
    }
    
  

    public Action getAction () {
        return this;
    }

    
    public DocumentLink getDocumentLink () {
        return link;
    }
    
    
    public AccessControlKey getAccessControlKey () {
        return StaticAccessKey.ALL_RIGHTS_KEY;
    }
    
    
    
    /**
     * Loads and reloads the document before showing it. Not-found and access errors are shown as
     * localized messages; application and datastore errors are passed to application.show.
     */
    public void perform ( Application application ) {
        try {
            Document document = application.getDocument  ( link );
            document.reload ();
            application.show ( document );
        } catch ( DataNotFoundException ex ) {
            application.showMessage ( ex.getLocalizedMessage ( application ) );
        } catch ( ApplicationException ex ) {
            application.show ( ex );
        } catch ( AccessException ex ) {
            application.showMessage ( ex.getLocalizedMessage ( application ) );
        } catch ( DatastoreException ex ) {
            application.show ( ex );
        }
    }
    
    
    /**
     * The first call tries to fetch the document. Only an AccessException marks it denied, and any
     * other exception leaves it not denied. The cached answer is never refreshed afterwards.
     */
    public boolean isAccessDenied () {
        if ( accessDenied == null ) {
            accessDenied = Boolean.FALSE;
            try {
                application.getDocument ( link );
            } catch ( AccessException ex ) {
                accessDenied = Boolean.TRUE;
            } catch ( Exception ex ) {
            }
        }
        return accessDenied;
    }
    
    
    private boolean highlight = false;
    
    
    public boolean getHighlight () {
        return highlight;
    }
    
    
    public void setHighlight ( boolean highlight ) {
        this.highlight = highlight;
    }
    
    
    public boolean isSeparator () {
        return false;
    }
    
    
    private Color backgroundColor;
    
    
    public Color getBackgroundColor () {
        return backgroundColor;
    }
    
    
    public void setBackgroundColor ( Color backgroundColor ) {
        this.backgroundColor = backgroundColor;
    }
    
    
    public boolean isNewLine () {
        return false;
    }
    
    
    public String getGroup() {
        return null;
    }
    
    public boolean hasChildren () {
        return false;
    }
    
   
    private boolean ajax = false;
    
   
    public boolean getAjax () {
        return ajax;
    }
    
    public void setAjax ( boolean ajax ) {
        this.ajax = ajax;
    }
    
    
    private boolean confirmOnFrontend;
    
    
    @Override
    public boolean getConfirmOnFrontend () {
        return confirmOnFrontend;
    }
    
    public void setConfirmOnFrontend ( boolean confirmOnFrontend ) {
        this.confirmOnFrontend = confirmOnFrontend;
    }

}
