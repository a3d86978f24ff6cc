package com.cyteto.v20.collab.caldav.milton;

import com.bradmcevoy.http.DeletableResource;
import com.bradmcevoy.http.exceptions.BadRequestException;
import com.bradmcevoy.http.exceptions.ConflictException;
import com.bradmcevoy.http.exceptions.NotAuthorizedException;

/**
 * A named node of the CalDAV tree of one client. A new node joins the children of a SimpleFolder
 * parent; other folders build their own children.
 */
public abstract class AbstractResource implements DeletableResource {

    protected String clientId;
    protected AbstractFolder parent;
    protected String name;
    protected boolean secure;


    public AbstractResource( String clientId, AbstractFolder parent, String name ) {
        this.clientId = clientId;
        this.parent = parent;
        this.name = name;
        if ( parent instanceof SimpleFolder ) {
            ( (SimpleFolder)parent ).add( this );
        }
    }


    /**
     * A copy of this node under another parent.
     */
    protected abstract Object clone( AbstractFolder newParent );


    public String getClientId() {
        return clientId;
    }


    @Override
    public String getName() {
        return name;
    }


    @Override
    public String getUniqueId() {
        return name;
    }


    public AbstractFolder getParent() {
        return parent;
    }


    /**
     * Nodes of the tree are not deleted over the protocol; events override this.
     */
    @Override
    public void delete() throws NotAuthorizedException, ConflictException, BadRequestException {
        throw new BadRequestException( this );
    }

}
