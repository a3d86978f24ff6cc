package com.cyteto.v20.chart;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *  Filters a Inputdata collection for data displaying.
 *  Needs application reference to access the datastore.
 */
public class Filter {

  /**
   *  Alle Filterelemente werden nach diesem Schema abgespeichert:
   * <strong>Map[ Typ der displayenden Elemente, Liste von zu diesem Element gehörenden Filterelementen ]</strong>
   */
  protected Map<String,List<FilterElement>> filter;
  
  /**
   *  Application-Referenz
   */
  protected Application application;

  /**
   *  Konstruktur, es wird <code>application</code> benötigt um
   *  auf den Datastore zugreifen zu können.
   */
  public Filter( Application application ) {
    filter= new HashMap<String,List<FilterElement>>();
    this.application= application;
  }



  /**
   *   Kernmethode der Filter-Klasse, filtert die Inputdaten für das Displayen.
   *   Es werden nur sichtbare und nach dem Filter erlaubte Daten im CollectionDocument
   *   zurückgegeben.
   */
  public Map<String,CollectionDocument> filter( Document userData, boolean useAccessControl ) {
    // Die Unterobjekte anhand der Document-Referenzen in userData abholen.
    Map<String,CollectionDocument> unfiltered=getSourceFromParameters( userData,useAccessControl );
    // Display-Elemente anhand des Filters prüfen.
    Iterator<String> keys=filter.keySet().iterator();
    Map<String,CollectionDocument> filtered=new HashMap<String,CollectionDocument>();

    Map<String,String> fields= new HashMap<String,String>();
    while( keys.hasNext() ) {
      String type=keys.next();
      // A null result removes the type, so a type whose filter elements are all empty and that had
      // no input documents is left out.
      CollectionDocument value=getFiltered( unfiltered,userData,type,useAccessControl );
      if( value!=null )
        filtered.put( type,value );
      else
        filtered.remove( type );
      // bearbeitete Daten markieren:
      fields.put( type,"1" );
    }

    // Nicht bearbeitete Daten einfach übernehmen:
    keys=unfiltered.keySet().iterator();
    while( keys.hasNext() ) {
      String type=keys.next();
      if( fields.get( type )==null )
        filtered.put( type,unfiltered.get( type ) );
    }

    return filtered;
  }


  /**
   *  Liefert Typsortierte Sichtbare Collection-Documents aus dem
   *  Inputdata-Param zurück.
   */
  protected Map<String,CollectionDocument> getSourceFromParameters( Document userData,boolean useAccessControl ) {
    // Alle Dokumentlinks entgegennehmen und nach Dokumenttyp einsortieren.
    CollectionDocument all=new CollectionDocumentImpl( application,
            "",userData.collectionValue( "Inputdata" ),false ); //selektierte Objekte
    Map<String,CollectionDocument> documents=new HashMap<String,CollectionDocument>();
    if( all!=null ) {
      // Documents from the "Inputdata" collection are grouped by document type.
      for( int i=0;i<all.getDocumentCount();i++ ) {
        DocumentLink link=all.getDocumentLink( i );
        if( link!=null ) {
          // The access control flag is set on each link before loading, so the load honours it.
          link.setAccessControl( useAccessControl );
          Document temp=null;
          try {
            temp=application.getDocument( link );
          } catch( DatastoreException e ) {
            // Datastore failures are reported and the document is skipped; documents denied by
            // access control are skipped silently.
            application.handleException( e );
            continue;
          } catch( AccessException e ) {
            continue;
          }

          CollectionDocument typeCollection=documents.get( temp.getType() );
          if( typeCollection==null ) {
            typeCollection=new CollectionDocumentImpl( application,"",false );
            documents.put( temp.getType(),typeCollection );
          }
          typeCollection.addDocument( temp,ValueList.DISCARD_DUPLICATE );
        }
      }
    }
    return documents;
  }

