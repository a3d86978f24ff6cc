/*
 * Represents a recipient given only by a raw email address, with no user behind it. It reports
 * itself as external and returns null for the user. The address serves as email, caption, string
 * form and persistent value. Only another instance of this class can be equal, with addresses
 * compared through StringUtils.equal.
 */
package com.cyteto.v20.mail.mail2.recipient;

import com.cyteto.v20.access.User;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.util.StringUtils;

/**
 * An email address
 *
 */
public class EMailRecipient
implements
    MailRecipient
{

    /**
     * Kept exactly as passed to the constructor, and every getter returns it unchanged.
     */
    private String emailAdress;
    

    
    public EMailRecipient( String emailAdress ) {
        this.emailAdress = emailAdress;
    }



    @Override
    public boolean isInternal() {

        return false;
        
    }



    @Override
    public String getEMailAddress() {

        return emailAdress;
        
    }



    @Override
    public User getUser() {

        return null;
        
    }



    @Override
    public boolean equals( Object mailRecipient ) {

        // Anything that is not a recipient is never equal; recipients go to the typed overload
        // below.
        if( !( mailRecipient instanceof MailRecipient ) ) return false;
        return equals( ( MailRecipient ) mailRecipient );
        
    }



    @Override
    public boolean equals( MailRecipient mailRecipient ) {

        if( this == mailRecipient ) {
            
            return true;
            
        }
        
        // Other recipient kinds never match, even when they carry the same address.
        if( mailRecipient instanceof EMailRecipient ) {
            
            return StringUtils.equal( emailAdress, mailRecipient.getEMailAddress(), true, true, false );
            
        } else {
            
            return false;
            
        }
        
    }



    @Override
    public int hashCode() {

        return emailAdress.hashCode();
        
    }



    @Override
    public Value getPersistentAddress() {

        // Stored as a plain string value, the same text that getCaption and toString return.
        return new Value( emailAdress );
        
    }



    @Override
    public String getCaption( Translator translator ) {

        return emailAdress;
        
    }
    
    
    
    @Override
    public String toString() {

        return emailAdress;
        
    }


}
