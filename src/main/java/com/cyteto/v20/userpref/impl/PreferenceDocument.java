/*
 * Keeps one named list of preference values for a user as UserPref documents, read through a
 * shared query cache and written back to it. The documents field is set only by load, so load must
 * run before any other instance method. split cuts each value into eleven string fields and get
 * rebuilds it with join. Removed and cleared documents gather in deletables and reach the
 * datastore only in save, which deletes them, saves the current list and then caches a new
 * collection of it under the key load used.
 */
package com.cyteto.v20.userpref.impl;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.cache.QueryCache;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.util.SimpleIdGenerator;
import com.cyteto.v20.util.StringUtils;

/**
 * Dokument das zur Zusammenarbeit mit der UserPreference Komponente gedacht
 * ist.
 */

public class PreferenceDocument implements PreferenceDocumentFields {

	/** Ursprung der Benutzervorlieben */
	private Datastore datastore;

	/** Benutzer, dessen Vorlieben gespeichert werden */
	private User user;

	/** Name der Vorliebe */
	private String name;

	/** Dokumente die eine Sammlung bilden */
	private CollectionDocument documents;

	/** Sammlung der Dokumente die gelöscht werden sollen */
	private CollectionDocument deletables;

	/** Cache für die Query */
	private QueryCache queryCache;

	/** Der Schlüssel der im Cache genutzt wird */
	private UserPreferenceRequest cachingKey;

	private static SimpleIdGenerator idGenerator = new SimpleIdGenerator();



	public PreferenceDocument(
			Datastore datastore,
			User user,
			String name,
			QueryCache queryCache) {

		this.datastore = datastore;
		this.user = user;
		this.name = name;
		this.queryCache = queryCache;

		// Built once, so load and save read and write the same cache entry for this user and name.
		cachingKey = new UserPreferenceRequest( user, name );
	}



	/**
	 * Lädt die Dokumente.
	 * 
	 * @return true, wenn mindestens ein Dokument geladen wurde.
	 */

	public boolean load() {

		documents = queryCache.get( cachingKey, datastore );

		return documents.getDocumentCount() > 0;
	}



	public void clear() {

		// The first call seeds deletables from the current documents. Later calls, including those
		// after remove has created it, append each current document one by one.
		if (deletables == null) {

			deletables = new CollectionDocument( documents );
		} else {

			for (int i = 0; i < documents.getDocumentCount(); i++) {

				deletables.addDocument( documents.getDocument( i, true, false ) );
			}
		}

		// Only the in-memory list is emptied here; the stored documents go away when save deletes
		// deletables.
		documents.clear();
	}



	/**
	 * Fügt ein Element hinzu.
	 * 
	 * @param value
	 *        Hinzuzufügender Wert.
	 */

	public void add(Value value) {

		// A fresh document from this datastore's global UserPref template; it stays unsaved until
		// save.
		Document doc = Templates.
				getGlobalTemplate(
						datastore.getName(),
						DOCUMENT_TYPE ).
				createNew(
						datastore.getApplication(),
						datastore );

		doc.setValue( USERID_FIELD, user.getId().intValue() );
		doc.setValue( NAME_FIELD, this.name );

		doc.setValue( TYPE_FIELD, value.getType() );

		// split always returns eleven slots, so indices 0 to 10 below are in range; unused slots
		// stay null.
		String[] multiValue = split( value.stringValue() );

		doc.setValue( VALUE_FIELD, multiValue[ 0 ] );
		doc.setValue( VALUE_EXT1_FIELD, multiValue[ 1 ] );
		doc.setValue( VALUE_EXT2_FIELD, multiValue[ 2 ] );
		doc.setValue( VALUE_EXT3_FIELD, multiValue[ 3 ] );
		doc.setValue( VALUE_EXT4_FIELD, multiValue[ 4 ] );
		doc.setValue( VALUE_EXT5_FIELD, multiValue[ 5 ] );
		doc.setValue( VALUE_EXT6_FIELD, multiValue[ 6 ] );
		doc.setValue( VALUE_EXT7_FIELD, multiValue[ 7 ] );
		doc.setValue( VALUE_EXT8_FIELD, multiValue[ 8 ] );
		doc.setValue( VALUE_EXT9_FIELD, multiValue[ 9 ] );
		doc.setValue( VALUE_EXT10_FIELD, multiValue[ 10 ] );

		// The id generator is static, so the ids come from one sequence shared by every instance;
		// the cached query sorts on this Index field.
		doc.setValue( INDEX_FIELD, idGenerator.newId() );

		documents.addDocument( doc );
	}



	public void save() {

		/* Löschen */

		for (int i = 0; deletables != null && i < deletables.getDocumentCount(); i++) {

			// A BsmException on one document is logged and the loop goes on with the next one, so
			// these failures never reach the caller of save.
			try {

				Document doc = deletables.getDocument( i, true, false );
				if (doc != null) {

					doc.delete( true, true, "Shredder" );
				}

			} catch (BsmException ex) {

				datastore.getApplication().log( ex );
			}
		}

		/* Speichern */

		for (int i = 0; i < documents.getDocumentCount(); i++) {

			try {

				Document doc = documents.getDocument( i, true, false );
				if (doc != null) {

					doc.save( true );
				}

			} catch (BsmException ex) {

				datastore.getApplication().log( ex );
			}
		}

		// Replaces the cache entry so the next load sees the list as saved here without running a
		// new query.
		queryCache.put( cachingKey, new CollectionDocument( documents ) );
	}



