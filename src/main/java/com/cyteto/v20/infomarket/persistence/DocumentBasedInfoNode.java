/*
 * Adapts a generic Document of type InfoMarket/InfoNode to the InfoNode interface, storing each
 * property as a named document value and reading it back on demand. The three constructors do
 * different things. One wraps an existing document, one copies another InfoNode into a newly
 * created document, and one starts a new document for an owner and keyword. The owner lives in the
 * document's access rights, and content is spread over ten string fields. The keyword is stored as
 * a link and loaded lazily, with this node's persister passed to the loaded keyword. Effective
 * access is the lower of the keyword's and the node's own level.
 */
package com.cyteto.v20.infomarket.persistence;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.infomarket.InfoNode;
import com.cyteto.v20.infomarket.KeyWord;
import com.cyteto.v20.infomarket.base.InfoMarketImpl;
import com.cyteto.v20.util.CompoundComparable;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.SimpleIdGenerator;
import com.cyteto.v20.util.StringUtils;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

public class DocumentBasedInfoNode implements InfoNode {

	/**
	 * Shared by all instances, so every node created with generateNewId draws from one id
	 * sequence.
	 */
	private static SimpleIdGenerator ids = new SimpleIdGenerator();

	private Document document;

	private KeyWord keyWord;

	private InfoMarketPersister persister;

	public DocumentBasedInfoNode(Document document,
			InfoMarketPersister persister, boolean generateNewId) {

		this.document = document;

		this.persister = persister;

		// When generateNewId is false, whatever Id the document already holds is kept.
		if (generateNewId) {
			setUid("" + ids.newId());
		}

	}

	public DocumentBasedInfoNode(Application application,
			InfoNode node, InfoMarketPersister persister) {

		document = application.create("InfoMarket", "InfoNode");

		this.persister = persister;

		// setKeyWord must run before setLastModifiedTime, which updates the keyword's time through
		// getKeyWord. The keyword object is then already cached and the link already written.
		setUid(node.getUid());
		setOwnerId(node.getOwnerId());
		setCategory(node.getCategory());
		setContent(node.getContent());
		setKeyWord(node.getKeyWord());
		setCreatedTime(node.getCreatedTime());
		setLastModifiedTime(node.getLastModifiedTime());
		setLinks(node.getLinks());

	}

	public DocumentBasedInfoNode(Application application,
			Integer ownerId, KeyWord keyWord, boolean generateNewId) {

		document = application.create("InfoMarket", "InfoNode");

		// Only the owner, the keyword and optionally the uid are set. The persister field stays
		// null.
		setOwnerId(ownerId);
		setKeyWord(keyWord);

		if (generateNewId) {
			setUid("" + ids.newId());
		}

	}

	public void setUid(String uid) {

		document.setValue("Id", uid);

	}

	public void setKeyWord(KeyWord keyWord) {

		this.keyWord = keyWord;

		// The object is cached, and a link built from the keyword's id is written, so a node
		// rebuilt from its document can find the keyword again.
		document.setValue("Keyword", new DocumentLink("InfoMarket", "Keyword",
				new Value(keyWord.getId())));

	}

	public void setOwnerId(Integer ownerId) {

		// The owner is not a plain value: the rights object is fetched, changed and written back
		// with setAccessRights.
		IndividualAccessRights accessRights = document.getAccessRights();

		accessRights.setOwner(ownerId);

		document.setAccessRights(accessRights);

	}

	public void setCreatedTime(Date createdTime) {

		// A null time writes an empty DATETIME value in place of the field's previous content.
		document.setValue("TimeCreated",
				createdTime == null ? new Value(Value.DATETIME) : new Value(
						new DateTime(createdTime)));

	}

	public void setLastModifiedTime(Date lastModifiedTime) {

		document.setValue("LastModified", lastModifiedTime == null ? new Value(
				Value.DATETIME) : new Value(new DateTime(
				lastModifiedTime)));

		// Also pushes the time onto the keyword. getKeyWord must return non-null here.
		getKeyWord().setLastModifiedTime( lastModifiedTime );

	}

