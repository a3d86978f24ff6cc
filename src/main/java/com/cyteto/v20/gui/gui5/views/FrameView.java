/*
 * A JavaScript view of type "frame" that is identified by a URL. The URL is both the ref's
 * instance and the value of its "Url" field. Field values live in an in-memory map, where unset
 * names read as an empty string. Recreating from a ref builds a new frame from the ref's instance,
 * while reopening returns this same object. Every field name counts as present, enabled and
 * nullable.
 */
package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.buffer.DocumentSnapshot;

import java.util.HashMap;
import java.util.Map;

public class FrameView extends Gui5JavascriptView {
	
	public static final String REF = "Frame";
	
	private Map<String,Value> values = new HashMap<>();
	
	public FrameView( Application application, String url ) {
		super( application, new Gui5Ref( "Frame", url ) );
		setType( "frame" );
		setJavascriptBaseClass( "bsm.view.Frame" );
		setRecreatable( true );
		// The values map is already initialised when the constructor body runs, so the URL lands
		// in the map and reads back through getFieldValue.
		setFieldValue( "Url", new Value( url ));
	}


	@Override
	public Gui5EnabledView createNewInstance( Gui5Ref ref ) throws MalformedDocumentLinkException, DataNotFoundException {
		// The ref's instance holds the URL, as set by the constructor's Gui5Ref("Frame", url), so
		// it is passed straight back in.
		return new FrameView( application, ref.getInstance() );
	}
	
	
    @Override
    protected View createNewInstanceForReopen() {
    	return this;
    }
	
	@Override
	public Value getFieldValue( String name ) {
		Value value = values.get( name );
		if( value == null ) {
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

	/**
	 * Answers true for any name, so a field that was never set still counts as present and reads
	 * as an empty string.
	 */
	@Override
	public boolean hasField( String name ) {
		return true;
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
