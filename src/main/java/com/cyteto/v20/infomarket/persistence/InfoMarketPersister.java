package com.cyteto.v20.infomarket.persistence;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.Reloadable;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreContainer;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.datastore.SearchMode;
import com.cyteto.v20.datastore.UpdateHints;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.flyer.Flyer;
import com.cyteto.v20.flyer.Folder;
import com.cyteto.v20.infomarket.DetailedStatistics;
import com.cyteto.v20.infomarket.InfoNode;
import com.cyteto.v20.infomarket.KeyWord;
import com.cyteto.v20.infomarket.SearchTarget;
import com.cyteto.v20.infomarket.SoftLink;
import com.cyteto.v20.infomarket.TopListMode;
import com.cyteto.v20.infomarket.Visitable;
import com.cyteto.v20.infomarket.access.InfoMarketAcl;
import com.cyteto.v20.infomarket.base.MemoryModel;
import com.cyteto.v20.infomarket.base.MutableStatistics;
import com.cyteto.v20.infomarket.base.OrderByStrength;
import com.cyteto.v20.multiclient.impl.SimpleClientAccess;
import com.cyteto.v20.util.DateTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Class that stores and retrieves information (keywords, links etc.)
 */
public class InfoMarketPersister implements ApplicationComponent,Reloadable {

	private Datastore lazyDatastore;
	private Flyer lazyFlyer;
	private Map<String,DetailedStatisticsImpl> detailedStatisticsCache = Collections.synchronizedMap( new HashMap() );
	private boolean flyerLoaded;

	private Application application;



  /**
   * Constructor.
   * @param application Application (containing the InfoMarket component)
   */
  public InfoMarketPersister( Application application ) {
    // A Server is swapped for a ComponentApplication bound to the same client id, so every load,
    // query and save in this class runs in that client's context and not the server's.
    if( application instanceof Server ) {
      this.application = new ComponentApplication( application.getClientId() );
    }
    else {
      this.application = application;
    }
  }
  
  

	/**
	 * Return the used application. The application is used to store
	 * the data in a datastore
	 * @return Application that is used for storage
	 */
	private Application getApplication() {
		return application;
	}

	
  public synchronized Document createDocument(String docType) {
    return getApplication().createDocument( getDatastore(), docType );
  }


  
  private Datastore getDatastore() {
		// Resolved once per instance on first use. The structure check runs only then, and the
		// second flag is true only when Server.isTableCheck() is set.
		if( lazyDatastore == null ) {
		  DatastoreContainer datastores = getApplication().getDatastores();
			lazyDatastore = datastores.get( "InfoMarket" );
	    if( Server.isTableCheck() ) {
	      lazyDatastore.checkStructure( false, true );
	    }
	    else {
	      lazyDatastore.checkStructure( false, false );
	    }
		}		
		return lazyDatastore;
	}
	
	
  
