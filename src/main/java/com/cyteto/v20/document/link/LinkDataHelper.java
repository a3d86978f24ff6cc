/*
 * Static helpers that build and edit LinkData. createData runs a parse result through the
 * registered factories in order and falls back to ClassicLinkData. The setters copy immutable
 * links into a ClassicLinkData before writing, and return the instance to keep.
 */
package com.cyteto.v20.document.link;

import com.cyteto.v20.J;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class LinkDataHelper {


	private static LinkDataFactory[] factories = new LinkDataFactory[] {};


	static {

		addFactory( new BsmLinkDataFactory() );

	}


	public static LinkData createData( List<?> data ) {

		ParseResult parseResult = new ParseResult();
		parseResult.datastore = (String)data.get( 0 );
		parseResult.documentType = (String)data.get( 1 );

		// Key elements may be Value objects or Strings; any other type fails the cast.
		for ( int i = 2 ; i < data.size() ; i++ ) {
			Object element = data.get( i );
			if ( element instanceof Value ) {
				parseResult.keys.add( createString( (Value) element ) );
			}
			else {
				parseResult.keys.add( (String)element );
			}
		}

		return createData( parseResult );

	}


	public static String createString( Value value ) {

		if ( J.isNull( value ) ) {
			return null;
		}

		// type 8 is a document link value
		if ( value.getType() == Value.DOCUMENT_LINK ) {
			// Link values become their encoded text and go through prepare as links, so encodeQP
			// is not applied to them.
			return
					prepare(
							value.documentLinkValue().toStringEncoded(),
							true
					);

		}
		else {
			return prepare( value.stringValue(), false );
		}

	}


	/*
	 * If the value is link and not yet already encoded,
	 * encode it now.
	 */
	public static String prepare( String value, boolean isDocumentLink ) {

		if ( value == null ) {
			return null;
		}

		if ( isDocumentLink ) {

			// Text already starting with "^" is kept. Other text is re-read as a DocumentLink and
			// replaced by its toString, and text that fails to parse stays unchanged.
			if ( ! value.startsWith( "^" ) ) {

				try {
					DocumentLink testLink = new DocumentLink( value );
					value = testLink.toString();
				}
				catch ( Exception ex ) {
				}

			}

		}
		else {
			value = StringUtils.encodeQP( value, "^|" );
		}

		return value;

	}


	public static LinkData setDatastore( LinkData data, String datastore ) {

		// When the datastore already matches, the same instance comes back without a copy.
		if ( data == null || ! J.equal( data.getDatastore(), datastore ) ) {
			// A MutableLinkData is written in place, so the caller's object changes too.
			data = getMutable( data );
			( (MutableLinkData)data ).set( 0, datastore );
		}

		return data;

	}


	public static LinkData setType( LinkData data, String documentType ) {

		if ( data == null || ! J.equal( data.getType(), documentType ) ) {
			data = getMutable( data );
			( (MutableLinkData)data ).set( 1, documentType );
		}

		return data;

	}


	public static LinkData setKey( LinkData data, int index, String key ) {
		// E.g. setKey(null, 1, "x") pads a new list to [null, null, null, "x"].
		data = getMutable( data );
		( (MutableLinkData)data ).set( 2+index, key );
		return data;
	}


	public static LinkData addKey( LinkData data, String key ) {

		// Because of the cast, data must be null or a ClassicLinkData; the key goes to position
		// data.size().
		if ( data == null ) {
			data = new ClassicLinkData( new ArrayList<String>() );
		}

		( (ClassicLinkData)data ).set( data.size(), key );

		return data;

	}


	private static MutableLinkData getMutable( LinkData data ) {

		if ( data == null ) {
			return new ClassicLinkData( new ArrayList<String>() );
		}

		if ( data instanceof MutableLinkData ) {
			return (MutableLinkData)data;
		}

		return new ClassicLinkData( data );

	}


	public static LinkData createData( ParseResult parseResult ) {

		for ( LinkDataFactory factory : factories ) {
			LinkData data = factory.create( parseResult );
			if ( data != null ) {
				// The first non-null factory result wins, and its primary key is then set
				// explicitly.
				if ( parseResult.getPrimaryKey() != null ) {
					data.setPrimaryKey( parseResult.getPrimaryKey() );
				}
				return data;
			}
		}

		return new ClassicLinkData( parseResult, true );

	}


	public static void addFactory( LinkDataFactory factory ) {

		// Copies into an array one longer, so later factories are tried after the ones added
		// before them.
		LinkDataFactory newFactories[] = new LinkDataFactory[ factories.length + 1 ];

		for ( int i = 0 ; i < factories.length ; i++ ) {
			newFactories[ i ] = factories[ i ];
		}

		newFactories[ newFactories.length - 1 ] = factory;

		factories = newFactories;

	}


}
