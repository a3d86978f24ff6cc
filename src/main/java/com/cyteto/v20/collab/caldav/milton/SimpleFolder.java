/*
 * Keeps child resources in an in-memory list that callers fill through add and remove. getChildren
 * hands back that same live list, so changes made through it show up in later listings. Uploading
 * new content through createNew is always refused with a bad-request error.
 */
package com.cyteto.v20.collab.caldav.milton;

import com.bradmcevoy.http.Resource;
import com.bradmcevoy.http.exceptions.BadRequestException;
import com.bradmcevoy.http.exceptions.ConflictException;
import com.bradmcevoy.http.exceptions.NotAuthorizedException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SimpleFolder extends AbstractFolder {
    ArrayList<Resource> children = new ArrayList();

    public SimpleFolder( String clientId, AbstractFolder bsmFolderResource, String newName ) {
        super( clientId, bsmFolderResource, newName );
    }

    @Override
    protected Object clone( AbstractFolder newParent ) {
        // The clone keeps the client id and name but starts with an empty child list, so children
        // of this folder are not carried over.
        return new SimpleFolder( this.clientId, newParent, this.name );
    }

    @Override
    public List<Resource> getChildren() {
        return this.children;
    }

    public void add( Resource bsmResource ) {
        this.children.add( bsmResource );
    }

    /**
     * ArrayList.remove drops the first element equal to the argument; a resource that is not
     * present leaves the list unchanged.
     */
    public void remove( AbstractResource bsmResource ) {
        this.children.remove( bsmResource );
    }

    public Resource createNew( String newName, InputStream inputStream, Long length,
            String contentType ) throws IOException, ConflictException, NotAuthorizedException,
            BadRequestException {
        // Every upload into this folder fails here, whatever its name, length or content type.
        throw new BadRequestException( this );
    }
}
