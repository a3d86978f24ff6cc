/*
 * Represents an internal recipient identified by a directory entity. Both its email address and
 * its user are resolved lazily through DirectoryService and cached after the first lookup.
 * Equality compares the resolved users, while hashing and persistence use the entity link.
 * Captions come from the translator when one is given, and otherwise from the string form of the
 * link.
 */
package com.cyteto.v20.mail.mail2.recipient;

import com.cyteto.v20.access.AccessManager;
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
 * An internal email recipient on the level of an entity.
 *
 */
public class EntityBasedInternalRecipient
implements
    EntityBasedMailRecipient
{

    private DirectoryService directoryService;
    
    private DocumentLink entityLink;
    
    /**
     * Kept separate from the email cache, so each of the two lookups runs at most once per
     * instance, even when it returns null.
     */
    private boolean userLoaded = false;
    
    private User user;
    
    private AccessManager accessManager;
    
    private boolean emailLoaded = false;
    
    private String email;

    private String clientId;
    


    public EntityBasedInternalRecipient( String clientId, DirectoryService directoryService, AccessManager accessManager, DocumentLink entityLink ) {

        this.directoryService = directoryService;
        
        this.accessManager = accessManager;
            
        this.entityLink = entityLink;
        
        this.clientId = clientId;
        
    }


  

    public EntityBasedInternalRecipient( DirectoryService directoryService, AccessManager accessManager, Document entity ) {

        // Delegates with the entity's client id and a fresh link, so both constructors end in the
        // same state.
        this( entity.getClientId(), directoryService, accessManager, new DocumentLink( entity ) );
        
    }



    /**
     * Matches on the resolved User rather than on the link, so resolving the users here may query
     * the directory service.
     */
    @Override
    public boolean equals( MailRecipient mailRecipient ) {

        if( mailRecipient instanceof EntityBasedInternalRecipient ) {
            
            return ObjectUtils.equal(
                getUser(),
                ( (EntityBasedInternalRecipient) mailRecipient ).getUser(),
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


    
    /**
     * Uses the same lazy scheme as getUser, but caches the entity's "Email" property.
     */
    @Override
    public String getEMailAddress() {

        if( !emailLoaded ) {
            
            emailLoaded = true;

            email = directoryService.getProperty( clientId, entityLink, "Email" );
            
        }
        
        return email;
        
    }



    @Override
    public User getUser() {

        if( !userLoaded ) {
            
            userLoaded = true;

            // The flag is set first, so if this lookup throws, user stays null and later calls
            // return null without retrying.
            user = directoryService.getUser( clientId, entityLink );
            
        }
        
        return user;
        
    }



    @Override
    public boolean isInternal() {

        return true;
        
    }



    @Override
    public Value getPersistentAddress() {

        return new Value( entityLink );
        
    }



    /**
     * Rebuilds the recipient from a stored entity link, or from a user name string through the
     * entity that user is remapped to. Other value types, or an unknown user, give null.
     */
    public MailRecipient unpersistAddress( Value persistentAddress ) {

        // type 8: document link, as getPersistentAddress stores it; type 0: user name as string
        if( persistentAddress.getType() == Value.DOCUMENT_LINK ) {

            return new EntityBasedInternalRecipient( clientId, directoryService, accessManager, persistentAddress.documentLinkValue() );

        } else if( persistentAddress.getType() == Value.STRING ) {
        
            String userName = persistentAddress.stringValue();
            
            User user = accessManager.getUserByName( clientId, userName );
            
            if( user != null )  {
            
                // remapUser turns the found user into a document, and its link becomes this
                // recipient's address. Persisting the result again therefore yields the link form,
                // not the name.
                return new EntityBasedInternalRecipient( clientId, directoryService, accessManager, new DocumentLink( directoryService.remapUser( user ) ) );
                
            } else {
                
                // no user found
                
                return null;
                
            }

        } else {

            return null;
            
        }
        
    }



    @Override
    public String getCaption( Translator translator ) {

        if( translator != null ) {

            return translator.getCaption( clientId, entityLink, false );
            
        } else {
            
            // Concatenating with "" turns a null link into the text "null" instead of failing.
            return "" + entityLink;  
            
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