  /**
   * Load the KeyWord to the given String. KeyWord is unique.    
   * @param keyWord Note that the keyword must already exist
   * @return KeyWord or null, if KeyWord was not found
   */
  public synchronized KeyWord load( String keyWord ) {
    KeyWord result = null;
    Document document = loadKeyWordDocument( keyWord );
    if( document == null ) {
      return result;
    }
    else {
      result = new DocumentBasedKeyWord( document, this, false );
      return result;
    }
  }


  
  /**
   * Loads the Keyword for the given id.
   * @param id Keyword id
   * @return KeyWord or null, if not found
   */
  public synchronized KeyWord loadById( String id ) {
    DocumentLink link = createKeyWordLink( id );
    Document document = null;
    try {
      // A missing keyword returns null instead of throwing.
      document = getApplication().load( link );
      if( document == null ) {
        return null;
      }
      else {
        return new DocumentBasedKeyWord( document, this, false );
      }
    }
    catch( DataNotFoundException ex ) {
    }
    return null;
  }  

  
  /**
   * Load Document for the KeyWord
   * @param keyword Keyword to be loaded
   * @return Document or null, if not found
   */
  private Document loadKeyWordDocument( String keyword ) {
    // Keywords are unique, so the first match is taken. No match returns null.
    Query query = Query.create( false, "Keyword" );
    query.add( Query.exp( "Keyword", "=", new Value( keyword ) ) );
    CollectionDocument documents = getApplication().perform( query, "InfoMarket" );
    if( documents.getDocumentCount() > 0 ) {
      return documents.get( 0 );
    }
    return null;
  }
  

  
	/**
	 * Updates a KeyWord in the datastore.
	 * @param keyWord KeyWord
	 * @return false if the save failed (the failure is logged)
	 */
	public synchronized boolean update( KeyWord keyWord ) {
	  Application application = getApplication();
		if( !(keyWord instanceof DocumentBasedKeyWord) ) {
			keyWord = new DocumentBasedKeyWord( application, keyWord );
		}
		try {
			Document document = ((DocumentBasedKeyWord)keyWord).getDocument();
			// Saved with state 2, while insert(KeyWord) uses state 0. These two values are what
			// tell an update apart from an insert.
			document.setState( Document.CHANGED );
			document.save( true );
    } catch (DataNotFoundException ex) {
      application.log(ex);
      return false;
    } catch (DatastoreException ex) {
      application.log(ex);
      return false;
    } catch (ApplicationException ex) {
      application.log(ex);
      return false;
    }
		return true;
	}


	
	private void insert( KeyWord keyWord ) {
	  Application application = getApplication();
		if( !(keyWord instanceof DocumentBasedKeyWord) ) {
			keyWord = new DocumentBasedKeyWord(  application, keyWord );
		}
		try {
			Document document = ((DocumentBasedKeyWord)keyWord).getDocument();
			// State 0 before saving marks this document as new. update(KeyWord) uses 2.
			document.setState( Document.NEW );
			document.save( true );
    } catch (DataNotFoundException ex) {
      application.log(ex);
      throw new IllegalStateException( ex );
    } catch (DatastoreException ex) {
      application.log(ex);
      throw new IllegalStateException( ex );
    } catch (ApplicationException ex) {
      application.log(ex);
      throw new IllegalStateException( ex );
    }
	}

	
	
	/**
	 * Inserts an InfoNode into the datastore. If the 
	 * keyword does not exist in the data store, the
	 * keyword is inserted too.
	 * Other side effects are:
	 * - Creation and last-modified time are set
	 * - The InfoNode is added to the keyword (-> keyword is automatically updated)
	 * @param newNode InfoNode
	 * @return The inserted InfoNode
	 * @throws DuplicateKeyException
	 */
	public synchronized InfoNode insert( InfoNode newNode )	throws DuplicateKeyException	 
	{
	  Application application = getApplication();

	  // Must be a document based info node
		if( !(newNode instanceof DocumentBasedInfoNode ) ) {
			newNode = new DocumentBasedInfoNode( application, newNode, this );
		}	
	  
	  // Insert KeyWord, if it does not yet exist
		KeyWord keyWord = newNode.getKeyWord();
		// The keyword is looked up by name, not by object identity. A new keyword takes the node's
		// access rights before it is inserted.
		KeyWord existing = load( keyWord.getKeyWord() );
		if( existing == null ) {
		  keyWord.setAccessRights( newNode.getAccessRights() );
			insert( keyWord );
		}
		
		// Last modified time and creation time must be set
		newNode.setCreatedTime( application.now().getTime() );
		newNode.setLastModifiedTime( application.now().getTime() );
		
		// Insert
		Document document = ((DocumentBasedInfoNode)newNode).getDocument();
		try {
			getDatastore().insert( document );
    } catch (DuplicateKeyException ex) {
      throw ex;
    } catch (DatastoreException ex) {
      application.log(ex);
      throw new IllegalStateException( ex );
    }

		// Add it to the KeyWord
		keyWord.add( newNode );
		// The keyword is loaded again after the node insert, so the stored keyword document gets
		// the node and is saved. keyWord.add only keeps the caller's object in step.
		existing = load( keyWord.getKeyWord() );
		if( existing != null ) {
		  existing.add( newNode );
      update( existing );
		}
		
		return newNode;		
	}
	


