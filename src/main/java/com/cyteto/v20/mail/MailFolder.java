/*
 * Caches one mail folder for the user of the application passed in: a newest-first list of
 * MailReference entries plus lazily computed unread and unread-SMS counts. getMails loads the list
 * from the Mail datastore on first use; update and remove then keep it in step and mark both
 * counts dirty, and reload drops everything so the next call queries again. The unread count comes
 * from its own counting query, while the SMS count is derived from the cached list. Callers must
 * pass an application whose user owns the folder, since every query filters CurrentOwner by that
 * user's name.
 */
package com.cyteto.v20.mail;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.mail.mail2.MailReference;
import com.cyteto.v20.mail.mail2.persistency.MailerFields;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Represents a mail folder
 */
public class MailFolder implements Definitions, MailerFields {

	/**
	 * UNSORTED and NEWEST_FIRST both return the cached newest-first order; only OLDEST_FRIST
	 * reverses it.
	 */
	public static enum MailSorting {
    	UNSORTED, OLDEST_FRIST, NEWEST_FIRST
	}
	
    /**
     * Matched against each mail's Folder field in both queries.
     */
    private String             name;

    /**
     * Cached list of mails, newest first
     */
    private List<MailReference> sortedMails;

    private String             caption;

    /**
     * Null means stale; isUptodate reports whether it is set.
     */
    private Integer          unreadCount;

    /**
     * Null means stale; recomputed from the cached list on demand.
     */
    private Integer          unreadSMSCount;

    /**
     * Creates a new MailFolder object
     * 
     * @param application
     * @param name
     */
    public MailFolder( Application application, String name, boolean load ) {
        this.name = name;
        // Caption comes from the application's "Value.MailFolder" captions keyed by folder name.
        caption = application.getCaption( "Value.MailFolder", name );
    }

    /**
     * Gets the folder name
     * 
     * @return
     */
    public String getName() {
        return name;
    }
    
    /**
     * Reloads the folder completely 
     */
    public void reload( Application application ) {
    	// Clears instead of reloading; the next getMails or count call queries again.
    	sortedMails = null;
    	unreadCount = null;
    	unreadSMSCount = null;
    }
    
    /**
     * Updates list of mails 
     */
    private void load( Application application ) {

        // Perform query
        Query query = new Query();
        query.setType( "Mail" );
        query.setAccessControl( false );
        // Each query is limited to mails owned by the application's current user.
        query.add( Query.exp( "CurrentOwner",  "=", Value.create( application.getUser().getName() ) ) );
        query.add( Query.exp( "Folder",  "=", Value.create( name ) ) );
        // Descending timestamps give the newest-first order that update's insertion and the
        // OLDEST_FRIST reversal rely on.
        query.descend( "Timestamp" );
        query.setSpecialProperty( "LoadRelations", new Value( false ) );

        // A new list replaces the old one before the query; the iterator appends documents in
        // query order.
        sortedMails = new ArrayList<MailReference>();
        
        BsmMailer mailer = application.getComponentOfType( BsmMailer.class );
        mailer.getDatastore( application ).query( query, new QueryIterator() {
			
			@Override
			public boolean iterate( Document document, boolean queryFinished ) {
                MailReference reference = new MailReference( document );
                sortedMails.add( reference );
				return true;
			}
		});

    }
    
    
    /**
     * Counts unread mails straight from the datastore without building references, so it does not
     * need the cached list.
     */
    private int countUnread( Application application ) {

    	
        // Perform query
        Query query = new Query();
        query.setType( "Mail" );
        query.setAccessControl( false );
        query.add( Query.exp( "CurrentOwner",  "=", Value.create( application.getUser().getName() ) ) );
        query.add( Query.exp( "Folder",  "=", Value.create( name ) ) );
        query.add( Query.exp( "Read", "=", Value.create( false ) ) );
        query.descend( "Timestamp" );
        query.setSpecialProperty( "LoadRelations", new Value( false ) );

        BsmMailer mailer = application.getComponentOfType( BsmMailer.class );
        
        // A local class makes count readable after the query returns.
        class Counter implements QueryIterator {
        	public int count;
        	
        	@Override
        	public boolean iterate( Document document, boolean queryFinished ) {
        		count += 1;
        		return true;
        	}
        	
        	
        };
        Counter counter = new Counter();
        mailer.getDatastore( application ).query( query, counter );
        
        return counter.count;
    }

