/*
 * Wraps a stored "InfoMarket"/"Keyword" document as a KeyWord, and keeps each field in that
 * document: Keyword, Name (used as the id), TimeCreated, LastModified, VisitCount, Stars and the
 * InfoNodes list of links. Two fields are cached: the keyword text, and the set of info nodes
 * resolved from the stored links. add, remove and setInfoNodes clear the node cache so that the
 * next getInfoNodes call rebuilds it from the links. Sorting and hashCode use the keyword text,
 * while equals(Visitable) compares ids.
 */
package com.cyteto.v20.infomarket.persistence;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.infomarket.InfoNode;
import com.cyteto.v20.infomarket.KeyWord;
import com.cyteto.v20.infomarket.TopListMode;
import com.cyteto.v20.infomarket.Visitable;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleIdGenerator;

import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class DocumentBasedKeyWord implements KeyWord, Comparable {

	private InfoMarketPersister persister;
	private SortedSet < InfoNode > infoNodes;
	private boolean infoNodesUseAccessRights;
	private String keyWord;
	/**
	 * One static generator shared by every instance, so each constructor called with generateNewId
	 * draws ids from the same source.
	 */
	private static SimpleIdGenerator ids = new SimpleIdGenerator();

	private Document document;

	/**
	 * Wraps an existing document; when generateNewId is false the stored Name is kept as the id,
	 * and the persister is handed on to the node wrappers that getInfoNodes builds.
	 */
	public DocumentBasedKeyWord ( Document document, InfoMarketPersister persister, boolean generateNewId ) {
		this.document = document;
		this.persister = persister;
		if ( generateNewId )
			setId ( "" + ids.newId() ); // case assumes, a new key word is generated
	}

	/**
	 * Copies another KeyWord into a newly created document; no id is set and the persister field
	 * stays null, so nodes later built by getInfoNodes receive a null persister.
	 */
	public DocumentBasedKeyWord ( Application application, KeyWord keyWord ) {

		this.document = application.create ( "InfoMarket", "Keyword" );

		setKeyWord ( keyWord.getKeyWord() );
		// The source keyword's nodes are read without access control, so every resolvable link is
		// copied.
		setInfoNodes ( keyWord.getInfoNodes ( false ) );
		setLastModifiedTime ( keyWord.getLastModifiedTime() );
		setTimeCreated ( keyWord.getTimeCreated() );
		setVisitCount ( keyWord.getVisitCount() );

	}

	public DocumentBasedKeyWord ( Application application, String keyWordName, boolean generateNewId ) {

		this.document = application.create ( "InfoMarket", "Keyword" );

		setKeyWord ( keyWordName );
		// The two timestamps come from separate now() calls, so they are not guaranteed to be
		// identical.
		setLastModifiedTime ( application.now().getTime() );
		setTimeCreated ( application.now().getTime() );
		if ( generateNewId )
			setId ( "" + ids.newId() ); // case assumes, a new key word is generated

	}

	public void setTimeCreated ( Date timeCreated ) {
		document.setValue ( "TimeCreated", new DateTime ( timeCreated ) );
	}

	public void setInfoNodes ( Set infoNodes ) {
		ValueList nodeLinks = document.collectionValue ( "InfoNodes" );
		// Replaces the stored links wholesale and drops the cached infoNodes field.
		nodeLinks.clear();
		// A null set throws here after the clear above, leaving the document with no links.
		Iterator i = infoNodes.iterator();
		while ( i.hasNext() ) {
			InfoNode node = ( InfoNode ) i.next();
			nodeLinks.add ( new Value ( InfoMarketPersister.createNodeLink ( node ) ) );
		}
		this.infoNodes = null;
	}

	public void setKeyWord ( String keyWord ) {
		document.setValue ( "Keyword", keyWord );
		this.keyWord = keyWord;
	}

	public void add ( InfoNode node ) {
		// Sets the node's back-reference to this keyword before the link is stored.
		node.setKeyWord ( this );
		DocumentLink nodeLink = InfoMarketPersister.createNodeLink ( node );

		document.collectionValue ( "InfoNodes" ).add ( new Value ( nodeLink ) );
		infoNodes = null;
	}

	public void remove ( InfoNode node ) {
		node.setKeyWord ( null );
		DocumentLink nodeLink = InfoMarketPersister.createNodeLink ( node );

		// Removal uses a freshly built link, so it only takes effect when that Value equals the
		// stored one.
		document.collectionValue ( "InfoNodes" ).remove ( new Value ( nodeLink ) );
		infoNodes = null;
	}

	public void setVisitCount ( int visitCount ) {
		document.setValue ( "VisitCount", visitCount );
	}

	public SortedSet < InfoNode > getInfoNodes ( boolean useAccessRights ) {
		// The set is built and cached; it is rebuilt when a call passes a different
		// useAccessRights flag than the one the cached set was built with.
		if ( infoNodes == null || infoNodesUseAccessRights != useAccessRights ) {

			ValueList nodeLinks = document.collectionValue ( "InfoNodes" );
			infoNodes = new TreeSet<InfoNode>();
			infoNodesUseAccessRights = useAccessRights;

			Iterator i = nodeLinks.iterator();
			while ( i.hasNext() ) {
				// Links that fail to resolve are skipped, so the set can hold fewer nodes than the
				// stored links; with useAccessRights true, nodes the caller may not read are
				// silently dropped too.
				try {
					DocumentLink nodeLink = ( ( Value ) i.next() ).documentLinkValue();
					nodeLink.setAccessControl ( useAccessRights );
					Document nodeDocument = document.getApplication().getDocument ( nodeLink );
					InfoNode node = new DocumentBasedInfoNode ( nodeDocument, persister, false );
					// A TreeSet keeps only one of any nodes that compare as equal.
					infoNodes.add ( node );
				} catch ( DataNotFoundException ex1 ) {
				} catch ( AccessException ex1 ) {
				} // ignore broken links

			}
		}
		// Returns the cached set itself, so changes made by callers persist until the next
		// invalidation.
		return infoNodes;
	}

	public int getVisitCount() {
		return document.intValue ( "VisitCount" );
	}

	public Date getTimeCreated() {
		DateTime result = document.dateTimeValue ( "TimeCreated" );
		if ( result != null )
			return result.getTime();
		return null;
	}

	public Date getLastModifiedTime() {
		DateTime result = document.dateTimeValue ( "LastModified" );
		if ( result != null )
			return result.getTime();
		return null;
	}

	/**
	 * Returns the info node with the specified id
	 */
	public InfoNode get ( String nodeId ) {

		// Linear scan over the nodes loaded without access control; returns null when no uid
		// matches.
		Iterator i = getInfoNodes ( false ).iterator();

		while ( i.hasNext() ) {
			InfoNode node = ( InfoNode ) i.next();
			if ( node.getUid().equals ( nodeId ) ) {
				return node;
			}
		}
		return null;

	}

	public String getKeyWord() {
		// Read lazily because the document-wrapping constructor never sets the field; a null
		// stored value is read again on each call.
		if ( keyWord == null )
			keyWord = document.stringValue ( "Keyword" );
		return keyWord;
	}

	/**
	 * This overloads rather than overrides Object.equals, so hash-based collections still use
	 * identity equality while hashCode uses the keyword text.
	 */
	public boolean equals ( Visitable visitable ) {

		if ( visitable instanceof KeyWord )
			return ( ( KeyWord ) visitable ).getId().equals ( getId() );
		else
			return false;

	}

	public boolean exists() {

		// Looks the id up with access control off; either failure counts as absent, and the
		// fetched document is discarded.
		DocumentLink link = new DocumentLink ( "InfoMarket", "Keyword", new Value ( getId() ) );
		link.setAccessControl ( false );

		try {
			document.getApplication().getDocument ( link );
		} catch ( DataNotFoundException ex2 ) {
			return false;
		} catch ( AccessException ex3 ) {
			return false;
		} // shouldn't happen

		return true;

	}

	public void setLastModifiedTime ( Date lastModified ) {
		document.setValue ( "LastModified", new DateTime ( lastModified ) );

	}

	public Document getDocument() {
		return document;
	}

	/**
	 * A non-KeyWord argument throws ClassCastException; since ordering uses the text, a sorted set
	 * treats two keywords with the same text as one.
	 */
	public int compareTo ( Object o ) {
		return getKeyWord().compareTo ( ( ( KeyWord ) o ).getKeyWord() );
	}

	public int hashCode() {
		return getKeyWord().hashCode();
	}

	public byte getAccess() {
		return document.getAccess();
	}

	public String getId() {
		return document.stringValue ( "Name" );
	}

	public void setId ( String id ) {
		document.setValue ( "Name", id );
	}

	public int getStars() {
		return document.intValue ( "Stars" );
	}

	public void addStar() {
		document.setValue ( "Stars", 1 + document.intValue ( "Stars" ) );
	}

	/**
	 * Time modes return a Date and count modes an Integer; a null or any other mode reaches the
	 * exception.
	 */
	public Object getCount ( TopListMode topListMode ) {

		if ( topListMode == TopListMode.LAST_MODIFIED )
			return getLastModifiedTime();

		else if ( topListMode == TopListMode.MOST_VISITED )
			return new Integer ( getVisitCount() );

		else if ( topListMode == TopListMode.LAST_CREATED )
			return getTimeCreated();

		else if ( topListMode == TopListMode.MOST_STARS )
			return new Integer ( getStars() );

		else
			throw new RuntimeException ( "Assertion failed: Top list mode '" + topListMode + "' is unknown here" );

	}

	public void setAccessRights ( IndividualAccessRights accessRights ) {
		document.setAccessRights ( accessRights );
	}

}