	/**
	 * Updates an InfoNode in the datastore. Side effects:
	 * - Last modified time is set, if requested
	 * - The keyword is updated too
	 * @param node InfoNode
	 * @param updateTime Set the last modified time?
	 */
	public synchronized void update( InfoNode node, boolean updateTime ) {
	  
	  // Must be a document based info node
		if( !(node instanceof DocumentBasedInfoNode ) ) {
			node = new DocumentBasedInfoNode( getApplication(), node, this );
		}
		
		// Update last modified time
		if( updateTime ) {
			// The last-modified time comes from new Date(), not from application.now() as in
			// insert(InfoNode).
			node.setLastModifiedTime( new Date() );
		}
	
		// Update, or insert if it does not exist yet
		Document document = ((DocumentBasedInfoNode)node).getDocument();
		try {
      // Update-or-insert. A missing document is inserted, and a duplicate key or other store
      // failure on either path is swallowed. The keyword update below runs in every case.
      getDatastore().update( document, UpdateHints.CHANGED_ONLY );
		} catch (DataNotFoundException e) {
			try {
        getDatastore().insert( document );
      } catch (DuplicateKeyException e1) {
        // Ignored
      } catch (DatastoreException e1) {
        // Ignored
      }			
		} catch (DatastoreException e) {
		  // Ignored
    }     

		// Keyword also must be updated, because last-modified
		// time has changed
		update( node.getKeyWord() );
		
	}
	

	
	
	/**
	 * Deletes an InfoNode. Side effect is that the associated KeyWord
	 * is also deleted, if the InfoNode was the only node of the KeyWord.
	 * @param node InfoNode to be deleted
	 * @return True if the KeyWord was deleted, false otherwise
	 * @throws DataNotFoundException
	 */
	public synchronized boolean delete( InfoNode node ) 
					throws DataNotFoundException, ApplicationException, AccessException 
	{		
	  // Must be a document based info node
		if( !(node instanceof DocumentBasedInfoNode ) ) {
			node = new DocumentBasedInfoNode( getApplication(), node, this );
		}

		// Delete node
		Document document = ((DocumentBasedInfoNode)node).getDocument();
    KeyWord kewWord = node.getKeyWord();
		boolean keywordDeleted = false;
		try {
		  // How many nodes does the keyword have?
      Set nodes = kewWord.getInfoNodes( false );
      
      // Delete info node
      document.delete( true, false, ArchiveManagerContainer.DEFAULT );
      nodes.remove( node );
      if( nodes.size() == 0 ) {
        deleteKeyword( kewWord );
        keywordDeleted = true;
      }
      else {
        update( kewWord );
      }

      // Try to delete the flyer folder of the node
      Flyer flyer = getFlyer();
      if( flyer != null ) {
        try {
          Folder folder = getFlyer().getFolder( document );
          folder.delete();
        }
        catch( Exception ex ) {
        }
      }

		} catch (DatastoreException ex) {
			getApplication().log( ex );
		}
			
		
		return keywordDeleted;
		
  }



  private Flyer getFlyer() {
    // The flag tells "looked up, no Flyer component (null)" apart from "not looked up yet", so a
    // missing Flyer is asked for only once.
    if( !flyerLoaded ) {
      flyerLoaded = true;
      this.lazyFlyer = getApplication().getComponentOfType( Flyer.class );
    }
    return lazyFlyer;
  }



  private void deleteKeyword( KeyWord keyword ) {
    try {
      // Delete the keyword
      Document document = loadKeyWordDocument(keyword.getKeyWord());
      // The keyword document is deleted first and its softlinks second. A DataNotFoundException at
      // any point ends the method silently.
      if( document != null ) {
        document.delete( true, true, ArchiveManagerContainer.DEFAULT );
      }
      
      deleteSoftlinks( keyword );
    }
    catch( DataNotFoundException ignored ) {
      // Keyword seems to have already been deleted
    }
    catch (DatastoreException ex) {
      // Ignored
    } catch (AccessException ex) {
      // Ignored
    } catch (ApplicationException ex) {
      // Ignored
    }    
  }



  /**
   * Deletes all softlinks associates with the given keyword.
   * @param keyword Keyword to be deleted
   */
  private void deleteSoftlinks( KeyWord keyword ) throws DataNotFoundException, DatastoreException {
    // Build a query for all softlinks the keyword is involved (source or target)
    Query q = new Query();
    q.setDocumentType( "SoftLink" );
    Value link = new Value( new DocumentLink( "InfoMarket", "Keyword", new Value( keyword.getId() ) ) );
    QueryExpression s = new QueryExpression( "Source", Value.EQUAL, link );
    QueryExpression t = new QueryExpression( "Target", Value.EQUAL, link );
    // The false flag makes this an OR (find passes true for ALL), so a softlink is deleted when
    // the keyword is its Source or its Target.
    QueryExpression ex = new QueryExpression( false, s, t  );
    q.add( ex );
    
    // Delete all softlinks that match the query
    CollectionDocument coll = getDatastore().query( q );
    Iterator i = coll.iterator();
    while( i.hasNext() ) {
      // Each link is deleted one at a time. A store failure stops the loop and propagates to
      // deleteKeyword, which ignores it, so later links are left in place.
      getDatastore().delete( (Document)i.next(), null );
    }
    
    
  }



