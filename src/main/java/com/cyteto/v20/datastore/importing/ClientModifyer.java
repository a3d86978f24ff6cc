package com.cyteto.v20.datastore.importing;

import com.cyteto.v20.document.Document;

/**
 * This modifyer sets a defined client ID for every document in the first
 * import step ({@link TwoStepImportModifyer}).
 */
public class ClientModifyer implements TwoStepImportModifyer {

    private String clientId;


    public ClientModifyer( String clientId ) {
        this.clientId = clientId;
    }


    @Override
    public void modify( Document copy ) {
        // Overwrites the client ID copied from the original, so keys mapped after step 1 carry
        // this client.
        copy.setClientId( this.clientId );
    }
}
