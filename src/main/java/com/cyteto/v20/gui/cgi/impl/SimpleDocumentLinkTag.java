/*
 * Renders a link to a stored document, optionally preceded by an icon that reflects whether the
 * target exists and whether the current user may see it. The constructor registers the tag and
 * builds the link, the access-denied text and the icon images once. Each time show renders, it
 * checks the link against the datastore and the access manager and picks among them. Clicking
 * sends an "Id_<id>.Go" parameter, which handle matches to call go. go loads the document, tries
 * to reload it and asks the application to display it, reporting failures in the current view.
 */
package com.cyteto.v20.gui.cgi.impl;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.access.Access;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.gui.cgi.InteractiveTag;
import com.cyteto.v20.gui.cgi.Request;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.html.Image;
import com.cyteto.v20.gui.cgi.html.Link;
import com.cyteto.v20.gui.cgi.html.PaneImpl;
import com.cyteto.v20.gui.cgi.html.Text;

import java.util.Iterator;

import org.apache.velocity.VelocityContext;

/**
 * This tag shows a link to any
 * document. An icon in front of the link
 * is shown unless disabled with setShowIcon.
 */
public class SimpleDocumentLinkTag extends PaneImpl implements InteractiveTag {



    public SimpleDocumentLinkTag(ServletApplication application, DocumentLink documentLink) {

        this.application = application;
        this.documentLink = documentLink;
        showIcon = true;

        application.registerInteractiveTag(this);

        // A null link or the NULL_LINK constant gets an empty caption and no target URL, so no
        // working link is produced.
        if( documentLink != null && documentLink != DocumentLink.NULL_LINK ) {
        	text = new Link(new Text(application.getCaption(documentLink)), application.rewrite(application.getServletURL() + "?Id_" + getId() + ".Go=1"));
        }
        else
        	text = new Link(new Text(""), null);
        // This "System"/"AccessDenied" caption replaces the document caption whenever show finds
        // insufficient rights.
        accessDeniedText = new Link(new Text(application.getCaption("System", "AccessDenied")), null);
        
        documentLinkImage = new Image("images/tree_document_small.gif");
        brokenLinkImage = new Image("images/tree_document_broken_small.gif");
        accessDeniedImage = new Image("images/tree_document_denied_small.gif");
        
    }
    
    
    
    public void setShowIcon(boolean showIcon) {
    	this.showIcon = showIcon;
    }
    
    
    
    /**
     * Rebuilds the link text with or without the document type in its caption; for a null or
     * NULL_LINK link the empty link from the constructor is kept.
     */
    public void setShowDocumentType(boolean showDocumentType) {
        if( documentLink != null && documentLink != DocumentLink.NULL_LINK ) {
        	text = new Link(new Text(application.getCaption(documentLink, showDocumentType)), application.rewrite(application.getServletURL() + "?Id_" + getId() + ".Go=1"));
        }
    }



    @Override
    public String getId() {
        return id;
    }



    @Override
    public void setId(String id) {
        this.id = id;
    }



    @Override
    public void handle(Request request) {
        String name, currentId;
        for( Iterator i = request.getParameterNames().iterator() ; i.hasNext() ; ) {
            name = (String)i.next();
            if( name.indexOf(".") < 3 )
                continue; // No dot, no subtag request -> skip.
            currentId = name.substring(3, name.indexOf("."));
            if( !currentId.equals(getId()) )
                continue; // Don't handle if the ID doesn't match.
            request.get(name);
            name = name.substring(name.indexOf(".")+1);
            // Only the first matching "Go" parameter triggers go, so one request opens the
            // document at most once.
            if( name.startsWith("Go") ) {
                go();
                break;
            }
        }
    }



    protected void go() {
    	
    	// For a null link go does nothing; otherwise the document is reloaded before it is shown.
    	if( documentLink != null ) {

	        try {
	        	
	            Document document = application.getDocument(documentLink);
	            try {
	            	// A missing-data failure is silently ignored and other datastore failures are
	            	// only logged; in both cases the document is still shown as loaded.
	            	document.reload();
	            }
	            catch( DataNotFoundException ex ) {
					// Not reloadable; the document is shown as it is.
	            }
				catch( DatastoreException ex ) {
					application.log(ex);
				}
	            application.showDocument(document);
	
	        }
	        catch( DataNotFoundException ex ) {
	            // Load and access errors are shown in the current view instead of propagating, and
	            // a NullPointerException is wrapped in an ApplicationException for the same
	            // display.
	            application.getCurrentView().show(ex);
	        }
	        catch( AccessException ex ) {
	            application.getCurrentView().show(ex);
	        }
	        catch( NullPointerException ex ) {
	            application.getCurrentView().show(new ApplicationException(ex));
	        }
            catch( ApplicationException ex ) {
                application.getCurrentView().show(ex);
            }
	        
    	}
    	
    }



    @Override
    public void show(GuiRuntime guiRuntime, VelocityContext parentContext, String i, boolean fullImplementation) throws GuiRuntimeException {

        application.addInteractiveTag(this);
        
        // The flags classify the target: nullLink for a null or invalid link, brokenLink for a
        // missing document or a datastore failure, accessDenied for no rights or an
        // AccessException, and existence when the user may only know that it exists.
        boolean brokenLink = false;
        boolean accessDenied = false, existence = false;
        boolean nullLink = false;
        
        try {

        	// Broken link?
        	
            if( documentLink != null && documentLink.isValid() ) {
	            Document targetDocument = application.getDocument(documentLink);
	            // A null result is treated the same as a DatastoreException below: the link counts
	            // as broken.
	            if( targetDocument == null )
	                brokenLink = true;
	            else {
					byte rights = application.getAccessManager().getAccess(targetDocument);
					// 0: no rights, 1: existence only
					if( rights == Access.ACCESS_DENIED )
						accessDenied = true;
					else if( rights == Access.EXISTENCE )
						existence = true;	            	
	            }
            }
            else
            	nullLink = true;
	            
        }
        catch( DatastoreException ex ) {
            // Datastore Exception indicates a broken link.
            brokenLink = true;
        }
        catch( AccessException ex ) {
            // Access exception indicates that the user probably has no custom right.
            accessDenied = true;
        }
        
        
        // A link without a target shows no icon. A broken link shows a space where the icon would
        // be, followed by the usual separating space.
        if( !nullLink && showIcon ) {
        	
	        if( accessDenied || existence )
	        	accessDeniedImage.show(guiRuntime, parentContext, null, fullImplementation);
	        else if( brokenLink )
	        	Text.SPACE.show(guiRuntime, parentContext, null, fullImplementation);
	        else
	        	documentLinkImage.show(guiRuntime, parentContext, null, fullImplementation);
	        
	        // WRITE SPACE:
	        Text.SPACE.show(guiRuntime, parentContext, null, fullImplementation);
	        
        }
        
        // Existence-only rights are treated like denial, so the document caption is not shown; a
        // broken link still shows its normal text.
        if( accessDenied || existence )
        	accessDeniedText.show(guiRuntime, parentContext, null, fullImplementation);
        else
	        text.show(guiRuntime, parentContext, null, fullImplementation);

    }



    protected ServletApplication application;
    protected ViewTag viewTag;
    public String id;
    protected String name;
    protected DocumentLink documentLink;
    
    protected Link text;
    protected Link accessDeniedText;
    
    protected Image documentLinkImage;
    protected Image brokenLinkImage;
    protected Image accessDeniedImage;
    
    protected boolean showIcon;
    
	

}