  /**
   * Load the soft link for the given keywords
   * @param source Source keyword
   * @param target Target keyword
   * @param useAccessControl Use access control? May be false for admin
   * @return SoftLink
   * @throws DataNotFoundException SoftLink does not exist
   * @throws AccessException Access denied
   */
  public synchronized SoftLink load( Visitable source, Visitable target, boolean useAccessControl ) 
      throws DataNotFoundException, AccessException 
  {
    // A softlink's key is the ordered pair (source link, target link), so load(a, b) and load(b,
    // a) address different documents.
    DocumentLink sourceLink = new DocumentLink( "InfoMarket", "Keyword", new Value( source.getId() ) );
    DocumentLink targetLink = new DocumentLink( "InfoMarket", "Keyword", new Value( target.getId() ) );
    Value[] key = new Value[] { new Value( sourceLink ), new Value( targetLink ) };
    DocumentLink link = new DocumentLink( "InfoMarket", "SoftLink", key );
    // The raw load skips access control. The useAccessControl choice is applied afterwards by
    // DocumentEnabledSoftLink.
    link.setAccessControl( false );
    Document document = getApplication().getDocument(link);
    return new DocumentEnabledSoftLink( document, this, useAccessControl );
  }

  
  
  public synchronized void insert( SoftLink link ) {
    // A duplicate key is ignored, so inserting an existing link leaves the stored one unchanged.
    // Use update(SoftLink) to overwrite.
    Document doc = new DocumentEnabledSoftLink( link, this ).toDocument( false );
    try {
      getDatastore().insert( doc );
    } catch (DuplicateKeyException e) {
      // Ignored
    } catch (DatastoreException e) {
      getApplication().log( e );
    }
  }
  
  
  
  public synchronized void update( SoftLink link ) {
    Document doc = new DocumentEnabledSoftLink( link, this ).toDocument( false );
    try {
      getDatastore().update( doc, UpdateHints.CHANGED_ONLY );
    } catch (DataNotFoundException e) {
      try {
        getDatastore().insert( doc );
      } catch (DuplicateKeyException e1) {
        // Ignored
      } catch (DatastoreException e1) {
        getApplication().log( e1 );
      }
    } catch (DatastoreException e) {
      getApplication().log( e );
    }
  }



  public synchronized SortedSet<KeyWord> find( String expression, SearchTarget searchTarget, 
                                          SearchMode searchMode ) {
    SortedSet<KeyWord> result = new TreeSet();
    
    
    // Query for the keyword
    {
      Query qKeyword = new Query();
      qKeyword.setDocumentType( "Keyword" );
      // With a null expression no condition is added, so every keyword is returned.
      if( J.notNull( expression ) ) {
        // Only EXACT_KEYWORD keeps the case of the expression. Every other target lowercases it,
        // and contains() lowercases the node content too.
        if( searchTarget == SearchTarget.EXACT_KEYWORD ) {
          qKeyword.add( Query.exp( "Keyword", "=", new Value( expression ) ) );
        }
        else {
          expression = expression.toLowerCase();
          if( searchMode == SearchMode.ALL || searchMode == SearchMode.ANY ) {
            // Create an AND or OR expression
            String[] parts = expression.split(" ");
            List<QueryExpression> exps = new ArrayList();
            for( int i=0; i<parts.length; i++ ) {
              String part = parts[i].trim();
              if( part.length() > 0 ) {
                exps.add( Query.exp( "Keyword", "like", new Value( part ) ) );
              }
            }
            // The first argument selects AND for ALL and OR for ANY.
            QueryExpression compoundExpression = 
              new QueryExpression( searchMode == SearchMode.ALL, 
                                   exps.toArray( new QueryExpression[0] ) );
            qKeyword.add( compoundExpression );
          }
          else {
            // Search whole string
            qKeyword.setFreetext( expression );
          }
        }
      }

      // Query the keywords
      CollectionDocument keywords = getDatastore().query( qKeyword );
      
      // Create the SortedSet of keywords
      Iterator i = keywords.iterator();
      while( i.hasNext() ) {
        Document keyword = (Document)i.next();
        result.add( new DocumentBasedKeyWord( keyword, this, false ) );
      }
    }
    
    

    // FULLTEXT also scans every InfoNode and adds the keyword of each node whose content matches.
    // The TreeSet collapses keywords that are found by both searches.
    if( searchTarget == SearchTarget.FULLTEXT && J.notNull( expression ) ) {
      Query query = new Query();
      query.setDocumentType( "InfoNode" );
      CollectionDocument nodes = getDatastore().query( query );
      Iterator i = nodes.iterator();
      while( i.hasNext() ) {
        InfoNode node = new DocumentBasedInfoNode( (Document)i.next(), this, false );
        if( contains( node.getContent(), expression, searchMode ) ) {
          result.add( node.getKeyWord() );
        }
      }
      
    }
    
    return result;
  }




