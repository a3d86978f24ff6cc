/*
 * Caches DocumentLinkFormat instances by descriptor string, creating each one on its first
 * request. Only descriptors beginning with "SimpleKey:" are understood. They name a document type,
 * optionally prefixed by a datastore and a dot, and the key count comes from that type's template.
 */
package com.cyteto.v20.document.link;

import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.TemplateResolver;
import com.cyteto.v20.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class DocumentLinkFormatPool {


	private Datastore datastore;

	private Map<String,DocumentLinkFormat> pool = new HashMap<String,DocumentLinkFormat>();

	private TemplateResolver templateResolver;


	public DocumentLinkFormatPool( Datastore datastore, TemplateResolver templateResolver ) {
		this.datastore = datastore;
		this.templateResolver = templateResolver;
	}


	public DocumentLinkFormat get( String descriptor ) {
		DocumentLinkFormat result = pool.get( descriptor );
		// Creation throws before put, so unsupported descriptors are never cached.
		if ( result == null ) {
			result = create( descriptor );
			pool.put( descriptor, result );
		}
		return result;
	}


	private DocumentLinkFormat create( String descriptor ) {

		DocumentLinkFormat result = null;

		if ( descriptor.startsWith( "SimpleKey:" ) ) {

			String documentType = StringUtils.after( descriptor, "SimpleKey:" );
			String datastoreName = datastore.getName();

			// Only the first dot splits: "SimpleKey:Config.Module" gives datastore "Config" and
			// type "Module", and without a dot the pool's own datastore name is used.
			int dot = documentType.indexOf( '.' );
			if ( dot != -1 ) {
				datastoreName = documentType.substring( 0, dot );
				documentType = documentType.substring( dot + 1 );
			}

			// One key is assumed when no template is found.
			int keyCount = 1;
			DocumentTemplate template = templateResolver.getTemplate( datastoreName, documentType );
			if ( template != null ) {
				keyCount = template.getPrimaryKeys().size();
			}

			result = new SimpleKeyDocumentLinkFormat(
					datastoreName,
					documentType,
					keyCount );

			return result;

		}

		throw new RuntimeException( "Unsupported document link format descriptor: '" + descriptor + "'" );

	}


}
