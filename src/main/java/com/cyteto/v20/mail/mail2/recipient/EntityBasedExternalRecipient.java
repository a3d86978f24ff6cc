/*
 * Points at a directory entity whose email address is looked up on demand, and treats it as an
 * external recipient with no user. The address is fetched once through
 * DirectoryService.getProperty using the client id and entity link, then cached. The equals,
 * getCaption and toString methods all trigger that lookup. The link itself is what gets persisted,
 * and unpersistAddress rebuilds a recipient from such a link using this instance's directory
 * service and client id.
 */
package com.cyteto.v20.mail.mail2.recipient;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.mail.mail2.EntityBasedMailRecipient;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.util.ObjectUtils;

/**
 * An email address within an entity.
 *
 */
public class EntityBasedExternalRecipient
implements
    EntityBasedMailRecipient
{

    private DirectoryService directoryService;
    
    private DocumentLink entityLink;
    
    /**
     * Set before the lookup, so a null result is cached too and is never queried again.
     */
    private boolean emailLoaded = false;
    
    private String email;

    private String clientId;
    
    


    public EntityBasedExternalRecipient( DirectoryService directoryService, String clientId, DocumentLink entityLink ) {

        this.directoryService = directoryService;
        
        this.entityLink = entityLink;
        
        this.clientId = clientId;
        
    }


  

    public EntityBasedExternalRecipient( DirectoryService directoryService, Document entity ) {

        this.directoryService = directoryService;
        
        this.entityLink = new DocumentLink( entity );
        
        this.clientId = entity.getClientId();
        
    }



    /**
     * Compares the looked-up addresses rather than the entity links, so both sides may query the
     * directory service here.
     */
    @Override
    public boolean equals( MailRecipient mailRecipient ) {

        if( mailRecipient instanceof EntityBasedExternalRecipient ) {
            
            return ObjectUtils.equal(
                getEMailAddress(),
                ( (EntityBasedExternalRecipient) mailRecipient ).getEMailAddress(),
                true
            );
            
        } else {

            return false;
            
        }
        
    }



    @Override
    public int hashCode() {
        
        return entityLink.hashCode();
        
    }


    
    @Override
    public String getEMailAddress() {

        // The first call reads the "Email" property, and later calls return the stored value, even
        // when it is null.
        if( !emailLoaded ) {
            
            emailLoaded = true;

            email = directoryService.getProperty( clientId, entityLink, "Email" );
            
        }
        
        return email;
        
    }



    @Override
    public User getUser() {

        return null;
        
    }



    @Override
    public boolean isInternal() {

        return false;
        
    }



    @Override
    public Value getPersistentAddress() {

        return new Value( entityLink );
        
    }



    /**
     * Only document-link values yield a recipient. The new one shares this instance's directory
     * service and client id, so the link is resolved within the same client.
     */
    public MailRecipient unpersistAddress( Value persistentAddress ) {

        // type 8: document link
        if( persistentAddress.getType() == Value.DOCUMENT_LINK ) {
            
            return new EntityBasedExternalRecipient( directoryService, clientId, persistentAddress.documentLinkValue() );
            
        } else {
            
            return null;
            
        }
        
    }



    @Override
    public String getCaption( Translator translator ) {

        if( translator != null ) {

            // Builds the form "caption" <address>, with the caption taken from the translator for
            // this client and entity.
            return "\"" + translator.getCaption( clientId, entityLink, false ) + "\" <" + getEMailAddress() + ">";
            
        } else {
            
            // Without a translator, the string form of the link takes the place of the caption.
            return "\"" + entityLink + "\" <" + getEMailAddress() + ">";
            
        }
        
    }

    
    
    @Override
    public String toString() {

        return getCaption( null );
        
    }



    @Override
    public DocumentLink getEntityLink() {

        return entityLink;
        
    }


}
