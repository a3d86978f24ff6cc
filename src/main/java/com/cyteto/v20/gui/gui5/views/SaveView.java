/*
 * Adapts a gui5 View to the migration SaveView interface so the save process can drive it.
 * Document queries go to the wrapped view's document, validity results and errors are written into
 * the Reply given at construction, and messages go to the application's bubble. Most hooks are
 * empty. saveSubViews does the real work: for each document-link collection field, it saves the
 * changed and new row views held in the application's commit buffer, links saved new rows into the
 * parent document and swaps their buffer entries to edit-row views.
 */
package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.impl.ViewTag;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.Gui5Servlet;
import com.cyteto.v20.gui.gui5.buffer.CommitBuffer;
import com.cyteto.v20.gui.gui5.buffer.CommitBufferEntry;
import com.cyteto.v20.gui.gui5.protocol.Problem;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.locale.LocalizeableObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

/**
 * Wrapper class that wrappes a DocumentView to be used as migrated Document View
 * to enable reuse of migrated code within the save() - mechanism.
 */
public class SaveView implements com.cyteto.v20.gui.gui5.migration.SaveView {

    /**
     * The wrapped view; its document and field names drive every save step.
     */
    private View                  documentView;
    private Reply                 reply;
    private Gui5Application       application;
    /**
     * Ref reported to the client for validity results and saved new rows.
     */
    private Gui5Ref				  ref;
    private boolean				  isSubView;

    public SaveView( View documentView ,
                     Reply reply ,
                     Gui5Ref ref ,
                     boolean isSubView ) {
        this.documentView = documentView;
        this.reply = reply;
        this.ref = ref;
        this.isSubView = isSubView;
        // The document's application must be a Gui5Application, otherwise the cast throws
        // ClassCastException during construction.
        this.application = (Gui5Application)documentView.getDocument().getApplication();
    }

    @Override
    public boolean isEditListDocumentView() {
        return this.isSubView;
    }

    /**
     * @return true if the view contains changes that have to be saved
     */
    @Override
    public boolean needSave() {
        return getDocument().needSave();
    }

    /**
     * This is called just before the save scheduler starts storing the changed
     * document.
     */
    @Override
    public void willSaveNow() {
        Document document = getDocument();
        // Only a document still waiting for its first insert gets auto numbers assigned before it
        // is stored; documents in any other state are left as they are.
        if( document.getChangeState() == ChangeState.NeedInsert ) {
            document.autoNumbersAfterCreate(false);
        }
    }

    @Override
    public boolean isSubView() {
        return this.isSubView;
    }

    @Override
    public void notifyEditorsOnBeforeSave( ) {
    }

    @Override
    public Application getApplication() {
        return this.application;
    }

    @Override
    public void redisplayEditListViews() {
    }

    @Override
    public void showValidity( DocumentValidity validity , boolean add ) {
        // A null validity sends nothing to the client.
        if( validity != null ) {
            Gui5Servlet.replyWithValidity( this.application, this.ref, this.documentView.getFieldNames(), validity, this.reply );
        }
    }

    @Override
    public boolean reuseParentTable() {
        return false;
    }

    @Override
    public ViewTag getParentViewTag() {
        return null;
    }

    @Override
    public void saveInvisibleDocuments( UserTransaction ut ) throws IllegalStateException, SystemException {
    }