	public String getUid() {

		return document.stringValue("Id");

	}

	public KeyWord getKeyWord() {

		// Loads once from the Keyword link and caches the result. If the target is missing or not
		// accessible, the exceptions are swallowed and null is returned, and the next call tries
		// the link again.
		if (keyWord == null) {
			try {
				Document keyWordDocument =
						document.followLink("Keyword", false);
				keyWord = new DocumentBasedKeyWord(keyWordDocument, persister,
						false);
			} catch (DataNotFoundException e) {
			} catch (AccessException e) {
			}
		}

		return keyWord;

	}

	public Integer getOwnerId() {

		IndividualAccessRights accessRights = document.getAccessRights();

		// A document without access rights reports owner 0.
		return accessRights != null ?
				accessRights.getOwner() : new Integer( 0 );

	}

	public Date getCreatedTime() {

		DateTime time = document.dateTimeValue("TimeCreated");

		return time == null ? null : time.getTime();

	}

	public Date getLastModifiedTime() {

		DateTime time = document.dateTimeValue("LastModified");

		return time == null ? null : time.getTime();

	}

	public CompoundComparable getComparable() {

		// Nodes order by creation time, and the uid separates nodes created at the same time.
		return new SimpleCompoundComparable(getCreatedTime(), getUid());

	}

	public String getCategory() {

		return document.stringValue("Category");

	}

	public String getContent() {

		StringBuffer result = new StringBuffer();

		// Content is spread over fields Content0 to Content9; null fields are skipped, so unused
		// slots add nothing.
		for ( int i = 0; i < 10; i++ ) {

			String line = document.stringValue("Content"+i);

			if ( line != null )
				result.append(line);

		}

		return result.toString();

	}

	public void setContent(String content) {

		Value empty = new Value(Value.STRING);

		// All ten slots are cleared first, so a shorter new content leaves no tail from the old
		// one.
		for ( int i = 0; i < 10; i++ ) {
			document.setValue("Content" + i, empty);
		}

		if ( content != null ) {

			String[] lines = StringUtils.split(content, 250);

			// At most ten pieces from the split are stored; any beyond the tenth are dropped.
			for ( int i = 0; i < 10 && i < lines.length; i++ ) {

				document.setValue("Content" + i, lines[i]);

			}

		}

	}

	public void setCategory(String category) {

		document.setValue("Category", category);

	}

	public InfoNode duplicate() {

		// Wraps a new DocumentImpl built from this document and assigns a fresh uid from the
		// shared generator. The keyword object is not carried over and is loaded from the Keyword
		// link on first use.
		return new DocumentBasedInfoNode( new DocumentImpl(document), persister, true );

	}

	public Collection getLinks() {

		return document.collectionValue("Links").toList();

	}

	public void setLinks(Collection newLinks) {

		// The existing Links list is changed in place with no setValue afterwards. It is cleared
		// first, then each element, which must be a Value, is added back after passing through
		// InfoMarketImpl.normalizeLink.
		ValueList links = document.collectionValue("Links");
		links.clear();

		Iterator i = newLinks.iterator();

		while (i.hasNext()) {

			links.add( new Value( InfoMarketImpl.normalizeLink( ((Value) i.next()).stringValue()) ) );

		}

	}

	public byte getAccess() {

		byte keyWordAccess = getKeyWord().getAccess();

		byte infoNodeAccess =
				document.getApplication()
						.getAccessManager().getAccess(document);

		// Takes the stricter of the two levels; for example, keyword access 3 and node access 1
		// give 1.
		return (byte) Math.min(keyWordAccess, infoNodeAccess);

	}

	public int compareTo(Object o) {

		return this.getComparable().compareTo(((InfoNode) o).getComparable());

	}

	public Document getDocument() {

		return document;

	}

	public int getStars() {

		return document.intValue( "Stars" );

	}

	public void addStar() {

		// A read-modify-write on the Stars value, so each call adds exactly one.
		document.setValue( "Stars", 1 + document.intValue("Stars") );

	}

	public IndividualAccessRights getAccessRights() {

		return document.getAccessRights();

	}

}
