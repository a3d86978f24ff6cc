/*
 * Builds a search form for the archive and shows it as soon as it is constructed. Each search
 * criterion is a value in the view's document, bound to a field component in a two-column grid.
 * Confirming an archive choice reloads the document-type choices from that archive. The Start
 * button runs the archive search and displays the resulting collection, either directly under gui5
 * or as a new document view. Result documents of type "Error" are counted and reported as one
 * message.
 */
package com.cyteto.v20.archive.gui;

import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.InstantiatingComponent;
import com.cyteto.v20.archive.ArchiveManager;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.protocol.Problem;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.LocalizeableComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.DateTime;

import java.awt.event.ActionEvent;
import java.util.Calendar;

public class ArchiveSearchView
        extends View
        implements InstantiatingComponent,
                   ApplicationComponent {

	
	/**
	 * Handed to the View constructor to identify this view.
	 */
	public static Gui5Ref REF = new Gui5Ref( "Archive" );
	
	
	/**
	 * Each name is both a key into the view's document and the name of the field component bound
	 * to it in the constructor.
	 */
	public final static String FIELD_ARCHIVE        = "Archive";
    public final static String FIELD_FREETEXT       = "Freetext";
	public final static String FIELD_DOCUMENT_TYPE  = "DocumentType";
	public final static String FIELD_FROM           = "From";
	public final static String FIELD_TO             = "To";
	public final static String FIELD_ASCENDING      = "Ascending";
	public static final String FIELD_DUMMY_ID = "DummyId";
	
	
	private ActionListenerHelper actionListenerHelper;
    /**
     * Archive managers are looked up here by the name held in the Archive field, both when
     * searching and when reloading document types.
     */
    private ArchiveManagerContainer archives;


    public ArchiveSearchView( Application application,
                              ArchiveManagerContainer archives ) throws ApplicationException {
    	
        super( application, REF );

        this.archives = archives;

        setShowInTimeline( true );

        actionListenerHelper = new ActionListenerHelper( this );
        setActionListener( actionListenerHelper );

        // Must come before the document calls below, since they all write into the view's
        // document.
        getDocument( true );

        // Preselects the default archive for the default datastore's name. If there is none, the
        // field starts as an empty string, which search rejects with an error message.
        ArchiveManager archive = archives.getDefault( application.getDefaultDatastore().getName() );
        String archiveName = (archive != null) ? archive.getName() : "";

        document.addValue( FIELD_ARCHIVE, Value.create( archiveName ), false );
        // Collection offers the known archive names as choices, and OnConfirm raises the
        // ConfirmArchive action that refreshes the type list.
        document.setProperty( FIELD_ARCHIVE, "Collection", new Value( archives.getNames().getCollectionName() ) );
        document.setProperty( FIELD_ARCHIVE, "OnConfirm", new Value( "actionEvent:ConfirmArchive" ) );
        document.addValue( FIELD_FREETEXT, new Value( Value.STRING ), false );
        document.addValue( FIELD_DOCUMENT_TYPE, new Value( Value.STRING ), false );
        // Must follow adding the Archive value, because it reads it. An empty name is not null, so
        // the lookup still runs, and a missing manager leaves the type collection empty.
        reloadDocumentTypes();
        document.setProperty( FIELD_DOCUMENT_TYPE, "CaptionsCategory", new Value( "Document" ) );

        // From defaults to seven days before now, so a view opened on the 10th starts at the 3rd.
        // To is created with only its type, and Ascending starts as false.
        DateTime aWeekAgo = new DateTime();
        aWeekAgo.add( Calendar.DAY_OF_MONTH, -7 );
        document.addValue( FIELD_FROM, new Value( aWeekAgo, Value.DATE ), false );
        document.addValue( FIELD_TO, new Value( Value.DATE ), false );
        document.addValue( FIELD_ASCENDING, new Value( false ), false );

        application.getSystemProperty( "Shaded2" ).colorValue();
        String header = application.getCaption( "History", "Search the Attic" );

        setComponentSpacing( 2 );

        setName( "History" );
        setCaption( header );
        
        // Labels go in column 0 and fields in column 1, one pair per row. The six pairs take rows
        // 0 to 5.
        int row = 0;
        ViewComponent c;
        
        c = createViewComponent( LABEL, "Caption_Archive", 0, row, 1, 1 );
        ((LabelComponent)c).setCaption( "Archive" );
        ((LocalizeableComponent)c).setAutoTranslate( true );
        c = createViewComponent( FIELD, FIELD_ARCHIVE, 1, row, 1, 1 );
        row++;

        c = createViewComponent( LABEL, "Caption_Freetext", 0, row, 1, 1 );
        ((LabelComponent)c).setCaption( "Freetext" );
        ((LocalizeableComponent)c).setAutoTranslate( true );
        c = createViewComponent( FIELD, FIELD_FREETEXT, 1, row, 1, 1 );
        row++;

        c = createViewComponent( LABEL, "Caption_DocumentType", 0, row, 1, 1 );
        ((LabelComponent)c).setCaption( "DocumentType" );
        ((LocalizeableComponent)c).setAutoTranslate( true );
        c = createViewComponent( FIELD, FIELD_DOCUMENT_TYPE, 1, row, 1, 1 );
        row++;

        c = createViewComponent( LABEL, "Caption_From", 0, row, 1, 1 );
        ((LabelComponent)c).setCaption( "Deleted from" );
        ((LocalizeableComponent)c).setAutoTranslate( true );
        c = createViewComponent( FIELD, FIELD_FROM, 1, row, 1, 1 );
        row++;

        c = createViewComponent( LABEL, "Caption_To", 0, row, 1, 1 );
        ((LabelComponent)c).setCaption( "To" );
        ((LocalizeableComponent)c).setAutoTranslate( true );
        c = createViewComponent( FIELD, FIELD_TO, 1, row, 1, 1 );
        row++;

        c = createViewComponent( LABEL, "Caption_Ascending", 0, row, 1, 1 );
        ((LabelComponent)c).setCaption( "Ascending" );
        ((LocalizeableComponent)c).setAutoTranslate( true );
        c = createViewComponent( FIELD, FIELD_ASCENDING, 1, row, 1, 1 );
        // Skips row 6, so the Start button lands on row 7, below a blank row.
        row += 2;

        c = createViewComponent( BUTTON, "Search", 1, row, 1, 1 );
        ((LabelComponent)c).setCaption( "Start" );
        ((LocalizeableComponent)c).setAutoTranslate( true );
        ((ButtonComponent)c).setOnAction( "actionEvent:Search" );

        // Showing at the end of the constructor means that simply instantiating the view displays
        // it.
        application.show( this );

    }


    /**
     * Runs the search using the current form values. The archive name is checked first; dates and
     * the sort flag are passed as they are.
     */
    public void search( ActionEvent actionEvent,
                        View sender ) throws ApplicationException {

        String archiveName = document.stringValue( FIELD_ARCHIVE );
        // A null or empty archive name is rejected before the lookup.
        if( archiveName == null || archiveName.isEmpty() ) {
            showMessage( ViewDialog.ERROR, new LocalizedString( 
            		"Error", 
            		"Field '$0' may not be empty", 
            		application.getCaption( "Document", FIELD_ARCHIVE ) ) );
        } else {
            final ArchiveManager archive = archives.get( archiveName );
            CollectionDocument result = archive.search( 
                           document.stringValue( FIELD_FREETEXT ),
                           document.stringValue( FIELD_DOCUMENT_TYPE ),
                           document.dateTimeValue( FIELD_FROM ),
                           document.dateTimeValue( FIELD_TO ),
                           document.booleanValue( FIELD_ASCENDING ),
                           application );
            
            // Failures arrive as result documents of type "Error" rather than as exceptions, so
            // they are counted here. For example, 2 such documents give the message "2 Errors
            // occured...".
            int errors = 0;
            // The loop variable shadows the document field, so inside the loop it is each result
            // document, not the form.
            for( Document document : result ) {
            	if( document.getType().equals( "Error" ) ) {
            		errors++;
            	}
            }
            
            // Under gui5 the result is shown directly, and the error count becomes a Problem on
            // the current transaction that refers to this view. The cast relies on gui5() being
            // true only for a Gui5Application.
            if( application.gui5() ) {
            	application.showDocument( result );
            	if( errors > 0 ) {
            		Problem problem = new Problem();
            		problem.ref = getRef();
            		problem.severity = Severity.Error;
            		problem.message = application.getCaption( "Error", 
            				"$0 Errors occured while loading the documents", 
            				""+errors );
            		((Gui5Application)application).getCurrentTransaction().addProblem( problem );
            	}
            } else {
                // Otherwise the result gets its own view, and the error message is shown on that
                // view rather than on the search form.
                final View resultView = application.createDocumentView( result );
                application.show( resultView );
                if( errors > 0 ) {
                	resultView.showError( Loc.local( "Error", 
                			"$0 Errors occured while loading the documents", 
                			errors ) );
                }
            }
            
        }

    }


    /**
     * Called when an archive choice is confirmed, so that the type choices match the newly
     * selected archive.
     */
    public void confirmArchive( ActionEvent actionEvent,
                                View sender ) throws ApplicationException {

        reloadDocumentTypes();

    }


    /**
     * Only null is rejected here; an empty name goes on to the lookup. The DocumentType field's
     * Collection is set to the archive's managed document types, or to "" when no manager is
     * found. Redisplaying then refreshes the choices shown.
     */
    private void reloadDocumentTypes() {

        String archiveName = document.stringValue( FIELD_ARCHIVE );
        if( archiveName == null ) {
            showMessage( ViewDialog.ERROR, new LocalizedString( 
            		"Error", 
            		"Field '$0' may not be empty", 
            		application.getCaption( "Document", FIELD_ARCHIVE ) ) );
        } else {
            ArchiveManager archive = archives.get( archiveName );
            String collectionName = (archive != null) ? archive.getManagedDocumentTypes().getCollectionName() : "";
            document.setProperty( FIELD_DOCUMENT_TYPE, "Collection", new Value( collectionName ) );
            redisplay();
        }

    }
}