    @Override
	public void saveSubViews() {

    	Document document = this.documentView.getDocument();
    	CommitBuffer cb = this.application.getCommitBuffer();

    	// A field qualifies only if the document has it, its type is a collection whose default
    	// element type is a document link, and the view has a component for it; all other fields
    	// are skipped.
    	for( String fieldName : documentView.getFieldNames() ) {
    		if( document.has( fieldName ) ) {
    			byte type = document.getType( fieldName );
    		    if( type == Value.COLLECTION ) {
    		    	if( document.getField( fieldName ).getDefaultType() == Value.DOCUMENT_LINK ) {

    		    		if( documentView.getFieldComponentImpl( fieldName ) != null ) {

    		    			// save all changed subviews

    		    			ValueList values = new ValueList( document.collectionValue( fieldName ) );
	    		    		for( Value d : values ) {

	    		    			// Entries that are not document links are skipped. Each link is
	    		    			// looked up in the commit buffer, and a row with no buffer entry,
	    		    			// or whose document needs no save, is left alone.
	    		    			if( d.getType() == Value.DOCUMENT_LINK ) {
		    		    			Gui5Ref ref = new Gui5Ref( d.documentLinkValue() );
		    		    			CommitBufferEntry cbe = cb.get( ref );
		    		    			if( cbe != null ) {
		    		    				Gui5EnabledView editRowView = cbe.getView();
		    		    				if( editRowView.getDocument().getChangeState().needSave() ) {
		    		    					cbe.getView().performSave( this.application, cbe.getView().getRef(), this.reply, false, false, true );
		    		    				}
		    		    			}
	    		    			}
	    		    		}

	    		    		// save all new rows (sub view instances)

	    		    		List<Gui5Ref> savedNewRows = new ArrayList<Gui5Ref>();
    	    		    	// New rows are looked up by the parent view's ref and the field name,
    	    		    	// and only those whose save succeeds are collected for the reply and
    	    		    	// relinking.
    	    		    	Collection<Gui5EnabledView> newRows = cb.getNewRows( this.documentView.getRef(), fieldName );
    	    		    	for( Gui5EnabledView newRow : newRows ) {
	    		    			if( newRow.getDocument().getChangeState().needSave() ) {
	    		    				if( newRow.performSave( this.application, newRow.getRef(), this.reply, false, false, true ) ) {
	    		    					savedNewRows.add( newRow.getRef() );

	    		    					Value value = new Value( newRow.getDocument() );
			    		    			ValueList l = document.collectionValue( fieldName );
			    		    			// The contains check keeps a row already present in the
			    		    			// collection from being added twice; after adding, the
			    		    			// field value is marked changed so the parent document
			    		    			// records the new entry.
			    		    			if( !l.contains( value ) ) {
			    		    				l.add( value );
			    		    				document.getValue( fieldName ).setChanged();
			    		    			}

	    		    				}
	    		    			}
	    		    		}

    	    		    	// With no saved new rows, the client gets no saved-row notice and no
    	    		    	// buffer entries change.
    	    		    	if( !savedNewRows.isEmpty() ) {
   	    		    			this.reply.getAnswer().addSavedNewRow( this.ref, fieldName, savedNewRows );

   	    		    			// next remove / replace NewDocumentLink view
	    	    		    	for( Gui5Ref newRowRef : savedNewRows ) {
	   	    		    			try {
	   									// Each saved row ref is parsed back into a
	   									// NewDocumentLink; a malformed one is logged and the loop
	   									// moves on to the next ref.
	   									NewDocumentLink newRowLink = NewDocumentLink.parse( newRowRef.toString() );
	   									CommitBufferEntry cbe = this.application.getCommitBuffer().get( newRowRef );
	   									if( cbe != null ) {

		   	    		    			 	// The buffer entry keeps its place but now holds an
		   	    		    			 	// edit-row view that the wrapped view builds from the
		   	    		    			 	// link.
		   	    		    			 	Gui5EnabledView editRowView = this.documentView.createEditRowView( newRowLink, true );
		   	    		    			 	cbe.changeView( editRowView );

	   	    		    			 	}
	   								} catch( MalformedDocumentLinkException ex ) {
	   									BsmLogger.log( ex );
	   								}
	    	    		    	}
    	    		    	}
    		    		}

    		    	}

    		    }
    		}
    	}

    }

    @Override
    public void saveEditors() {
    }

    @Override
    public Document getDocument() {
        return this.documentView.getDocument();
    }

    @Override
    public boolean isEditListView() {
        return false;
    }

    @Override
    public void fireCallback( boolean justSaving ) {
    }

	@Override
	public void registerView() {
	}

	@Override
	public void showMessage( String message ) {
		this.application.bubble( message );
	}

	@Override
	public void showError( LocalizeableObject message ) {
        // Reported as a problem of Error severity in the reply, with the message localized for
        // this application.
        this.reply.addProblem( new Problem( message.toString( application ) , Severity.Error ) );
	}

	@Override
	public void showError( LocalizeableObject message , Exception ex ) {
        // The exception and the application go into the problem alongside the localized message.
        this.reply.addProblem( new Problem( message.toString( application ), ex, application ) );
	}

	@Override
	public void updateOpenViews() {
	}

}
