/*
 * Holds a user id with an optional group id and converts it to and from text in the form "user" or
 * "user:group". The output of format is meant to be read back by parse.
 */
package com.cyteto.v20.workflow;

import com.cyteto.v20.document.Value;

public class UserAndGroupId {

    
    private Integer userId;
    /**
     * May stay null when only a user id is given, and format then leaves out the colon part.
     */
    private String groupId;
    
    
    public UserAndGroupId( Integer userId ) {
        this.userId = userId;
    }
    
    
    public UserAndGroupId( int userId ) {
        this.userId = new Integer( userId );
    }
    
    
    public UserAndGroupId(
               Integer userId,
               String groupId ) {
        
        this( userId );
        this.groupId = groupId;
        
    }
    
    
    public UserAndGroupId(
               int userId,
               String groupId ) {
        
        this( userId );
        this.groupId = groupId;
        
    }

    
    public Integer getUserId() {
        return userId;
    }
    
    
    public String getGroupId() {
        return groupId;
    }
    
    
    /**
     * For example, user 42 with group "g1" gives "42:g1", while user 42 with no group gives "42".
     * A null user id comes out as "null".
     */
    public String format() {
        
        String result = "" + userId;
        
        if (groupId != null) {
            result += ":" + groupId;
        }
        
        return result;
        
    }
    
    
    /**
     * Splits at the first colon only, so "42:g1:x" gives user 42 and group "g1:x". Input such as
     * "42:" gives an empty, non-null group id. The user part is converted by Value.toInt.
     */
    public static UserAndGroupId parse( String text ) {
        
        int sep = text.indexOf( ':' );
        
        if (sep != -1) {
            return new UserAndGroupId(
                           Value.toInt( text.substring( 0, sep ) ),
                           text.substring( sep + 1 ) );
        } else {
            return new UserAndGroupId(
                            Value.toInt( text ) );
        }
        
    }
    
    
    public String toString() {
        return format();
    }
    
    

    
}
