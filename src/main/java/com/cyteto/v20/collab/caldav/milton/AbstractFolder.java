package com.cyteto.v20.collab.caldav.milton;

import com.bradmcevoy.http.PutableResource;
import com.bradmcevoy.http.Resource;

import java.util.List;

/**
 * A collection of the CalDAV tree; each kind of folder lists its own children.
 */
public abstract class AbstractFolder extends AbstractResource implements PutableResource {

    public AbstractFolder( String clientId, AbstractFolder parent, String name ) {
        super( clientId, parent, name );
    }


    @Override
    public abstract List<Resource> getChildren();


    /**
     * The child of that name, or null.
     */
    public Resource child( String childName ) {
        for ( Resource child : getChildren() ) {
            if ( child.getName().equals( childName ) ) {
                return child;
            }
        }
        return null;
    }

}
