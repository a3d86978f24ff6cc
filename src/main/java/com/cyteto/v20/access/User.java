/*
 * Holds one user's account fields, each with its own change flag. Every setter compares the new
 * value with the current one, and only on a difference does it store the value and set that
 * field's bit in a BitSet created on first use. The getXChanged methods read those bits, and
 * setUnchanged clears them all at once. Group membership and the sets built from it (relative-of
 * and friend-of templates, creatable documents) are computed from an AccessManager on first
 * request and kept until cleanCache. Equality rests on the numeric id together with the client id.
 */
package com.cyteto.v20.access;

import com.cyteto.v20.J;
import com.cyteto.v20.util.ObjectUtils;
import com.cyteto.v20.util.StringUtils;

import java.io.Serializable;
import java.util.BitSet;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class User implements Serializable {



	private static final long serialVersionUID = 1L;

    /**
     * Marker id for "no user", distinct from every real id only if real ids are never -1.
     */
    public static final Integer NO_USER   = new Integer ( -1 );

    /**
     * Id value that makes a User a superuser when passed to the constructor.
     */
    public static final Integer SUPERUSER = new Integer ( 0 );

    // Bit indices of the change flags

    private static int NAME = 0;

    private static int DESCRIPTION = 1;

    private static int LOGIN = 2;

    private static int ACTIVE = 3;

    private static int LANGUAGE = 4;

    private static int ADMINISTRATIVE_ACCESS = 5;

    private static int EMAIL = 6;

    private static int DEFAULT_ROLE = 7;

    private static int SSO_KEY = 8;

    private static int CLIENT_ID = 9;

    private static int CLIENT_ACCESS_MASK = 10;

    private static int LOCALE = 11;

    private static int LAST_LOGIN = 12;

    private static int IS_LOGGED_IN = 13;

    private static int PASSWORD_CHANGED = 14;

    private static int PASSWORD = 15;

    private static int ID = 16;

    private static int INTRO_TEMPLATE = 17;

    private static int FORCE_INTRO_TEMPLATE = 18;

    private boolean active;

    private boolean administrativeAccess;

    private String description;

    /**
     * Set once in the constructor from an int, so it is non-null unless a subclass changes it.
     */
    protected Integer id;

    private boolean isLoggedIn;

    private String language;

    private String locale;

    private String login;

    private String name;

    private String password;

    private String email;

    /**
     * Null means not yet built; getRelativeOf fills it from the user's groups.
     */
    private Set<String> relativeOf;

    private Set<String> friendOf;

    private Set<String> creatableDocuments;

    /**
     * Null means membership has not been resolved; getGroups fills it and the three derived caches
     * are built from it.
     */
    private Set < Group > groups;

    /**
     * Null means no field has changed since construction or the last setUnchanged.
     */
    private BitSet changes;

    private Date lastLogin;

    private Integer defaultRoleId;

    private String ssoKey;

    private String clientId;

    private String clientAccessMask;

    /**
     * Stored apart from id and not used by equals or hashCode.
     */
    protected Long primaryKey;

    private Date passwordChanged;



    /**
     * The superuser flag is fixed here from the id and is not recomputed later.
     */
    public User( int id, String clientId, Long primaryKey ) {
        this.id = new Integer( id );
        this.primaryKey = primaryKey;
        // The Integer constant is unboxed, so this is true exactly when id is 0.
        this.superuser = id == User.SUPERUSER;
        // Goes through the setter rather than assigning the field, so the CLIENT_ID bit is set on
        // a new object whenever the setter sees a difference from the initial null.
        setClientId( clientId );
    }



    public String getEmail() {
        return this.email;
    }



    public void setEmail( String email ) {

        // Compares through StringUtils.equal with all three flags false; the name, description,
        // login, language, password, email, SSO key, client id and access mask setters use the
        // same form.
        if ( !StringUtils.equal ( email,
                                  this.email,
                                  false,
                                  false,
                                  false ) ) {

            this.email = email;
            setBit( User.EMAIL );
        }
    }



    public String getName() {
        return this.name;
    }



    public void setName( String name ) {

        if ( !StringUtils.equal ( name,
                                  this.name,
                                  false,
                                  false,
                                  false ) ) {

            this.name = name;
            setBit( User.NAME );
        }
    }



    public Integer getId() {
        return this.id;
    }



    public String getDescription() {
        return this.description;
    }



    public void setDescription( String description ) {

        if ( !StringUtils.equal ( description,
                                  this.description,
                                  false,
                                  false,
                                  false ) ) {

            this.description = description;
            setBit( User.DESCRIPTION );
        }
    }



    public String getLogin() {
        return this.login;
    }



    public void setLogin( String login ) {

        if ( !StringUtils.equal ( login,
                                  this.login,
                                  false,
                                  false,
                                  false ) ) {

            this.login = login;
            setBit( User.LOGIN );
        }
    }



    /**
     * Clears the group-derived caches, so that the next check rebuilds them from the current groups.
     */
    public void cleanCache() {
        this.relativeOf = null;
        this.friendOf = null;
        this.groups = null;
        this.creatableDocuments = null;
    }



    public boolean getActive() {
        return this.active;
    }



    public void setActive( boolean active ) {
        // Booleans are compared directly; setting the current value leaves the ACTIVE bit
        // untouched.
        if ( this.active != active ) {
            this.active = active;
            setBit( User.ACTIVE );
        }
    }



    public String getLanguage() {
        return this.language;
    }



    public void setLanguage( String language ) {

        if ( !StringUtils.equal ( language,
                                  this.language,
                                  false,
                                  false,
                                  false ) ) {

            this.language = language;
            setBit( User.LANGUAGE );
        }
    }



    public String getLocale() {
        return this.locale;
    }



    public void setLocale( String locale ) {

        // Unlike the other string setters, this one passes true for the first two flags of
        // StringUtils.equal, so it may treat as equal some values those setters would not.
        if ( !StringUtils.equal ( locale,
                                  this.locale,
                                  true,
                                  true,
                                  false ) ) {

            this.locale = locale;
            setBit( User.LOCALE );
        }
    }



    public String getPassword() {
        return this.password;
    }



    public void setPassword( String password ) {

        if ( !StringUtils.equal ( password,
                                  this.password,
                                  false,
                                  false,
                                  false ) ) {

            this.password = password;
            setBit( User.PASSWORD );
        }
    }



    public boolean getAdministrativeAccess() {
        return this.administrativeAccess;
    }



    public void setAdministrativeAccess( boolean administrativeAccess ) {
        // Only a real change sets the ADMINISTRATIVE_ACCESS bit.
        if ( administrativeAccess != this.administrativeAccess ) {
            this.administrativeAccess = administrativeAccess;
            this.setBit( User.ADMINISTRATIVE_ACCESS );
        }
    }



    @Override
    public String toString() {
        // Joins id and name with a space; a missing name appears as "null".
        return this.id + " " + this.name;
    }



    public boolean isLoggedIn() {
        return this.isLoggedIn;
    }



    public void setIsLoggedIn( boolean isLoggedIn ) {
        if ( isLoggedIn != this.isLoggedIn ) {
            this.isLoggedIn = isLoggedIn;
            this.setBit( User.IS_LOGGED_IN );
        }
    }



    /**
     * Synchronized because the lazy caches are filled on first call. The code first looks for the
     * qualified "codeBase.documentType" entry, then falls back to the bare type; for example,
     * codeBase "crm" and type "Invoice" tries "crm.Invoice" and then "Invoice". A null or empty
     * codeBase skips the first lookup.
     */
    public synchronized boolean isGeneralRelativeOf( AccessManager accessManager,
                                                     String codeBase,
                                                     String documentType ) {
        boolean generalRelativeOf = false;
        if ( codeBase != null && !codeBase.isEmpty() ) {
            generalRelativeOf = getRelativeOf ( accessManager ).
                contains ( codeBase + "." + documentType );
        }

        if ( !generalRelativeOf ) {
            generalRelativeOf = getRelativeOf ( accessManager ).
                contains ( documentType );
        }
        return generalRelativeOf;
    }



    /**
     * Same two-step lookup as isGeneralRelativeOf, but against the friend-of templates gathered
     * from the user's groups.
     */
    public synchronized boolean isGeneralFriendOf( AccessManager accessManager,
                                                   String codeBase,
                                                   String documentType ) {
        boolean generalFriendOf = false;
        if ( codeBase != null && !codeBase.isEmpty() ) {
            generalFriendOf = getFriendOf ( accessManager ).
                contains ( codeBase + "." + documentType );
        }

        if ( !generalFriendOf ) {
            generalFriendOf = getFriendOf ( accessManager ).
                contains ( documentType );
        }
        return generalFriendOf;
    }



    /**
     * Computed from the user's groups and reused until cleanCache.
     */
    public synchronized Set<String> getCreatableDocuments(
        AccessManager accessManager ) {
        // Reads the field into a local so that the set built here is the one both stored and
        // returned.
        Set<String> creatableDocuments = this.creatableDocuments;
        if ( creatableDocuments == null ) {
            creatableDocuments = new HashSet < String > ();
            // The result is the union of every member group's creatable documents, with duplicates
            // collapsed by the set.
            for ( Group group : getGroups( accessManager ) ) {
                creatableDocuments.addAll(
                    group.getCreatableDocuments() );
            }
            this.creatableDocuments = creatableDocuments;
        }
        return creatableDocuments;
    }



    /**
     * Called only from synchronized methods. It builds, once per cache lifetime, the union of the
     * relative-of templates of all groups the user belongs to.
     */
    private Set<String> getRelativeOf( AccessManager accessManager ) {
        Set<String> relativeOf = this.relativeOf;
        if ( relativeOf == null ) {
            relativeOf = new HashSet < String > ();
            for ( Group group : getGroups( accessManager ) ) {
                relativeOf.addAll( group.getRelativeOfTemplates() );
            }
            this.relativeOf = relativeOf;
        }
        return relativeOf;
    }



    /**
     * Counterpart of getRelativeOf for friend-of templates. It is also built once and reused until
     * cleanCache nulls it.
     */
    private Set<String> getFriendOf( AccessManager accessManager ) {
        Set<String> friendOf = this.friendOf;
        if ( friendOf == null ) {
            friendOf = new HashSet < String > ();
            for ( Group group : getGroups( accessManager ) ) {
                friendOf.addAll( group.getFriendOfTemplates() );
            }
            this.friendOf = friendOf;
        }
        return friendOf;
    }



    /**
     * Takes every group of the user's client and keeps those the access manager says contain this
     * user; the result is cached until cleanCache.
     */
    private Set < Group > getGroups( AccessManager accessManager ) {
        Set < Group > groups = this.groups;
        if ( groups == null ) {
            groups = new HashSet < Group > ();
            // Only groups of the user's current client are considered. The cached result stays as
            // built even if setClientId changes the client later, until cleanCache clears it.
            Iterator < Group > i =
                accessManager.getGroups( getClientId() );
            while ( i.hasNext() ) {
                Group group = i.next();
                // Membership is decided by the AccessManager, not by the group itself, so a group
                // is kept only when hasUser confirms this user.
                if ( accessManager.hasUser( group,
                                            this,
                                            true ) ) {
                    groups.add( group );
                }
            }
            this.groups = groups;
        }
        return groups;
    }



    @Override
    public boolean equals( Object o ) {

        // The instanceof test also rejects null, so equals returns false without dereferencing.
        if ( !( o instanceof User ) )
            return false;
        User other = ( User ) o;
        // Two users with the same id but different clients are not equal.
        return getId().equals( other.getId() ) &&
            J.equal( this.clientId, other.getClientId() );
    }



    @Override
    public int hashCode() {
        // Hashes the id only, which stays consistent with equals because equal users share an id;
        // same-id users of different clients share a hash bucket.
        return this.id != null ? this.id.hashCode() : 0;
    }



    public boolean getNameChanged() {
        return getBit( NAME );
    }



    public boolean getDescriptionChanged() {
        return getBit( DESCRIPTION );
    }



    public boolean getLoginChanged() {
        return getBit( LOGIN );
    }



    public boolean getActiveChanged() {
        return getBit( ACTIVE );
    }



    public boolean getLanguageChanged() {
        return getBit( LANGUAGE );
    }



    public boolean getAdministrativeAccessChanged() {
        return getBit( ADMINISTRATIVE_ACCESS );
    }



    public boolean getEmailChanged() {
        return getBit( EMAIL );
    }

    public boolean getSSOKeyChanged() {
        return getBit( SSO_KEY );
    }

    public boolean getClientIdChanged() {
        return getBit( CLIENT_ID );
    }

    public boolean getClientAccessMaskChanged() {
        return getBit( CLIENT_ACCESS_MASK );
    }


    public boolean getLocaleChanged() {
        return getBit( LOCALE );
    }



    /**
     * With no BitSet yet, every flag reads as unchanged.
     */
    private boolean getBit( int i ) {
        if ( this.changes == null ) {
            return false;
        }
        else {
            return this.changes.get( i );
        }
    }



    private void setBit( int i ) {
        if ( this.changes == null )
            this.changes = new BitSet( 7 );
        this.changes.set( i );
    }



    /**
     * Drops the whole BitSet rather than clearing bits, so the next setter starts a fresh one.
     */
    public void setUnchanged() {
        this.changes = null;
    }



    public Date getPasswordChanged() {
        return this.passwordChanged;
    }



    public void setPasswordChanged( Date passwordChanged ) {
        // Dates are compared with J.equal instead of StringUtils.
        if ( !J.equal( passwordChanged, this.passwordChanged ) ) {
            this.passwordChanged = passwordChanged;
            setBit( PASSWORD_CHANGED );
        }
    }



    public Date getLastLogin() {
        return this.lastLogin;
    }



    public void setLastLogin( Date lastLogin ) {
        if ( !J.equal( lastLogin, this.lastLogin ) ) {
            this.lastLogin = lastLogin;
            setBit( LAST_LOGIN );
        }
    }



    public Integer getDefaultRole() {
        return defaultRoleId;
    }



    public void setDefaultRole( Integer roleId ) {
        // The only setter that compares through ObjectUtils.equal.
        if ( !ObjectUtils.equal ( this.defaultRoleId, roleId, true ) ) {
            this.defaultRoleId = roleId;
            setBit( DEFAULT_ROLE );
        }
    }


    public boolean getDefaultRoleChanged() {
        return getBit( DEFAULT_ROLE );
    }



    public String getSSOKey() {
        return this.ssoKey;
    }



    public void setSSOKey( String ssoKey ) {

        if ( !StringUtils.equal ( ssoKey,
                                  this.ssoKey,
                                  false,
                                  false,
                                  false ) ) {

            this.ssoKey = ssoKey;
            setBit( User.SSO_KEY );
        }
    }



    public String getClientId() {
        return this.clientId;
    }



    public void setClientId( String clientId ) {

        if ( !StringUtils.equal ( clientId,
                                  this.clientId,
                                  false,
                                  false,
                                  false ) ) {

            this.clientId = clientId;
            setBit( CLIENT_ID );
        }
    }



    public String getClientAccessMask() {
        return this.clientAccessMask;
    }



    public void setClientAccessMask( String clientAccessMask ) {

        if ( !StringUtils.equal ( clientAccessMask,
                                  this.clientAccessMask,
                                  false,
                                  false,
                                  false ) ) {

            this.clientAccessMask = clientAccessMask;
            setBit( User.CLIENT_ACCESS_MASK );
        }
    }



    /**
     * Set only by the constructor in the shown code, from whether the id equals SUPERUSER.
     */
    protected boolean superuser = false;

    public boolean isSuperuser() {
	    return this.superuser;
	}
    
    
    
    public Long getPrimaryKey() {
        return primaryKey;
    }

    
    
    public boolean getLastLoginChanged() {
        return getBit( LAST_LOGIN );
    }

    
    
    public boolean getPasswordChangedChanged() {
        return getBit( PASSWORD_CHANGED );
    }
    
    
    
    public boolean getPasswordFieldChanged() {
        return getBit( PASSWORD );
    }
    
    
    
    public boolean getIsLoggedInChanged() {
        return getBit( IS_LOGGED_IN );
    }

    
    
    public boolean getIdChanged() {
        return getBit( ID );
    }

    
    /**
     * Registers a template name for a document which should be shown immediately
     * after login
     */
    private String introTemplate;
    
    
    
    public String getIntroTemplate() {
        return this.introTemplate;
    }

    
    
    public void setIntroTemplate( String introTemplate ) {
        if ( !J.equal ( this.introTemplate, introTemplate ) ) {
            this.introTemplate = introTemplate;
            setBit( User.INTRO_TEMPLATE );
        }
    }

    
    
    public boolean getIntroTemplateChanged() {
        return getBit( INTRO_TEMPLATE );
    }
    
    
    
    private boolean forceIntroTemplate = false;
    
    
    
    public boolean getForceIntroTemplate() {
        return this.forceIntroTemplate;
    }
    
    
    
    public void setForceIntroTemplate( boolean forceIntroTemplate ){
        // Both booleans are autoboxed for J.equal; the bit is set only when the value actually
        // flips.
        if ( !J.equal ( this.forceIntroTemplate, forceIntroTemplate ) ) {
            this.forceIntroTemplate = forceIntroTemplate;
            setBit( User.FORCE_INTRO_TEMPLATE );
        }
    }
    
    
    
    public boolean getForceIntroTemplateChanged() {
        return getBit( FORCE_INTRO_TEMPLATE );
    }
    
}
