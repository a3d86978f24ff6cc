/*
 * Wraps an AccessManager user as an internal recipient and reads email, caption and string form
 * from that user on each call. Equality and hashing follow User.equals and User.hashCode, and only
 * another instance of this class can be equal. The user name is persisted as a string. The
 * unpersistAddress method looks that name up again for a given client and returns null when no
 * such user exists.
 */
package com.cyteto.v20.mail.mail2.recipient;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.mail.mail2.MailRecipient;

/**
 * An internal recipient
 *
 */
public class InternalMailRecpient
implements
    MailRecipient
{

    /**
     * getEMailAddress, hashCode, getPersistentAddress and getCaption all dereference this, so it
     * is expected to be non-null.
     */
    private User user;
    
    /**
     * Used only by unpersistAddress, to look users up by name.
     */
    private AccessManager accessManager;
    
    
    
    public InternalMailRecpient( AccessManager accessManager, User user ) {

        this.accessManager = accessManager;
            
        this.user = user;
        
    }

    
    
    @Override
    public boolean isInternal() {
        
        return true;
        
    }

    
    
    @Override
    public String getEMailAddress() {

        return user.getEmail();
        
    }

    
    
    @Override
    public User getUser() {

        return user;
        
    }

    
    
    @Override
    public boolean equals( Object mailRecipient ) {

        if( !( mailRecipient instanceof MailRecipient ) ) return false;
        return equals( ( MailRecipient ) mailRecipient );
        
    }
    
    
    
    @Override
    public boolean equals( MailRecipient mailRecipient ) {

        if( this == mailRecipient ) {
            
            return true;
            
        }
        
        if( mailRecipient instanceof InternalMailRecpient ) {
            
            return user.equals( ( (InternalMailRecpient) mailRecipient ).getUser() );
            
        } else {
            
            return false;
            
        }
        
    }



    @Override
    public int hashCode() {

        return user.hashCode();
        
    }



    @Override
    public Value getPersistentAddress() {

        // Only the name is stored, so restoring the recipient needs a client id, which
        // unpersistAddress takes as a parameter.
        return new Value( user.getName() );
        
    }



    public MailRecipient unpersistAddress( String clientId, Value persistentAddress ) {

        // type 0: user name as string
        if( persistentAddress.getType() == Value.STRING ) {
            
            User user = accessManager.getUserByName( clientId, persistentAddress.stringValue() );
            
            if( user != null ) {

                return new InternalMailRecpient( accessManager, user );
                
            } else {
                
                return null;
                
            }
            
        } else {
            
            return null;
            
        }
        
    }



    @Override
    public String getCaption( Translator translator ) {

        // The translator is ignored; the caption is always the user's description.
        return user.getDescription();
        
    }


    
    @Override
    public String toString() {

        return "" + user;
        
    }
    

    
}
