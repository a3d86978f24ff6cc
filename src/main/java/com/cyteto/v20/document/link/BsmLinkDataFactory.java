/*
 * Turns a parsed link into one of the typed link classes by matching its datastore and then its
 * document type against fixed pairs, such as "Queries" with "Query" or "QueryExpression". Each
 * match builds the link from the primary key when the parse result is standard, and otherwise from
 * its string keys. Unmatched pairs give null, so LinkDataHelper can try the next factory or fall
 * back to ClassicLinkData.
 */
package com.cyteto.v20.document.link;

import com.cyteto.v20.J;

public class BsmLinkDataFactory implements LinkDataFactory {


	public LinkData create( ParseResult parseResult ) {

		if ( J.equal( "Rights", parseResult.datastore ) ) {

			if ( J.equal( "User", parseResult.documentType ) ) {

				// A primary key takes precedence over any keys the parse result also holds.
				if ( parseResult.isStandardLink() ) {
					return new UserLink( parseResult.getPrimaryKey() );
				}

				// For a non-standard result the first key is required; an empty keys list makes
				// get(0) throw IndexOutOfBoundsException.
				return new UserLink( parseResult.keys.get( 0 ) );

			}

			if ( J.equal( "Group", parseResult.documentType ) ) {

				if ( parseResult.isStandardLink() ) {
					return new GroupLink( parseResult.getPrimaryKey() );
				}

				return new GroupLink( parseResult.keys.get( 0 ) );

			}

		}

		else if ( J.equal( "Collections", parseResult.datastore ) ) {

			if ( J.equal( "Collection", parseResult.documentType ) ) {

				if ( parseResult.isStandardLink() ) {
					return new CollectionLink( parseResult.getPrimaryKey() );
				}

				return new CollectionLink( parseResult.keys.get( 0 ) );

			}

		}

		else if ( J.equal( "Queries", parseResult.datastore ) ) {

			if ( J.equal( "Query", parseResult.documentType ) ) {

				if ( parseResult.isStandardLink() ) {
					return new QueryLink( parseResult.getPrimaryKey() );
				}

				return new QueryLink( parseResult.keys.get( 0 ) );

			}

			if ( J.equal( "QueryExpression", parseResult.documentType ) ) {

				if ( parseResult.isStandardLink() ) {
					return new QueryExpressionLink( parseResult.getPrimaryKey() );
				}

				// Query expressions need two keys, the query name and then the expression name.
				return new QueryExpressionLink( parseResult.keys.get( 0 ), parseResult.keys.get( 1 ) );

			}

		}

		else if ( J.equal( "Actions", parseResult.datastore ) ) {

			if ( J.equal( "Action", parseResult.documentType ) ) {

				if ( parseResult.isStandardLink() ) {
					return new ActionLink( parseResult.getPrimaryKey() );
				}

				return new ActionLink( parseResult.keys.get( 0 ) );

			}

		}

		else if ( J.equal( "Config", parseResult.datastore ) ) {

			if ( J.equal( "Module", parseResult.documentType ) ) {

				if ( parseResult.isStandardLink() ) {
					return new ModuleLink( parseResult.getPrimaryKey() );
				}

				return new ModuleLink( parseResult.keys.get( 0 ) );

			}

		}

		else if ( J.equal( "Flyer", parseResult.datastore ) ) {

			if ( J.equal( "Folder", parseResult.documentType ) ) {

				if ( parseResult.isStandardLink() ) {
					return new FolderLink( parseResult.getPrimaryKey() );
				}

				return new FolderLink( parseResult.keys.get( 0 ) );

			}

		}

		// Also reached when the datastore matches but the type does not, e.g. "Rights" with a type
		// other than "User" or "Group".
		return null;

	}


}
