/*
 * Lists the clients as folders and builds that list lazily on first access. The folder itself
 * carries client id "0". When multi-client mode is off, a folder for that id is added first,
 * followed by one folder for each client whose login is allowed.
 */
package com.cyteto.v20.collab.caldav.milton;

import com.bradmcevoy.http.Resource;
import com.bradmcevoy.http.exceptions.BadRequestException;
import com.bradmcevoy.http.exceptions.ConflictException;
import com.bradmcevoy.http.exceptions.NotAuthorizedException;
import com.cyteto.v20.collab.BackendManager;
import com.cyteto.v20.collab.caldav.CaldavConfig;
import com.cyteto.v20.multiclient.Client;
import com.cyteto.v20.multiclient.ClientManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ClientsFolder
    extends AbstractFolder {


    private List<Resource> clients;
    private CaldavConfig config;
    private BackendManager backendManager;


    public ClientsFolder( AbstractFolder parent, String name, CaldavConfig config,
                          BackendManager backendManager ) {
        // "0" is the client id used for the single-client case in loadClients.
        super( "0", parent, name );
        this.config = config;
        this.backendManager = backendManager;
    }


    @Override
    protected Object clone( AbstractFolder newParent ) {
        return new ClientsFolder( newParent, name, config, backendManager );
    }


    @Override
    public List<Resource> getChildren() {
        // The list is built once per instance and never rebuilt, so later changes to clients or
        // their login flags are not seen.
        if ( clients == null ) {
            clients = loadClients( this );
        }
        return clients;
    }


    /**
     * The only caller passes this folder, so every ClientFolder is parented here.
     */
    private List<Resource> loadClients( ClientsFolder clientsFolder ) {
        List<Resource> clients = new ArrayList<>();
        ClientManager clientManager = ClientManager.getInstance();
        // A single-client system has no client documents; its one client is the folder's own "0".
        if ( !clientManager.getMultiClientEnabled() ) {
            clients.add( new ClientFolder( clientsFolder.getClientId(), clientsFolder, config, backendManager ) );
        }
        // Clients are scanned even in single-client mode, and only those allowing login get a
        // folder.
        for ( Client client : clientManager.getClients() ) {
            if ( client.getAllowLogin() ) {
                clients.add( new ClientFolder( client.getId(), clientsFolder, config, backendManager ) );
            }
        }
        return clients;
    }


    @Override
    public Resource createNew( String newName, InputStream inputStream, Long length, String contentType ) throws IOException, ConflictException, NotAuthorizedException, BadRequestException {
        // Clients cannot be created by upload.
        throw new BadRequestException( this );
    }

}
