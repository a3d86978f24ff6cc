/*
 * Represents one client as a folder whose only child is a UsersFolder created at construction. The
 * folder accepts no uploads and cannot be cloned.
 */
package com.cyteto.v20.collab.caldav.milton;

import com.bradmcevoy.http.Resource;
import com.bradmcevoy.http.exceptions.BadRequestException;
import com.bradmcevoy.http.exceptions.ConflictException;
import com.bradmcevoy.http.exceptions.NotAuthorizedException;
import com.cyteto.v20.collab.BackendManager;
import com.cyteto.v20.collab.caldav.CaldavConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ClientFolder
    extends AbstractFolder {


    /**
     * Fixed at construction and returned directly by getChildren, with no reload.
     */
    private List<Resource> children = new ArrayList<>();


    public ClientFolder( String clientId, ClientsFolder parent, CaldavConfig config,
                         BackendManager backendManager ) {
        // The client id also serves as the folder's name.
        super( clientId, parent, clientId );
        children.add( new UsersFolder( this, config, backendManager ) );
    }


    @Override
    protected Object clone( AbstractFolder newParent ) {
        throw new UnsupportedOperationException();
    }


    @Override
    public List<Resource> getChildren() {
        return children;
    }

    @Override
    public Resource createNew( String newName, InputStream inputStream, Long length, String contentType ) throws IOException, ConflictException, NotAuthorizedException, BadRequestException {
        // Uploads are rejected, because the folder holds only the users folder.
        throw new BadRequestException( this );
    }
}
