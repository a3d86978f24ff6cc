/*
 * Offers JUnit assertions for membership and for document state, failing with a message that
 * carries the document's validity log when one exists.
 */
package com.cyteto.v20.util.junit;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.locale.NullTranslator;

import java.util.HashSet;
import java.util.Set;

import org.junit.Assert;

public class BsmAssertions {

    public static void assertContains( Object wanted, Object... entries ) {
        // Copying into a HashSet makes membership depend on equals and hashCode; with no entries
        // the assertion always fails.
        Set<Object> set = new HashSet<Object>();
        J.addAll( set, J.iterable( entries ) );
        Assert.assertTrue( set.contains( wanted ) );
    }

    public static void assertPersistent( Document document ) {
        if ( !document.getChangeState().isPersistent() ) {
            DocumentValidity validity = document.getValidity();
            // The log is rendered with a NullTranslator, and the line break and log are appended
            // only when validity is non-null.
            Assert.fail( "Document not persistent." + ( validity == null ? "" : "\n" + validity.createLog( new NullTranslator() ) ) );
        }
    }

    public static void assertSaved( Document document ) {
        if ( document.getChangeState().needSave() ) {
            DocumentValidity validity = document.getValidity();
            Assert.fail( "Document not saved." + ( validity == null ? "" : "\n" + validity.createLog( new NullTranslator() ) ) );
        }
    }

    /**
     * Unlike the document overload of the same name, this one checks that the link can be loaded
     * and returns the loaded document.
     */
    public static Document assertPersistent( Application application, DocumentLink link ) {
        try {
            return application.load( link );
        } catch ( DataNotFoundException ex ) {
            Assert.fail( "Link cannot be loaded: " + link );
            // Assert.fail throws an AssertionError, so this return is never reached.
            return null; // to keep compiler happy
        }
    }

}