  /**
   * STRING mode is a plain substring test. ALL needs every non-empty part to occur, and ANY stops
   * at the first part that occurs. When there are no non-empty parts, ALL gives true and ANY gives
   * false. Example: "foo bar" with ALL against "foobar" gives true.
   */
  private boolean contains( String search, String ex, SearchMode mode ) {
    search = search.toLowerCase();
    if( mode == SearchMode.STRING ) {
      return search.indexOf( ex ) > -1;
    }
    else {
      String[] parts = ex.split( " " );
      boolean foundOR = false, foundAND = true;
      for( int i=0; i<parts.length; i++ ) {
        String sub = parts[i].trim();
        if( sub.length() > 0 ) {
          if( mode == SearchMode.ALL ) {
            foundAND &= search.indexOf( sub ) > -1;
          }
          if( mode == SearchMode.ANY ) {
            foundOR |= search.indexOf( sub ) > -1;
            if( foundOR ) {
              break;
            }
          }
        }
      }
      return mode == SearchMode.ALL ? foundAND : foundOR;
    }
  }



  /**
   * Retrieves the soft links of a KeyWord (as source or as target). 
   * Note that a client may not see all soft links in the list.
   * This happens if the linked source keywords are access-protected.
   * @param source Source keyword; may be null 
   * @param target Target keyword; may be null
   * @param maxCount Maximum count of entries in the collection
   * @param useAccessControl Respect access rights?
   * @param memoryModel Memory model to determine the dynamically
   *   computed strength at the current point in time. Once 10 softlinks
   *   have been collected, softlinks whose strength is not above 0 
   *   are rejected.
   * @return Set with the softlinks, ordered by strength; never null
   */
  public synchronized SortedSet<SoftLink> loadLinks( Visitable source, Visitable target, int maxCount,
      boolean useAccessControl, MemoryModel memoryModel ) {
    
    long now = System.currentTimeMillis();
    // Ordered by OrderByStrength.comparator, so links that compare equal under it collapse into
    // one entry.
    SortedSet<SoftLink> result = new TreeSet( OrderByStrength.comparator );
    Query query = new Query();
    query.setDocumentType( "SoftLink" );
    
    // Either the source or the target must match
    List<QueryExpression> expressions = new ArrayList();
    if( source != null ) {
      expressions.add( Query.exp( "Source", "=", new Value( new DocumentLink( "InfoMarket", "Keyword", new Value( source.getId() ) ) ) ) );
    }
    if( target != null ) {  
      expressions.add( Query.exp( "Target", "=", new Value( new DocumentLink( "InfoMarket", "Keyword", new Value( target.getId() ) ) ) ) );
    }
    query.add( Query.or( expressions ) );
    
    // Limit the result size
    query.setSpecialProperty( "MaxResultSize", new Value( maxCount ) );
    
    CollectionDocument docs = getDatastore().query( query );
    for( Document document : docs ) {
      try {
        SoftLink softLink = new DocumentEnabledSoftLink( document, this, useAccessControl );
        
        // Apply strength-based weakening
        float strength = 0;
        if( memoryModel != null ) {
          strength = memoryModel.getRealStrength( softLink, now );
        }
        // The first 10 links are kept whatever their strength. After that, only links with
        // strength above 0 are kept. With a null memoryModel the strength stays 0, so at most 10
        // links are returned, even with maxCount 50.
        if( strength > 0f || result.size() < 10 ) {
          result.add( softLink );
        }
      }
      catch( DataNotFoundException ex ) {
        // Simply don't report this softlink
      } catch (AccessException ex) {
        // Simply don't report this softlink
      }
    }
    
    return result;
  }



