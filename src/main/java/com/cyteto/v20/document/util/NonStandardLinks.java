package com.cyteto.v20.document.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;

/**
 * Deals with non-standard links; i.e. links
 * like "<String 1000000 Sample>". Often,
 * the client id must be used to receive the
 * standard link (in this case, "1000000");
 * however, for displaying, the name (here:
 * Sample") might be more useful.
 *
 * @see DocumentLink
 */
public class NonStandardLinks {

    /**
     * Maps a standard link to its non-standard form for the given client id; throws when the data
     * cannot be found.
     */
    public static DocumentLink getNonStandardLink(
        Application application,
        String clientId,
        DocumentLink link )
        throws DataNotFoundException {

        return Links.getNonStandardLink( application, clientId, link );

    }

    public static ValueList getStandardLinks(
        Application application,
        ValueList collection ) {

        return Links.getStandardLinks( application, collection );

    }

    /**
     * Presence test for one link in a collection of values, as decided by Links.
     */
    public static boolean containsLink(
        Application application,
        ValueList collection,
        DocumentLink link ) {

        return Links.containsLink( application, collection, link );

    }

    /**
     * Checks whether one of the given links
     * occurs in the collection.
     */
    public static boolean containsOneLink(
        Application application,
        ValueList collection,
        ValueList links ) {

        return Links.containsOneLink( application, collection, links );

    }

    /**
     * Reverse of getNonStandardLink: gets the standard link for the client id.
     */
    public static DocumentLink getStandardLink(
        Application application,
        String clientId,
        DocumentLink link )
        throws DataNotFoundException {

        return Links.getStandardLink( application, clientId, link );

    }

}
