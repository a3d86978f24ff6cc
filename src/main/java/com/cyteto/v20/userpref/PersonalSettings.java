/*
 * Looks up the current user's PersonalSettings document in the UserPref datastore and returns it,
 * or, when none exists and the caller asks for it, creates and saves a fresh one through
 * createNew.
 */
package com.cyteto.v20.userpref;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.ValidityException;
import com.cyteto.v20.document.Value;

public class PersonalSettings {

    
    /** Load Personal Settings document
     * @param app Provided Application
     * @param createIfNone Indicates if a new document should be created if none exists
     */
    public static Document load (Application app, boolean createIfNone) throws DatastoreException, ApplicationException, ValidityException {
        
        Query qry = Query.create (false, "PersonalSettings");
        qry.setDatastore ("UserPref");
        // The filter compares the User field with a link into the Rights datastore's User type,
        // keyed by the id from app.getUserId().
        qry.add (Query.exp ("User", Comparator.Type.Equal, new Value (new DocumentLink ("Rights", "User", new Value (app.getUserId())))));
        CollectionDocument cdoc = app.perform (qry);
        if (cdoc.getDocumentCount() == 0) {
            if (createIfNone) {
                return createNew (app);
            } else {
                return null;
            }
        } else {
            // Duplicates are only logged, not removed; the first document in the result is
            // returned, so which one wins depends on the query's ordering.
            if (cdoc.getDocumentCount() > 1) {
                app.log("More than one personal settings document found for user " + app.getUser() + ". Please clean up.;");
            }
            return cdoc.getDocument (0);
        }

    }
    
    private static Document createNew (Application app) throws DatastoreException, ApplicationException, ValidityException {
        Document px = app.create ("UserPref", "PersonalSettings");
        // A false result from save(false) becomes a ValidityException carrying the document, so
        // load never returns an unsaved new document.
        if (!px.save (false)) {
            throw new ValidityException(px);
        }
        return px;
    }

    
}
