/*
 * Keeps field values in an in-memory map instead of a document. Reading an unset field yields a
 * fresh empty string value, writes replace any earlier entry, and snapshots are built from the
 * map. Every field counts as enabled and nullable.
 */
package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.buffer.DocumentSnapshot;

import java.util.HashMap;
import java.util.Map;

public class DummyView extends View {
	
	public static final String REF = "Dummy";
	
	private Map<String,Value> values = new HashMap<>();
	
	public DummyView( Gui5Application application ) {
		super( application );
	}

	@Override
	public Value getFieldValue( String name ) {
		Value value = values.get( name );
		if( value == null ) {
			// The empty default is created on each read and never stored, so the field stays
			// unset.
			return new Value( "" );
		}
		return value;
	}

	@Override
	public void setFieldValue( String name, Value value ) {
		values.put( name, value );
	}

	@Override
	public DocumentSnapshot makeSnapshot() {
		return new DocumentSnapshot( values );
	}

	@Override
	public boolean isFieldEnabled( String name ) {
		return true;
	}

	@Override
	public boolean isNullAllowed( String fieldName ) {
		return true;
	}

}