	public int size() {

		return documents.getDocumentCount();
	}



	public Value get(int key) {

		// Only the upper bound is checked; a key at or past the size returns null.
		if (key >= documents.getDocumentCount()) {
			return null;
		}

		Document doc = documents.getDocument( key, true, false );
		if (doc != null) {

			int type = doc.intValue( TYPE_FIELD );

			String[] multiValue = new String[ 11 ];

			multiValue[ 0 ] = doc.stringValue( VALUE_FIELD );
			multiValue[ 1 ] = doc.stringValue( VALUE_EXT1_FIELD );
			multiValue[ 2 ] = doc.stringValue( VALUE_EXT2_FIELD );
			multiValue[ 3 ] = doc.stringValue( VALUE_EXT3_FIELD );
			multiValue[ 4 ] = doc.stringValue( VALUE_EXT4_FIELD );
			multiValue[ 5 ] = doc.stringValue( VALUE_EXT5_FIELD );
			multiValue[ 6 ] = doc.stringValue( VALUE_EXT6_FIELD );
			multiValue[ 7 ] = doc.stringValue( VALUE_EXT7_FIELD );
			multiValue[ 8 ] = doc.stringValue( VALUE_EXT8_FIELD );
			multiValue[ 9 ] = doc.stringValue( VALUE_EXT9_FIELD );
			multiValue[ 10 ] = doc.stringValue( VALUE_EXT10_FIELD );

			// The stored type is narrowed to byte for Value. Joining the pieces in field order
			// restores the string that add split.
			return new Value( join( multiValue ), (byte) type );
		} else {

			return null;
		}
	}



	/**
	 * Moves the document at key into deletables and out of the list, so later entries shift down
	 * one index. The key is not checked here and must be a valid index.
	 */
	public void remove(int key) {

		if (deletables == null) {

			deletables = new CollectionDocument(
					datastore.getApplication(),
					false );
		}

		deletables.addDocument( documents.getDocument( key, true, false ) );
		documents.removeDocument( key );
	}



	/**
	 * Zerlegt einen String in weitere Strings und weist Informationen die über
	 * die internen Begrenzungsmarken hinausgehen, weiteren Strings zu.
	 */

	public static String[] split(String s) {

		// Slot 0 takes up to 255 chars and slots 1 to 10 take the rest, matching the Value size of
		// 255 and the ValueExt sizes of 4000 in PreferenceTemplates. A null input leaves all
		// eleven slots null.
		String[] values = new String[ 11 ];

		if (s != null) {

			int len = s.length();
			if (len <= 255) {

				values[ 0 ] = s;

			} else {

				values[ 0 ] = s.substring( 0, 255 );

				// For example, a 300-char string puts its first 255 chars in slot 0 and passes the
				// remaining 45 to StringUtils.split with a limit of 4000.
				String[] bits = StringUtils.split( s.substring( 255 ), 4000 );

				// More than ten pieces means the input exceeds 255 + 10 × 4000 = 40255 chars. This
				// is logged, but the value is still stored, because the loop below copies only the
				// first ten pieces.
				if (bits.length > 10) {

					BsmLogger.logger.fatal(
					/* message */"Trying to store oversized user preference."
							+ " Max length is 40255 . Actual length is "
							+ s.length()
							+ ". Pereference value is : "
							+ s );
				}

				for (int i = 0; i < 10 && i < bits.length; i++) {

					values[ i + 1 ] = bits[ i ];
				}
			}

		}

		return values;
	}



	/**
	 * Concatenates the non-null slots 0 to 10 in order, so the array needs at least eleven
	 * entries; if all slots are null the result is an empty string.
	 */
	public static String join(String[] values) {

		StringBuffer x = new StringBuffer();
		if (values[ 0 ] != null) {

			x.append( values[ 0 ] );
		}
		if (values[ 1 ] != null) {

			x.append( values[ 1 ] );
		}
		if (values[ 2 ] != null) {

			x.append( values[ 2 ] );
		}
		if (values[ 3 ] != null) {

			x.append( values[ 3 ] );
		}
		if (values[ 4 ] != null) {

			x.append( values[ 4 ] );
		}
		if (values[ 5 ] != null) {

			x.append( values[ 5 ] );
		}
		if (values[ 6 ] != null) {

			x.append( values[ 6 ] );
		}
		if (values[ 7 ] != null) {

			x.append( values[ 7 ] );
		}
		if (values[ 8 ] != null) {

			x.append( values[ 8 ] );
		}
		if (values[ 9 ] != null) {

			x.append( values[ 9 ] );
		}
		if (values[ 10 ] != null) {

			x.append( values[ 10 ] );
		}

		return x.toString();
	}

}