  /**
   * Load the top keywords for the given mode. The result list
   * contains maximal maxCount entries. If the parameter categories is 
   * not null and not empty, only keywords are found that have a 
   * category that is part of the category list.
   * @param mode Sort by this criterion
   * @param maxCount Maximum number of keywords to be found (>= 0)
   * @param categories May be null or empty. If not null and not empty,
   * only keywords of the categories are found.
   *  
   * @return List of unique keywords in the order of the sort criterion
   */
  public synchronized List<KeyWord> findTopList( TopListMode mode, int maxCount, List categories ) {
    // We cannot directly return the keywords, because we must return
    // a unique set of (significant) keywords; a query might return a keyword
    // more than once
    List<KeyWord> result = new ArrayList();
    Query query = new Query();
    query.setDocumentType( "InfoNode" );
    // The "->" expression joins the node's Keyword link, which is what makes the Keyword.* sort
    // fields usable.
    query.add( Query.exp( "Keyword", "->", "Keyword" ) );
    
    if( categories != null && categories.size() > 0 ) {
      QueryExpression[] expressions = new QueryExpression[categories.size()]; 
      for( int i=0; i<categories.size(); i++ ) {
        String category = (String)categories.get( i );
        expressions[i] = Query.exp( "Category", "=", new Value( category ) );
      }
      query.add( Query.or( expressions ) );
    }
       
    // Sort by most recently modified, most visited etc.
    if( mode == TopListMode.LAST_MODIFIED ) {
      query.sort( "Keyword.LastModified", false );
    }
    else if( mode == TopListMode.MOST_VISITED ) {
      query.sort( "Keyword.VisitCount", false );
    }
    else if( mode == TopListMode.LAST_CREATED ) {
      query.sort( "Keyword.TimeCreated", false );
    }
    else if( mode == TopListMode.MOST_STARS ) {
      query.sort( "Keyword.Stars", false );      
    }
    
    // Evtl. deactivate access control for admin
    if( application.getAcl().enabledOrNull( InfoMarketAcl.INFO_NODE_ADMIN, true ) ) {
      query.setAccessControl( false );
    }

    // Iterate over all infonodes sorted by the criterion
    // Always, just the first info node of a keyword is used
    Set<String> duplicates = new HashSet();
    CollectionDocument docments = getDatastore().query( query );
    Iterator i = docments.iterator();
    while( i.hasNext() && result.size() < maxCount ) {

      Document document = (Document)i.next();
      DocumentLink link = document.documentLinkValue( "Keyword" );
      if( link != null ) {
        // Use name of the keyword
        try {
          String keyWordName = Links.getFirstKey( application, link );
          if( !duplicates.contains( keyWordName ) ) {
            try {
              // Load actual document, respecting access rights
              Document keyWordDocument = getApplication().getDocument( link );
              result.add( new DocumentBasedKeyWord(keyWordDocument, this, false) );
              duplicates.add( keyWordName );
            } catch (DataNotFoundException ex) {
              // Should never occur (we read in the query the link, so it should exist)
            } catch (AccessException ex) {
              // We just do not display this keyword
            }
          }          
        } catch (DataNotFoundException ex) {
          application.log( ex );
        }
      }
      
    }
    
    // Done
    return result;
    
  }



  /**
   * All counts are scoped to clientId and ignore access control, so they include documents the
   * caller may not see.
   */
  public synchronized void refresh( String clientId, MutableStatistics statistics ) {
    Datastore datastore = getDatastore();
    statistics.setCreatedTime( new DateTime().getTime() );
    Query q = new Query();
    q.setClientAccess( new SimpleClientAccess( clientId ) );
    q.setAccessControl( false );
    q.setDocumentType( "Keyword" );
    statistics.setKeyWordCount( datastore.query( q ).getDocumentCount() );
    
    q = new Query();
    q.setClientAccess( new SimpleClientAccess( clientId ) );
    q.setAccessControl( false );
    q.setDocumentType( "InfoNode" );
    statistics.setInfoNodeCount( datastore.query( q ).getDocumentCount() );
    
    q = new Query();
    q.setClientAccess( new SimpleClientAccess( clientId ) );
    q.setAccessControl( false );
    q.setDocumentType( "SoftLink" );
    statistics.setSoftLinkCount( datastore.query( q ).getDocumentCount() );    
  }