  /**
   *  Registriert ein Filterelement für einen Dokumenttyp.
   */
  protected void addFilter( String documentType,FilterElement filter ) {
    // Several filter elements can be registered per type; a document must pass all of them.
    List<FilterElement> v=this.filter.get( documentType );
    if( v==null ) {
      v=new ArrayList<FilterElement>();
      this.filter.put( documentType,v );
    }

    v.add( filter );
  }

  /**
   *  Vordefinierte Standard-Filter-Funktion
   *  <br>- Erstellt einen neuen Filter dynamisch anhand der übergebenen Daten, und sammelt die
   *    zugelassenen Objekte der Objektgruppe
   */
  protected CollectionDocument getFiltered( Map<String, CollectionDocument> unfiltered, Document userData,String type,boolean useAccessControl ) {
    // Returns null when the type was not in the input, in which case the datastore is queried
    // below.
    CollectionDocument raw=unfiltered.get(type);

    // Kein Filter-Schema für eine Kollektion ist Optional -> anzeigen.
    if( filter.get( type )==null )
      return raw;

    // Filter anhand der Filterbase für das bearbeitete Document erstellen.
    List<FilterElement> filter= getFilter( userData,this.filter.get(type),unfiltered,type );

    // If no documents of this type were selected, the filter becomes a datastore query; otherwise
    // the selected documents are checked in memory.
    if (raw==null) {
      // Wenn die Elemente nicht schon bekannt sind, so hole diese aus dem Datastore
      return query( type,filter,useAccessControl );
    } else {
      // Wenn die Elemente vorhanden sind, so müssen diese durchgearbeitet werden, und es müssen unangemessene
      // Inhalte herausgefiltert werden:

      CollectionDocument filtered=new CollectionDocumentImpl( application, "filtered",false );
      for (int i=0;i<raw.getDocumentCount();i++) {
        Document doc=raw.getDocument(i);
        if (isAllowed(doc,filter))
          filtered.addDocument(doc, ValueList.DISCARD_DUPLICATE);
      }
      return filtered;
    }
  }

  /**
   *  Erstelle neuen Filter anhand der Filterbase.
   */
  protected List<FilterElement> getFilter( Document userData, List<FilterElement> filterBase, Map<String,CollectionDocument> unfiltered, String documentType ) {
    // Without a template for the type the built filter is empty, so isAllowed accepts every
    // document and query returns null.
    DocumentTemplate template= application.getTemplate(documentType);
    if (template==null)
      return new ArrayList<FilterElement>();

    List<FilterElement> newFilter= new ArrayList<FilterElement>();
    for ( FilterElement element: filterBase )
      newFilter.add(element.createFilter(userData,unfiltered,template));
    return newFilter;
  }

  /**
   *  Führt die Filterüberprüfung durch.
   */
  protected boolean isAllowed( Document raw,List<FilterElement> filter ) {
    // An empty filter list allows every document.
    for (FilterElement f: filter)
      if (!f.compare(raw))
        return false;
    return true;
  }

  /**
   *  Erstellt aus den Query-Ausdrücken der Filter-Elemente eine Abfrage und führt sie aus.
   *  Liefert null, wenn alle Filter-Elemente leer sind.
   */
  protected CollectionDocument query( String type, List<FilterElement> filter, boolean useAccessControl ) {
    // Only when every element is empty is no query run; null then drops the type from the result.
    boolean noFilter=true;
    for (FilterElement element: filter)
      if (!element.isEmptyFilter()) {
        noFilter=false;
      }
    if (noFilter)
      return null;
    // Erste Fälle aussortiert, jetzt wird das echte Query erstellt:

    Query q=new Query();
    q.setDocumentType( type );
    // The SQL_LoadAll property is set on every query built here.
    q.setSpecialProperty("SQL_LoadAll", new Value(true));
    q.setAccessControl( useAccessControl );
    for (FilterElement element: filter) {
      QueryExpression expr=element.getQueryExpression();
      // Elements without a query expression add no condition to the query.
      if (expr!=null)
        q.addQueryExpression(expr);
    }
    return application.performQuery(q);
  }
}
