/*
 * Turns each property file picked by the inherited file handling into a single data item. The
 * item's fields are the file's key/value pairs, all held as string values.
 */
package com.cyteto.v20.flow.tap;

import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.SimpleItem;
import com.cyteto.v20.flow.Actor;
import com.cyteto.v20.flow.Target;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class PropertyFileTap extends FileTap {

	public PropertyFileTap( Target target, Actor onSuccessActor, 
							Actor onFailureActor, File dir, String fileNamePattern ) {
	
		super( target, onSuccessActor, onFailureActor, dir, fileNamePattern );

	}

	protected Collection readFile( File file ) throws FileNotFoundException, IOException {

		List result = new ArrayList();
		Properties properties = new Properties();
		try( FileInputStream in = new FileInputStream( file ) ) {
			properties.load( in );
		}

		// Exactly one item comes back per file, with the file name used for both constructor
		// arguments, even when the file holds no properties.
		DataItem item = new SimpleItem( file.getName(), file.getName() );

		// Properties is a hashtable, so fields are set in hash order rather than file order. A key
		// repeated in the file arrives only once, carrying its last value.
		for( Iterator i = properties.entrySet().iterator(); 
			i.hasNext(); ) {

			Map.Entry entry = (Map.Entry) i.next();
			
			String name = (String) entry.getKey();
			Value value = new Value( (String) entry.getValue() );
			item.set( name, value );

		}

		result.add( item );
		return result;

	}
}
