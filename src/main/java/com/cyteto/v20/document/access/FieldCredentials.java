/*
 * Computes access levels for document types, tabs and single fields, as bytes compared against the
 * Access constants. The type, tab and field levels come from ACL entries whose credential names
 * are stored in template properties, and they are cached in one map that is locked on each read
 * and write. For a document, field access is then narrowed by the document's own access and by the
 * field's AccessRights and GeneralAccessRights digit strings. These strings can lower the level
 * but never raise it above the document level.
 */
package com.cyteto.v20.document.access;

import com.cyteto.v20.access.Access;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.acl.AccessControlEntry;
import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.access.acl.Credential;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.SimpleCompoundKey;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Computes document field access, regarding an individual access control list
 */

public class FieldCredentials  
    implements Access, ApplicationComponent, Serializable {
    
    private static final long serialVersionUID = 1L;       

    private Application application;

    /**
     * Template, tab and field lookups share this map and are told apart by the first part of the
     * key. HashMap is not thread-safe, so each get and put locks it. The key holds no user, so a
     * stored level is reused by every later call on this instance.
     */
    private Map<SimpleCompoundKey,Byte> cache = new HashMap<>();

    /**
     * accessManager and acl are not kept; later calls fetch both from the application.
     */
    public FieldCredentials( Application application, AccessManager accessManager,
            AccessControlList acl ) {
        
        this(application);
        
    }

    public FieldCredentials( Application application ) {
        
        this.application = application;
        
    }
    
    public byte getAccess( Document document, int index ) {
        
        // The starting level is the lower of the document's own access and the field's template
        // credentials, so neither can grant more than the other allows.
        byte documentAccess = (byte) Math.min( 
                document.getAccess(), evaluateCredentials( document, index ) );
        
        // At or below EXISTENCE the level is returned as is, and the field's rights strings are
        // not read.
        if ( documentAccess <= EXISTENCE ) {
            return documentAccess;
        }        
        
        Value accessRights = document.getProperty( index, "AccessRights" );
        Value generalAccessRights = document.getProperty( index, "GeneralAccessRights" );
        
        // Without either rights string, the field takes the document-level result.
        if ( accessRights == null && generalAccessRights == null ) {
            return documentAccess;
        }
       
        AccessManager accessManager = application.getAccessManager(); 
        
        // check individual access rights
        
        byte fieldAccess = -1;
        
        // fieldAccess stays -1 unless a digit is read. The four digits are for owner, relative,
        // friend and everyone, and the highest digit that applies wins: with "7530", an owner who
        // is also a friend gets max(7, 3, 0) = 7, and anyone else gets 0.
        if ( accessRights != null ) {
            
            try {
                
                IndividualAccessRights individualAccessRights = document.getAccessRights();
                User user = document.getApplication().getUser();
                String accessRightsString = accessRights.stringValue();
                    
                if ( accessManager.isOwner( user, individualAccessRights ) ) {
                    fieldAccess = (byte) Math.max( fieldAccess, accessRightsString.charAt( 0 ) - '0' );
                }                
                if ( accessManager.isRelative( user, individualAccessRights ) ) {
                    fieldAccess = (byte) Math.max( fieldAccess, accessRightsString.charAt( 1 ) - '0' );
                }                
                if ( accessManager.isFriend( user, individualAccessRights ) ) {
                    fieldAccess = (byte) Math.max( fieldAccess, accessRightsString.charAt( 2 ) - '0' );
                }
                fieldAccess = (byte) Math.max( fieldAccess, accessRightsString.charAt( 3 ) - '0' );
                
            } catch ( Exception ex ) {
                
                // A string shorter than four characters, or a failing relation check, ends up
                // here. fieldAccess keeps whatever was reached before the failure, which may still
                // be -1.
                document.getApplication().log( ex, "Error parsing field access rights for document" + this + 
                        " in field " + document.getName( index ) );
            }
        }
        
        // check general access rights
            
        byte generalFieldAccess = -1;
        
        // General rights hold two digits: the first for a general relative and the second for a
        // general friend. Any other relation leaves -1, so the general rights play no part. With
        // "42", a general friend gets 2.
        if ( generalAccessRights != null ) {
            
            try {
                
                String documentType = document.getType();
                String datastore = document.getDatastoreName();                                            
                
                byte generalRelation = accessManager.getGeneralRelation( datastore, 
                        documentType, 
                        document.getApplication().getUser(), null );
                
                String accessRightsString = generalAccessRights.stringValue();
                
                if ( generalRelation == GENERAL_RELATIVE ) {
                    generalFieldAccess = (byte) ( accessRightsString.charAt( 0 ) - '0' );
                } else if ( generalRelation == GENERAL_FRIEND ) {
                    generalFieldAccess = (byte) ( accessRightsString.charAt( 1 ) - '0' );
                } else {
                    generalFieldAccess = -1;
                }
                
            } catch ( Exception ex ) {
                
                document.getApplication().log( ex, "Error parsing field access rights for document" + this + 
                        " in field " + document.getName( index ) );
            }
        }
        
        // -1 from both checks means no rule applied, so the document-level result stands.
        if ( fieldAccess == -1 && generalFieldAccess == -1 ) {
            return documentAccess;
        }
        
        byte maxFieldAccess = -1;
        if ( fieldAccess != -1 ) {
            maxFieldAccess = fieldAccess;
        }
        // The general digit wins when it is higher than the individual digit or when no individual
        // digit was read. The winner is then capped at documentAccess: with documentAccess 5,
        // fieldAccess 3 and generalFieldAccess 6, 6 is chosen and capped to 5.
        if ( generalFieldAccess != -1 && generalFieldAccess > fieldAccess ) {
            maxFieldAccess = generalFieldAccess;
        }
        if ( maxFieldAccess > documentAccess ) {
            maxFieldAccess = documentAccess;
        }
        return maxFieldAccess;
        
    }
    
    public byte getTabAccess( DocumentTemplate template, String name ) {
        
        // The localized type caption is needed only to build the description passed along with the
        // tab credential.
        String documentCaption = Loc.name( template.getType() ).toString( application );
        return evaluateTabCredentials( template, name, documentCaption );
        
    }
    
    public byte getTabAccess( Document document, String name ) {
        
        DocumentTemplate template = document.getTemplate();
        // A document without a template has no tab credentials, so it gets ALL_RIGHTS.
        if ( template==null ) {
            return ALL_RIGHTS;
        }
        return getTabAccess( template, name );
        
    }
    
    /**
     * Template-only variant: reads GeneralAccessRights only. Like the document variant, the
     * result is capped at the template access.
     */
    public byte getAccess( DocumentTemplate template, int index ) {
        
        // No document access is mixed in here; the field's template credentials alone give the
        // starting level.
        byte documentAccess = evaluateCredentials( template, index );
    
        if ( documentAccess <= EXISTENCE ) {
            return documentAccess;
        }        
        
        Value generalAccessRights = template.getField( index ).getProperty( "GeneralAccessRights" );
        
        if ( generalAccessRights == null ) {
            return documentAccess;
        }
            
        // check general access rights
            
        byte fieldAccess = -1;
        // fieldAccess is never set in this variant, so it takes part only as -1 and the general
        // digit alone decides.
        byte generalFieldAccess = -1;
        
        if ( generalAccessRights != null ) {
            
            try {
                
                String documentType = template.getType();
                String datastore = template.getDatastore();
                
                // The application's current user is used, because there is no document to ask.
                byte generalRelation = application.getAccessManager().getGeneralRelation( datastore, 
                        documentType, application.getUser(), null );
                
                String accessRightsString = generalAccessRights.stringValue();
                
                if ( generalRelation == GENERAL_RELATIVE ) {
                    generalFieldAccess = (byte) ( accessRightsString.charAt( 0 ) - '0' );
                } else if ( generalRelation == GENERAL_FRIEND ) {
                    generalFieldAccess = (byte) ( accessRightsString.charAt( 1 ) - '0' );
                } else {
                    generalFieldAccess = -1;
                }
                
            } catch ( Exception ex ) {
                
                // On failure generalFieldAccess stays -1, so the credential level is returned.
                BsmLogger.logger.error( "Error parsing field access rights for document" + this + 
                        " in field " + template.getName( index ), ex );
                
            }
        }
        
        if ( fieldAccess == -1 && generalFieldAccess == -1 ) {
            return documentAccess;
        }
        
        byte maxFieldAccess = -1;
        if ( fieldAccess != -1 ) {
            maxFieldAccess = fieldAccess;
        }
        if ( generalFieldAccess != -1 && generalFieldAccess > fieldAccess ) {
            maxFieldAccess = generalFieldAccess;
        }
        if ( maxFieldAccess > documentAccess ) {
            maxFieldAccess = documentAccess;
        }
        return maxFieldAccess;
        
    }
    
    private byte evaluateCredentials( Document document, int index ) {
        
        DocumentTemplate template = document.getTemplate();
        // A document without a template gets ALL_RIGHTS for every field.
        if ( template==null ) {
            return ALL_RIGHTS;
        }
        return evaluateCredentials( template, index );      
       
    }
    
    /**
     * The tab level is used first when the field has a "Tab" property, and the field's own
     * "Credentials" entry then lowers it. A missing field or missing properties leave ALL_RIGHTS,
     * and that result is cached too, keyed by datastore, type and index.
     */
    private byte evaluateCredentials( DocumentTemplate template, int index ) {
        
        SimpleCompoundKey key = createCacheKey( template, index );
        Byte cached = null;
        // The lock is held only for the lookup, not while the level is computed.
        synchronized ( cache ) {
            cached = cache.get( key );
        }
        
        if ( cached != null ) {
            return cached.byteValue();
        }
        
        byte result = ALL_RIGHTS;
        
        DocumentField field = template.getField( index );
        if ( field != null ) {
            
            String documentCaption = Loc.name( template.getType() ).toString( application );
            
            Value tab = field.getProperty( "Tab" );
            if ( tab != null ) {
                result = evaluateTabCredentials( template, tab.stringValue(), documentCaption );
            }

            // Once the tab denies access, the field credential is not consulted, because taking
            // the minimum could not raise the level.
            if ( result > ACCESS_DENIED ) {

                Value fieldCredentials = field.getProperty( "Credentials" );
                if ( fieldCredentials != null ) {
                    
                    LocalizedString description = new LocalizedString( "ACL", 
                        "Access to field $0 of document type $1", 
                        field.getCaption(), documentCaption );
                
                    AccessControlEntry entry = application.getAcl().get( new Credential( 
                        fieldCredentials.stringValue(), description ), true );
                
                    if ( entry != null ) {
                        // The minimum keeps the stricter of the two levels: tab 5 and field entry
                        // 2 give 2.
                        result = (byte) Math.min( result, entry.getAccess() );
                    }
                }
            }
            
        }
                
        synchronized ( cache ) {
            cache.put( key, new Byte( result ) );
        }
        return result;

    }

    private SimpleCompoundKey createCacheKey( 
            DocumentTemplate template, int index ) {
        
        // The leading tags "field", "tab" and "template", together with datastore and type, keep
        // the three kinds of entry apart in the shared cache.
        return new SimpleCompoundKey( "field", template.getDatastore(), 
                template.getType(), new Integer( index ) );
        
    }
    
    private SimpleCompoundKey createCacheKey( DocumentTemplate template, String tabName ) {
        
        return new SimpleCompoundKey( "tab", template.getDatastore(), 
                template.getType(), tabName );
        
    }
    
    private SimpleCompoundKey createCacheKey( DocumentTemplate template ) {
        
        return new SimpleCompoundKey( "template", template.getDatastore(),
                template.getType() );
        
    }

    /**
     * The tab level comes from the template property "Credentials_" + name, so tab "Details" reads
     * "Credentials_Details", and that property's value names the ACL credential. Unlike the field
     * check, the entry's access replaces ALL_RIGHTS outright. A missing property or entry yields
     * ALL_RIGHTS, which is cached as well.
     */
    private byte evaluateTabCredentials( DocumentTemplate template, String name, String documentCaption ) {

        SimpleCompoundKey key = createCacheKey( template, name );
        Byte cached = null;
        synchronized ( cache ) {
            cached = cache.get( key );
        }
        
        if ( cached != null ) {
            return cached.byteValue();
        }
        
        byte result = ALL_RIGHTS;
        
        Value tabCredentials = template.getProperty( "Credentials_" + name );
        if ( tabCredentials != null ) {
          
            String tabCaption = Loc.name( name ).toString( application );
            
            LocalizedString description = new LocalizedString( "ACL", 
                    "Access to tab $0 of document type $1", 
                    tabCaption, documentCaption );

            AccessControlEntry entry = application.getAcl().get( new Credential( 
                    tabCredentials.stringValue(), description ), true );

            if ( entry != null ) {
                result = entry.getAccess();
            }
        }
        
        synchronized ( cache ) {
            cache.put( key, new Byte( result ) );
        }
        return result;
    }

    /**
     * Only the template-level "Credentials" property counts here; tab or field credentials do not
     * make this true, and a missing template gives false.
     */
    public boolean hasCredentials( Document document ) {
        
        DocumentTemplate template = document.getTemplate();
        if ( template==null ) {
            return false;
        }
        return hasCredentials( template );
        
    }
    
    public boolean hasCredentials( DocumentTemplate template ) {

        return template.getProperty( "Credentials" ) != null;
        
    }

    public byte getAccess( Document document ) {
        
        DocumentTemplate template = document.getTemplate();
        if ( template==null ) {
            // A missing template means no type-level restriction, so the result is ALL_RIGHTS.
            return ALL_RIGHTS;
        }
        return getAccess( template );
        
    }
    
    /**
     * The type level comes from the template's "Credentials" ACL entry and is cached under
     * datastore and type. It is ALL_RIGHTS when the property or the entry is missing.
     */
    public byte getAccess( DocumentTemplate template ) {
        
        SimpleCompoundKey key = createCacheKey( template );
        Byte cached = null;
        synchronized ( cache ) {
            cached = cache.get( key );
        }
        
        if ( cached != null ) {
            return cached.byteValue();
        }
        
        byte result = ALL_RIGHTS;
        
        Value credentials = template.getProperty( "Credentials" );
        if ( credentials != null ) {
            
            String documentCaption = Loc.name( template.getType() ).toString( application );
            
            LocalizedString description = new LocalizedString( "ACL", 
                    "Access to document type $0", 
                    documentCaption );
            
            AccessControlEntry entry = application.getAcl().get( new Credential( 
                    credentials.stringValue(), description ), true );
            
            if ( entry != null ) {
                result = entry.getAccess();
            }
        }
        
        synchronized ( cache ) {
            cache.put( key, new Byte( result ) );
        }
        return result;
        
    }
    
    /**
     * Returns the instance registered as a component on the application.
     */
    public static FieldCredentials getInstance( Application application ) {
        
        return application.getComponentOfType( FieldCredentials.class );
        
    }

}
