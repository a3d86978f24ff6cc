/*
 * Caches every report document of all clients, keyed by client id, document type and name, and
 * lists report names for one client. The cache is loaded on the first lookup and dropped by reload
 * or markDirty. getNames filters the cached entries by client, and optionally by type, and keeps
 * only the reports the access manager rates at READ or higher.
 */
package com.cyteto.v20.report;

import com.cyteto.v20.access.Access;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.OrderedReloadable;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.multiclient.impl.AllClients;
import com.cyteto.v20.report.container.ReportContainer;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.collections.StrictHashMap;
import com.cyteto.v20.util.collections.StrictMap;
import com.cyteto.v20.util.match.CompoundMatcher;
import com.cyteto.v20.util.match.EqualityMatcher;
import com.cyteto.v20.util.match.Matcher;
import com.cyteto.v20.util.match.Matchers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SingletonReportContainer implements ReportContainer, ServerComponent, OrderedReloadable {

  /**
   * Null until the first lookup and after each reload; a map is stored here only once it is fully
   * filled.
   */
  private volatile StrictMap<CacheKey, Document> cache;
  /**
   * Increased by every reload; check compares it before and after loading to decide whether to
   * store the map.
   */
  private volatile int generation;
  private Application server;
  private AccessManager accessManager;

  
  public SingletonReportContainer( Application server, AccessManager accessManager ) {
    this.server = server;
    this.accessManager = accessManager;
  }


  public synchronized Collection<String> getNames( Application application ) {

    // Matchers.ALL stands where the document type goes in the two-argument overload, so reports of
    // every type for this client are listed.
    Matcher<CacheKey> matcher = new CompoundMatcher<>(
        new EqualityMatcher( application.getClientId() ),
        Matchers.ALL );

    return getNames( matcher, application );

  }


  public synchronized Collection<String> getNames( Application application, String documentType ) {

    Matcher<CacheKey> matcher = new CompoundMatcher<>(
        new EqualityMatcher( application.getClientId() ),
        new EqualityMatcher( documentType ) );

    return getNames( matcher, application );

  }


  private Collection<String> getNames( Matcher<CacheKey> matcher, Application application ) {

    List<String> names = new ArrayList<>();

    // The raw Iterator cast lets the matches be read as cache entries, whose values are the report
    // Documents that check put there.
    Iterator<Map.Entry<CacheKey, ?>> matches =
        (Iterator<Map.Entry<CacheKey, ?>>)(Iterator)matcher.findMatching( check().nonstrict() );

    while ( matches.hasNext() ) {
      Map.Entry<CacheKey, ?> entry = matches.next();
      Document document = (Document)entry.getValue();
      // access level 2 or higher is required to list a report
      if ( accessManager.getAccess( application, document ) >= Access.READ ) {
        // The key's third part is the report name.
        names.add( entry.getKey().getName() );
      }
    }

    return names;

  }

  /**
   * Loads the cache lazily on first use after construction or after reload cleared it. The map is
   * filled locally and returned, so a reload meanwhile (which takes no lock, as it runs under the
   * server container's lock) cannot null it under the caller; a map loaded while a reload ran is
   * not kept.
   */
  private StrictMap<CacheKey, Document> check() {

    // Reading the generation before the cache means any reload that starts after this point keeps
    // the newly loaded map from being stored.
    int gen = generation;
    StrictMap<CacheKey, Document> cache = this.cache;
    if ( cache == null ) {

      cache = new StrictHashMap<>();

      // The query covers all clients so that one cache serves every client, with per-client
      // filtering left to getNames.
      Query query = Query.create( false, "Report" );
      query.setClientAccess( AllClients.ALL_CLIENTS );

      CollectionDocument reports =
          server.perform( query, "Reports" );

      Iterator<Document> i = reports.iterator();
      while ( i.hasNext() ) {

        Document document = i.next();

        String clientId = document.getClientId();
        String documentType = document.stringValue( "DocumentType" );
        String name = document.stringValue( "Name" );

        cache.put( new CacheKey( clientId, documentType, name ), document );

      }
      if ( gen == generation )
        this.cache = cache;

    }
    return cache;

  }


  @Override
  public synchronized void markDirty() {
    // Holding this object's lock makes the reset wait for any getNames call in progress.
    reload();
  }


  @Override
  public void reload() {
    generation++;
    cache = null;
  }

  @Override
  public int getOrder() {
    return REPORT_CONTAINER;
  }


  /**
   * Three-part key in the order client id, report type and name.
   */
  private class CacheKey extends SimpleCompoundKey {

    private static final long serialVersionUID = -8664466079523055882L;


    public CacheKey( String clientId, String reportType, String reportName ) {
      super( clientId, reportType, reportName );
    }

    public String getName() {
      return (String)get( 2 );
    }

  }

}
