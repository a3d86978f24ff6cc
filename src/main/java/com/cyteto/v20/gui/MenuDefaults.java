/*
 * Seeds two server collections with default values: the choices offered after a menu action and
 * the list of menu pane components. Each is looked up by its key and created only when the lookup
 * returns null. Existing collections are therefore not overwritten, and calling init again changes
 * nothing once both exist.
 */
package com.cyteto.v20.gui;

import com.cyteto.v20.application.Server;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

public class MenuDefaults {

	public static void init () {
		ValueList collection = Server.getServerCollectionManager ().getCollection (null, "bsm.gui.menu.afterAction");
		if (collection == null) {
			collection = new ValueList ();
			collection.add (new Value ("close tree"));
			collection.add (new Value ("keep open"));
			
			Server.getServerCollectionManager ().setCollection (null, "bsm.gui.menu.afterAction", collection);
		}

		collection = Server.getServerCollectionManager ().getCollection (null, "bsm.gui.menuPane.components");
		if (collection == null) {
			collection = new ValueList ();
			collection.add (new Value ("logo"));
			collection.add (new Value ("tools"));
			collection.add (new Value ("servertime"));
			collection.add (new Value ("resizer"));
			collection.add (new Value ("menu"));
			collection.add (new Value ("admin"));
			collection.add (new Value ("clipboard"));
			collection.add (new Value ("empty"));
			collection.add (new Value ("windowlist"));
			
			Server.getServerCollectionManager ().setCollection (null, "bsm.gui.menuPane.components", collection);
		}
		
	}
	
}
