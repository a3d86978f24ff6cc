/*
 * Offers a form where the user picks a document type and, on the Create action, creates a document
 * of that type and opens it in a SimpleDocumentView. The backing document is either built by
 * createDocument with a DocumentType field bound to a collection, or passed in, as when the view
 * is reopened. Failures while opening the new view are added as problems to the reply instead of
 * being thrown.
 */
package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.J;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.NewDocumentsCreatable;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.protocol.Problem;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.layouts.Layout;
import com.cyteto.v20.gui.layouts.LayoutUtils;
import com.cyteto.v20.gui.layouts.ViewFactory;
import com.cyteto.v20.gui.view.BorderView;

import java.util.Map;

/**
 * The assistant view.
 * 
 *
 */
public class AssistantView extends AbstractDocumentView {
	
	public static final Gui5Ref REF = new Gui5Ref( "Assistant" );
	public static final Gui5Ref OLD_REF = new Gui5Ref( "Workflow" );
	
	/**
	 * Construct with new empty document.
	 * 
	 * @param application The application
	 */
	public AssistantView( Application application ) {

		this( createDocument( application ) ); 
		
	}
	
	/**
	 * Construct with specified document.
	 * 
	 * No separate instance is created but using the specified document.
	 * 
	 * @param document The document
	 */
	public AssistantView( Document document ) {
		// Both flags are false, so AbstractDocumentView installs no layout and skips
		// OpenViews.beforeViewCreation; the given document is used as is.
		super( document, false, false );
	}
	
	private static Document createDocument( Application application ) {
		
		application.getComponentOfType( NewDocumentsCreatable.class );
		
		Document document = new Document( application );
		// The type field starts as a STRING field and is bound to the NewDocumentsCreatable
		// collection, so the user picks the type to create from that list.
		document.addValue( "DocumentType", Value.STRING );
		document.setProperty( "DocumentType", "Collection", "NewDocumentsCreatable" );
		document.setProperty( "DocumentType", "CaptionsCategory", "Document" );
		
		return document;
	}

	public View createGui4View( Application application )
			throws ApplicationException {

		// Builds a separate BorderView over the same document, installs the default layout into it
		// and allows new tabs.
		BorderView view = new BorderView( application );
		view.setDocument( getDocument() );
		view.setSupportNewTabs( true );

		Layout layout = LayoutUtils.getDefaultLayout( view );
		ViewFactory.install( layout, getDocument(), view, false );
		
		return view;
	}
	
	@Override
	public void performAction( Gui5Application application, String action, 
			Gui5Ref ref, String fieldName, Map<String,Value> params,
			Reply reply ) {

		// Only Create is handled; any other action returns without touching the reply.
		if ( J.equal( action, "Create" ) ) {
			
			String documentType = getDocument().stringValue( "DocumentType" );
			// The type string the user chose in DocumentType decides what application.create
			// builds.
			Document document = application.create( documentType );
			
			try {
				Gui5EnabledView view = new SimpleDocumentView( document );
				application.show( view, reply, true );
				// Sets preventHistory on the reply's entry for the new view, fetched by its
				// reference with the second argument true.
				reply.getView( view.getRef(), true ).preventHistory = true;
			} catch ( ApplicationException ex ) {
				reply.addProblem( new Problem( ex, application ) );
			} catch ( JSONException ex ) {
				reply.addProblem( new Problem( ex, application ) );
			}
			
		}
		
	}
	
	@Override
	public Gui5Ref getRef() {
		// Returns the fixed Assistant reference whatever the document, so every instance answers
		// to the same reference.
		return REF;
	}
	
	@Override
	protected AbstractDocumentView createNewInstanceForReopen() {
		// Reopening wraps the same document, so a type already chosen is kept.
		return new AssistantView( getDocument() );
	}
	
}