  public synchronized KeyWord getRandomKeyWord() {
    Random random = new Random();
    Query q = new Query();
    q.setDocumentType( "Keyword" );
    CollectionDocument docs = getDatastore().query( q );
    
    if( docs.getDocumentCount() == 0 ) {
      return null;
    }
    
    // x lies in [0, count), and count is at least 1 after the check above.
    int x = 0;
    if( docs.getDocumentCount() > 0 ) {
       x = random.nextInt( docs.getDocumentCount() ); 
    }
    
    return new DocumentBasedKeyWord( docs.getDocument( x ), this, false );
  }



  @Override
  public void reload() {
    // Clearing the cache forces every client's detailed statistics to be recomputed on the next
    // request. The map is synchronized itself: reload() runs under the container lock of
    // Server.reloadImpl and must not wait for this persister's lock.
    this.detailedStatisticsCache.clear();
  }

  
  public static DocumentLink createNodeLink( InfoNode node ) {
    return new DocumentLink( "InfoMarket", "InfoNode", new Value( node.getUid() ) );  
  }



  public static DocumentLink createKeyWordLink( String id ) {
    return new DocumentLink( "InfoMarket", "Keyword", new Value( id ) );    
  }



  public synchronized DetailedStatistics getDetailedStatistics(String clientId) {
    // Load data and cache it per client
    Application application = getApplication();
    // Cached per client id until reload() or invalidateStatistics() runs. Later data changes do
    // not show up before then.
    DetailedStatisticsImpl detailedStatistics = detailedStatisticsCache.get( clientId );
    if( detailedStatistics == null ) {
      Query query = Query.create(false, "InfoNode");
      query.setClientId( clientId );
      detailedStatistics = new DetailedStatisticsImpl( application, query );
      application.getDatastore( "InfoMarket" ).query( query, detailedStatistics );
      detailedStatisticsCache.put( clientId, detailedStatistics );
    }
    
    return detailedStatistics;
  }
  
  
  
  public synchronized void invalidateStatistics() {
    detailedStatisticsCache.clear();
  }



  public InfoNode loadInfoNode(String id) throws DataNotFoundException, AccessException {
    DocumentLink link = new DocumentLink( "InfoMarket", "InfoNode", new Value( id ) );
    Document document = application.getDocument( link );
    return new DocumentBasedInfoNode( document, this, false );
  }



  /**
   * Find all InfoNodes of the given category ordered by a specified sorting. 
   * @param category Category; if null, all categories are used
   * @param maxEntryCount Maximum amount of entries, must be greater 0 or null for "no limit"
   * @param sorting Sorting method
   * @return List of found InfoNodes; never null
   */
  public synchronized List<InfoNode> findInfoNodes(String category, Integer maxEntryCount, TopListMode sorting) {
    if( sorting == null ) {
      // A null sorting means MOST_VISITED.
      sorting = TopListMode.MOST_VISITED;
    }
    if( maxEntryCount == null ) {
      // -1 stands for no limit. Any value of 0 or less sets no MaxResultSize.
      maxEntryCount = -1;
    }

    List<InfoNode> result = new ArrayList();
    Query query = new Query();
    query.setDocumentType("InfoNode");
    query.add( Query.exp( "Keyword", "->", "Keyword" ) );
    if( category != null ) {
      query.add( Query.exp( "Category", "=", new Value( category ) ) );
    }       
    if( sorting == TopListMode.LAST_MODIFIED ) {
      query.sort( "Keyword.LastModified", false);
    }
    else if( sorting == TopListMode.MOST_VISITED ) {
      query.sort( "Keyword.VisitCount", false );
    }
    else if( sorting == TopListMode.LAST_CREATED ) {
      query.sort( "Keyword.TimeCreated", false );
    }
    else if( sorting == TopListMode.MOST_STARS ) {
      query.sort( "Keyword.Stars", false );      
    }

    // Evtl. deactivate access control for admin
    if( application.getAcl().enabledOrNull( InfoMarketAcl.INFO_NODE_ADMIN, true ) ) {
      query.setAccessControl( false );
    }    
    
    // Check max result size
    if( maxEntryCount.intValue() > 0 ) {
      query.setSpecialProperty( "MaxResultSize", new Value( maxEntryCount.intValue() ) );
    }
    
    for( Document document : getDatastore().query( query ) ) {
      result.add( new DocumentBasedInfoNode( document, this, false ) );
    }
    
    return result;
  }
  
}
