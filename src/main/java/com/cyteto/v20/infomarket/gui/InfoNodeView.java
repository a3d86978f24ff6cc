/*
 * Edits one info node through a form whose view document mirrors the node's keyword, uid, content,
 * category and links, with the layout loaded from a view definition file and the node rendered in
 * a preview container. Each action event goes first to the controller and then to an
 * ActionListenerHelper built on this view. Handlers copy form input into the node with
 * updateModel, persist or delete it through the market client, notify open keyword and market
 * views, and redraw with update, which rebuilds the preview and writes the node's content back
 * into the document.
 */
package com.cyteto.v20.infomarket.gui;

import com.cyteto.v20.BSM;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentProperties;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.flyer.Flyer;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.view.ContainerComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.infomarket.InfoMarketClient;
import com.cyteto.v20.infomarket.InfoNode;
import com.cyteto.v20.infomarket.KeyWord;
import com.cyteto.v20.infomarket.TopListMode;
import com.cyteto.v20.infomarket.base.Factory;
import com.cyteto.v20.infomarket.persistence.DocumentBasedInfoNode;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.log.base.SimpleMemoryLog;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.TimeoutException;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Iterator;

/**
 * Default view for editing an info node
 * 
 */

public class InfoNodeView
	extends AbstractInfoMarketView
	implements ExtendedActionListener {

    private InfoMarketClient market;

    /**
     * Bound to this view; actionPerformed hands it every event after the controller has seen it.
     */
    private ActionListenerHelper actionHelper =
	    new ActionListenerHelper( this );

    private KeyWord keyWord;
    private InfoMarketController controller;
    private InfoNode node;

    // Flag indicates whether this is a new entry or not
    private boolean newEntry;

    /**
     * update skips the flyer icon while this is null.
     */
    private Flyer flyer;

    public InfoNodeView( Application application, InfoMarketClient market,
	    InfoNode node, InfoMarketController controller,
	    boolean newEntry, DirectoryService directoryService,
	    Factory factory ) {

	// The ref combines this class with the node uid, so each node gets its own view identity.
	super( application, factory,
		new Gui5Ref( InfoNodeView.class, node.getUid() ) );

	this.node = node;
	this.market = market;
	this.controller = controller;
	this.newEntry = newEntry;

	flyer = application.getComponentOfType( Flyer.class );

	keyWord = node.getKeyWord();

	//
	// Set up model
	//
	Document viewDoc = getDocument( true );
	viewDoc.setType( "Node" );
	viewDoc.addValue( "Keyword", Value.create( keyWord.getKeyWord() ),
		true );
	viewDoc.addValue( "Node", Value.create( node.getUid() ), true );
	viewDoc.addValue( "Content", Value.create( node.getContent() ),
		false );
	// Limits the Content field to 2500 characters.
	viewDoc.setProperty( "Content", "Size", 2500 );

	// Category is a select box fed from the InfoMarket_Categories collection, with its remove,
	// paste and add buttons hidden.
	viewDoc.addValue( "Category", new Value( Value.STRING ),
		false );
	viewDoc.setProperty( "Category", "Collection",
		new Value( "InfoMarket_Categories" ) );
	viewDoc.setProperty( "Category", "IsSelectbox", new Value( "1" ) );
	viewDoc.setProperty( "Category", "ShowRemove", new Value( "0" ) );
	viewDoc.setProperty( "Category", "ShowPaste", new Value( "0" ) );
	viewDoc.setProperty( "Category", "ShowAdd", new Value( "0" ) );
	// A null category is stored as an empty string, so the field always holds a string.
	viewDoc.setValue( "Category", node.getCategory() == null ? "" : node
		.getCategory() );

	viewDoc.addValue( "Links", new Value( Value.COLLECTION ), false );
	viewDoc.setProperty( "Links", "DefaultType", new Value( "STRING" ) );
	viewDoc.setProperty( "Links", "Navigation", new Value( "0" ) );
	viewDoc.setProperty( "Links", "ShowLoadButton", new Value( "1" ) );
	viewDoc.setProperty( "Links", "Size", new Value( "255" ) );
	viewDoc.setProperty( "Links", "Descriptive", new Value( "0" ) );
	// The node's links are copied into a fresh list; updateModel reads them back through
	// collectionValue().toList().
	ValueList links = new ValueList();
	links.addAll( node.getLinks() );
	viewDoc.setValue( "Links", new Value( links ) );

	// If the layout file cannot be read, the error is logged and a RuntimeException is thrown, so
	// no view is built without its components.
	try {

	    RapidView rapidView =
		    new RapidView( application, this, "InfoNodeView.rav" );
	    rapidView.install( this );

	} catch ( IOException ex ) {

	    application.log( ex );
	    throw new RuntimeException(
		    "Cannot load view definition file 'InfoNodeView.rav'" );

	}

	((LabelComponent) get( "KeyWord" )).setCaption( keyWord.getKeyWord() );
	setCaption( keyWord.getKeyWord() );
	setName( keyWord.getKeyWord() );
	setIcon( "editmode" );

	((ContainerComponent) get( "Preview" )).setData( new InfoNodeTag(
		(ServletApplication) application, this, node, controller ) );

	// Check wether flyer module is present
	if ( !application.hasModule( "Flyer" ) ) {
	    get( "ShowFlyer" ).setVisible( false );
	}

	// Routes this view's action events to actionPerformed below.
	setActionListener( this );

	// Fills the preview and Content field before the view is first shown.
	update();

    }

    /**
     * Content is overwritten from the node, so typing not yet copied by updateModel is lost;
     * showPreview calls updateModel first to keep it. The flyer icon is blue when the node's
     * folder holds at least one file and light gray otherwise; any failure leaves the icon as it
     * was.
     */
    private void update() {
	updatePreview();

	if (
	    flyer != null && node instanceof DocumentBasedInfoNode
	) {

	    try {

		String image = flyer.getFolder(
		    ((DocumentBasedInfoNode) node).getDocument()
		).countFiles() > 0 ? "folder_b1_blue_22.gif" : "folder_b1_lightgray_22.gif";

		((LabelComponent) get( "ShowFlyer" )).setImage( image );

	    } catch ( Exception ex ) {
		// Do nothing
	    }

	}

	getDocument().setValue( "Content", node.getContent() );
	redisplay();
    }

    @Override
    public void actionPerformed( ActionEvent actionEvent ) throws Exception {
	// The controller sees the event before the helper does.
	controller.actionPerformed( actionEvent );
	actionHelper.handle( actionEvent );
    }

    public void reload( ActionEvent actionEvent, View sender ) {
	update();
    }

    public void goToFlyer( ActionEvent actionEvent, View sender )
	    throws Exception {
	if ( node instanceof DocumentBasedInfoNode ) {
	    application.show( flyer.getFolderView(
		    ((DocumentBasedInfoNode) node).getDocument() ) );
	}
    }

    /**
     * Appends clipboard entries to the node's stored content, not to the form. Example: a string
     * "abc" and a document link L give " abc, [doc|L]" added after the old content. Unsaved form
     * edits are discarded by the update that follows.
     */
    public void paste( ActionEvent actionEvent, View sender ) {

	StringBuffer append = new StringBuffer();

	String sep = "";

	ValueList clipboard = application.getClipboard();

	for ( int i = 0 ; i < clipboard.size() ; i++ ) {
	    Value value = clipboard.get( i );
	    append.append( sep );
	    sep = ", ";
	    if ( value.getType() == Value.DOCUMENT_LINK ) {
		append.append(
			"[doc|" + value.documentLinkValue().toString() + "]" );
	    } else {
		append.append( value.stringValue() );
	    }
	}

	node.setContent( node.getContent() + " " + append.toString() );

	update();

    }

    /**
     * Blank or whitespace-only content is refused: the node's content is cleared, a warning is
     * shown on the sender and nothing is persisted. Otherwise the form is copied into the node and
     * then inserted or updated.
     */
    public void save(
	    ActionEvent actionEvent, View sender ) {

	Document viewDoc = getDocument();
	if (
	    viewDoc.stringValue( "Content" ) == null ||
		viewDoc.stringValue( "Content" ).trim().length() == 0
	) {

	    node.setContent( "" );
	    MemoryLog validityLog = new SimpleMemoryLog( application );
	    validityLog.log( LogLevel.WARNING,
		BSM.phrase( "$0 must not be empty", BSM.name( "Content" ) ) );
	    sender.showLog( validityLog );

	    update();
	    return;

	}

	updateModel();
	if ( newEntry ) {
	    // Duplicate-key and timeout errors are shown to the user rather than thrown.
	    try {
		market.insert( node );
	    } catch ( DuplicateKeyException ex ) {
		application.show( ex );
	    } catch ( TimeoutException ex ) {
		application.show( ex );
	    }
	    newEntry = false;
	} else {
	    // After an existing node is updated, the server's last-modified top list timestamp is set
	    // and its statistics are invalidated.
	    market.update( node, true );

	    market.getServer().setTopListTimestamp(
		    TopListMode.LAST_MODIFIED );
	    market.getServer().invalidateStatistics();

	}

	// Every open keyword view and market view is told about the change.
	Iterator i = application.getViews().iterator();
	while ( i.hasNext() ) {

	    View v = (View) i.next();

	    if ( v instanceof KeyWordView ) {
		(( KeyWordView ) v).infoNodeWasUpdated( node );
	    }

	    if ( v instanceof InfoMarketView ) {
		(( InfoMarketView ) v).infoNodeWasUpdated( node );
	    }

	}

	// Redraw
	update();

    }

    public void duplicate(
	    ActionEvent actionEvent, View sender ) {
	controller.duplicateInfoNode( node );
    }

    /**
     * Copies the form into the node, then asks for confirmation; the dialog issues the
     * ReallyDelete action event.
     */
    public void delete(
	    ActionEvent actionEvent, View sender
    ) {

	updateModel();

	sender.showDialog(
		new ViewDialog( ViewDialog.CONFIRM,
			this.application.getCaption( "Application",
				"Really delete" ),
			"actionEvent:ReallyDelete",
			ViewDialog.yesNoOptions(),
			ViewDialog.yesNoCaptions( this.application )
		) );

    }

    /**
     * Deletes the node, then counts the nodes its keyword still has. If any remain, keyword views
     * are told about the change. If none remain, the keyword view for this keyword is closed and
     * market views are told instead. A missing entry is ignored, and the sender is closed in both
     * cases.
     */
    public void reallyDeleteYes( ActionEvent actionEvent, View sender )
	    throws ApplicationException, AccessException {

	try {

	    market.delete( node );

	    int nodeCount =
		    node.getKeyWord().getInfoNodes( false ).size();

	    // Update related views
	    Iterator i = application.getViews().iterator();
	    while ( i.hasNext() ) {

		View v = (View) i.next();
		//
		// Inform containing keyword view, or close it
		// when no nodes are left for the keyword
		//
		if ( v instanceof KeyWordView ) {
		    // When nodeCount is zero, keyword views for other keywords are neither notified nor
		    // closed.
		    if ( nodeCount > 0 ) {
			(( KeyWordView ) v).infoNodeWasUpdated( node );
		    } else if ( v.getRef().equals( new Gui5Ref( KeyWordView.class, node.getKeyWord().getId() ) ) ) {
			application.close( v );
		    }
		}
		//
		// Update info market view if there is no
		// more data for the input keyword
		//
		if (
			v instanceof InfoMarketView &&
				nodeCount == 0
		) {

		    (( InfoMarketView ) v).infoNodeWasUpdated( node );

		}

	    }

	} catch ( DataNotFoundException ex ) {
	    // Entry was not found
	}

	application.close( sender );

    }

    /**
     * Copies the form into the node first, so the preview shows unsaved edits.
     */
    public void showPreview( ActionEvent actionEvent, View sender ) {
	updateModel();
	update();
    }

    /**
     * Replaces the preview data with a fresh tag built from the node's current state.
     */
    private void updatePreview() {
	((ContainerComponent) get( "Preview" )).setData( new InfoNodeTag(
		(ServletApplication) application, this, node, controller ) );
    }

    //
    // Copy input data from the view document into the node
    //
    private void updateModel() {
	Document viewDoc = getDocument();
	node.setContent( viewDoc.stringValue( "Content" ) );
	node.setCategory( viewDoc.stringValue( "Category" ) );
	node.setLinks( viewDoc.collectionValue( "Links" ).toList() );
    }

    public void properties(
	    ActionEvent actionEvent, View sender
    ) {

	// Only document-based nodes have a properties view; for other nodes this does nothing.
	if ( node instanceof DocumentBasedInfoNode ) {
	    application.show(
		    new DocumentProperties( application,
			    ((DocumentBasedInfoNode) node)
				    .getDocument(), false ).getView() );
	}

    }

}
