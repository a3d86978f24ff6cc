/*
 * Holds clipboard entries as values in the document's "Entries" collection field. It starts from a
 * copy of another document and takes over that document's change state. Saving resets the
 * last-change timestamp and marks the document Saved once the save succeeds. Under the gui5
 * interface, add sends document links to the dock's favorites instead of storing entries.
 */
package com.cyteto.v20.document;

import com.cyteto.v20.BSM;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.UpdateHints;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.util.exception.ExceptionHandler;
import com.cyteto.v20.util.time.TimestampMaster;

import java.util.Iterator;

public class ClipboardDocument extends Document implements Iterable<Value> {

	private final static long serialVersionUID = 1l;
	
	
	private TimestampMaster lastChange = new TimestampMaster();

	
	public ClipboardDocument(Document original) {
		super(original);
		
		setChangeState(original.getChangeState());
		
	}

	
	@Override
	public boolean save(boolean force, boolean checkValidity,
			UpdateHints updateHints, ExceptionHandler actionListenerExceptions) throws DatastoreException, ApplicationException {
		
		// The timestamp is reset before the save, so it changes even when the save fails.
		lastChange.reset();		
		boolean saved = super.save(force, checkValidity, updateHints, actionListenerExceptions);
		if (saved)
			setChangeState(ChangeState.Saved);
			
		return saved;
	}

	public TimestampMaster getLastChange() {
		return lastChange;
	}

	
	public void addAndSave( Document document ) {
	  addAndSave( new Value( new DocumentLink( document ) ) );		
	}
	
	
	public void addAndSave( Value value ) {
	  add( value, true );
	}
	
	
	public void add( Value value, boolean save ) {
		
		// Under gui5, only document-link values are used and the save flag is ignored; the Entries
		// collection is left unchanged.
		if( application.gui5() ) {
			DocumentLink link = value.documentLinkValue();
			if( link != null ) {
				((Gui5Application)application).getDock().addSuperFavorite( ActionString.open( link ) );
			}
		} else {
			getEntries().add( value );
			if( save ) {
				save();
			}
		}
	}
	
	@Override
	public Iterator<Value> iterator() {
		return getEntries().iterator();
	}


	public void save() {
		try {
			// Uses the one-argument Document save; any failure is reported through BSM.fatal and
			// is not passed to the caller.
			save( true );
		} catch( Exception ex ) {
			BSM.fatal( ex, "Error saving personal clipboard" );
		}
	}

	public ValueList getEntries() {
		return collectionValue( "Entries" );
	}


	public boolean contains( Value value ) {
		return getEntries().contains( value );
	}

}