    /**
     * Updates an existing mail or adds a new one.
     * 
     * @param updated
     */
    public void update( MailReference updated ) {
		// The list changes only when already loaded; the counts are made dirty either way.
		if ( sortedMails != null ) {
	        String id = updated.getId();
	        int index = -1;
	        Date timestamp = updated.getTimestamp();
	        int insertIndex = 0;
	        // insertIndex counts entries before the match that are newer than the updated mail;
	        // null timestamps and null entries do not count. Example: timestamps [10:30, 10:20,
	        // 10:10] and an update at 10:15 give insertIndex 2, between 10:20 and 10:10.
	        for( int i = 0; i < sortedMails.size(); i += 1 ) {
	        	MailReference mailReference = sortedMails.get( i );
	        	if ( mailReference == null ) {
	        		continue;
	        	}
	        	
	            Date mailTimestamp = mailReference.getTimestamp();
	            if ( timestamp != null && mailTimestamp != null && timestamp.compareTo( mailTimestamp ) < 0 ) insertIndex += 1;
	        	// The loop stops at a matching id, so an existing entry is replaced in place and
	        	// keeps its position even if its timestamp changed.
	        	if ( mailReference.getId().equals( id ) ) {
	        		index = i;
	        		break;
	        	}
	        }
	        
	        if ( index != -1 ) {
	        	// Updated mail already exists
	        	sortedMails.set( index, updated );
	        } else if ( insertIndex == sortedMails.size() ) {
	        	sortedMails.add( updated );
	        } else {
	        	sortedMails.add( insertIndex, updated );            	
	        }
		}

        // Is set to dirty
        unreadCount = null;
        unreadSMSCount = null;
    }

    /**
     * Removes an existing mail
     * 
     * @param mailId
     */
    public void remove( String mailId ) {
        // Removes only the first entry with the id, skipping null entries; counts are made dirty
        // even when nothing was found or the list is not loaded.
        if ( sortedMails != null ) {

	        int index = -1;
	        for( int i = 0; i < sortedMails.size(); i += 1 ) {
	        	MailReference mail = sortedMails.get( i );
	        	if ( mail == null ) {
	        		continue;
	        	}
	        	if ( mail.getId().equals( mailId ) ) {
	        		index = i;
	        		break;
	        	}
	        }
	        	        
	    	if ( index != -1 ) {
	    		sortedMails.remove( index );
	    	} 
        }

        // Is set to dirty
        unreadCount = null;
        unreadSMSCount = null;
    }

    public String getCaption() {
        return caption;
    }

    /**
     * @return Returns a copy of the Mails collection in the requested order
     */
    public Collection<MailReference> getMails( Application application, MailSorting order ) {
        // Loads lazily, then copies, so callers can change the result without touching the cache.
        if ( sortedMails == null ) {
            load( application );
        }
        
        List<MailReference> duplicatedList = new ArrayList<MailReference>( sortedMails );
        if (order == MailSorting.OLDEST_FRIST) {
        	Collections.reverse( duplicatedList );
        }
        
        return duplicatedList;
    }

    /**
     * Gets a list of unread mails
     * 
     * @return
     */
    public Collection<MailReference> getUnreadMails( Application application, MailSorting sorting ) {
        return getUnreadMails( application, sorting,  -1 );
    }

    /**
     * Gets a list of unread mails
     * 
     * @param maximumSize
     *            Maximum number of entries or -1 to return all
     * @return
     */
    public Collection<MailReference> getUnreadMails( Application application, MailSorting sorting, int maximumSize ) {
        // The limit is checked before each element: 0 returns an empty collection, any negative
        // value returns all unread mails, and 2 returns the first two unread ones in the requested
        // order.
        Collection<MailReference> unreadMails = new ArrayList<MailReference>();
        int count = 0;
        for ( MailReference mail : getMails( application, sorting ) ) {
            if ( maximumSize >= 0 && count >= maximumSize ) {
                break;
            }

            if ( mail == null ) {
            	continue;
            }
            
            if ( !mail.isRead() ) {
                unreadMails.add( mail );
                count += 1;
            }
        }
        return unreadMails;
    }

    /**
     * Gets unread mails, based on the sms property in mail
     */
    public Collection<MailReference> getUnreadSMS( Application application, MailSorting sorting ) {
        // Keeps mails that are both unread and flagged as SMS, in the requested order.
        Collection<MailReference> unreadMails = new ArrayList<MailReference>();
        for ( MailReference mail : getMails( application, sorting ) ) {
            if ( mail == null )
                continue;
            if ( !mail.isRead() && mail.isSMS() ) {
                unreadMails.add( mail );
            }
        }
        return unreadMails;
    }

    public int getUnreadCount( Application application ) {
    	// Cached until update, remove or reload sets it back to null.
    	if ( unreadCount == null ) {
    		unreadCount = countUnread( application );
    	}
        return unreadCount;
    }

    public int getUnreadSMSCount( Application application ) {
    	if ( unreadSMSCount == null ) {
    		int count = 0;
    		// Computed from the cached list, loading it first if needed.
    		for ( MailReference mail : getMails( application, MailSorting.UNSORTED ) ) {
    			if ( mail == null ) {
    				continue;
    			}
    			if ( !mail.isRead() && mail.isSMS() ) {
    				count += 1;
    			}
    		}
    		unreadSMSCount = count;
    	}
    	return unreadSMSCount;
    }

	public int size( Application application ) {
		// Loads the list if needed; null entries count towards the size.
		return getMails( application, MailSorting.UNSORTED ).size();
	}

	public boolean isUptodate() {
		// Only the unread count is checked: true after getUnreadCount until the next update,
		// remove or reload.
		return unreadCount != null;
	}
}
