/*
 * A browse view for an area. Alongside the browsed node tree, it keeps an editable collection of
 * values in its document under "Collection". Calling browse or up refreshes the ParamView subview
 * from the current AreaNode. setCollection either replaces the collection or merges into it,
 * depending on the AddEntries flag. The clear, file and report actions work on that collection;
 * file and report first copy it into a fresh CollectionDocument, which uses the default datastore
 * and its Collection template.
 */
package com.cyteto.v20.area.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.area.Area;
import com.cyteto.v20.document.ClipboardDocument;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.access.DocumentActionKey;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.browse.AbstractBrowseView;
import com.cyteto.v20.gui.browse.Browseable;
import com.cyteto.v20.gui.view.SubViewComponent;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportManager;
import com.cyteto.v20.report.selection.impl.DefaultReportSelection;
import com.cyteto.v20.util.ActionListenerHelper;

import java.awt.event.ActionEvent;
import java.util.Iterator;

import org.apache.commons.lang.ClassUtils;

/**
 * <p>Browse view for AreaBrowser... extended with some actions.</p>
 */
public class AreaBrowseView extends AbstractBrowseView {
	
	private static final String RAV_FILE = "AreaBrowseView.rav";

	private Area area;
	private ActionListenerHelper actionListenerHelper = new ActionListenerHelper( this );

	public AreaBrowseView( Application application, Area area ) {
		super( application, area.getBuildNode() );
		this.area = area;
		// Replaces the helper created in the field initializer with one that also forwards to the
		// area's actions listener.
		actionListenerHelper = new ActionListenerHelper( this, area.getActionsListener() );
		setActionListener( actionListenerHelper );
		getDocument( true ); // make it editable
		// 7 is the collection value type
		document.addValue( "Collection", new Value ( Value.COLLECTION ) );
		document.addValue( "AddEntries", new Value( false ) );

		// When a Default/Collection template exists, its Entries field supplies the display
		// properties of the Collection value.
		DocumentTemplate collectionTemplate = application.getTemplate( 
				"Default", "Collection" );
		if ( collectionTemplate != null )
			DocumentUtils.setPropertiesFrom( document, "Collection",
					collectionTemplate.getField( "Entries" ) );

		// The Clear, File and Report buttons are shown only when this ACL check for the
		// Collection/ShowTools action returns true.
		boolean showTools = application.getAcl().enabledOrNull(
				new DocumentActionKey( "Collection", "ShowTools" ),
				true );
		get( "bClear" ).setVisible( showTools );
		get( "bFile" ).setVisible( showTools );
		get( "bReport" ).setVisible( showTools );
	}

    @Override
	protected String getRavFileName() {
		return RAV_FILE;
	}

	public ValueList getCollection() {
		return getDocument().collectionValue( "Collection" );
	}

	public void setCollection( ValueList collection ) {
		// In merge mode, duplicates are dropped and counted from the change in size. For example,
		// with 5 shown and 4 incoming of which 2 are already present, the list grows to 7, so
		// skipped = 5 + 4 - 7 = 2. Otherwise the incoming list replaces the current one.
		if( document.booleanValue( "AddEntries" ) ) {
			ValueList displayed = getCollection();
			int size = displayed.size();
			for ( Iterator i = collection.iterator(); i.hasNext(); ) {
				Value value = ( Value ) i.next();
				// mode 1 skips values already present
				displayed.add( value, ValueList.DISCARD_DUPLICATE );
			}
			int skipped = size + collection.size() - displayed.size();
			if ( skipped > 0 )
				showInfo( new LocalizedString( "System", "$0 duplicate(s) skipped", skipped + "" ) );
		} else
			getDocument().setValue( "Collection", collection );
		redisplay();
	}

	public Area getArea() {
		return area;
	}

	/**
	 * <p>Consider two AreaBrowseViews equal if they belong to the same area node.</p>
	 */
	@Override
	public boolean equals( Object obj ) {
		// Equality depends only on the key of the area's build node; subclasses count as the same
		// kind of view.
		if ( obj != null && ClassUtils.isAssignable( obj.getClass(), AreaBrowseView.class ) )
			return (( AreaBrowseView ) obj).getArea().getBuildNode().getKey().equals( area.getBuildNode().getKey() );
		else
			return false;
	}

	@Override
	public void browse( Browseable node ) {
		// Updates the parameter subview before the base class moves to the node.
		setCurrent( node );
		super.browse( node );
	}
	
	@Override
	public void up( int steps ) {
		super.up( steps );
		// The base class has already changed the current node, so the subview is resynchronised
		// with it before the view is redrawn.
		setCurrent( getCurrent() );
		redisplay();
	}

	public void setCurrent( Browseable node ) {
		// Any node that is not an AreaNode, including null, leaves paramView null, which hides the
		// subview.
		View paramView = null;
		if ( node instanceof AreaNode )
			paramView = (( AreaNode ) node).getParamView();
		SubViewComponent subView = ( SubViewComponent ) get( "ParamView" );
		subView.setSubView( paramView );
		subView.setVisible( paramView != null );
	}
	
	public View getParamView() {
		Browseable current = getCurrent();
		if ( current instanceof AreaNode )
			return (( AreaNode ) current).getParamView();
		else
			return null;
	}

	public void clear( ActionEvent e, View parentWindow ) throws Exception {
		// Empties the displayed list in place.
		getCollection().clear();
		redisplay();
	}
	
	public void file( ActionEvent ev, View view ) throws Exception {
		// Saves the entries as a new collection document and puts a link to it on the personal
		// clipboard, unless that link is already there.
		CollectionDocument filed = createCollectionDocument(); 
		filed.save( true );
 		Value linkValue = new Value( filed.createDocumentLink() );
 		ClipboardDocument clipboard = application.getPersonalClipboard();
 		if ( !clipboard.contains( linkValue ) )
 			clipboard.addAndSave( linkValue );
	}
	
	public void report( ActionEvent ev, View view ) throws Exception {
		ReportManager reportManager = application.getComponentOfType( ReportManager.class );
		// The collection document passed to the report selection view is never saved.
		CollectionDocument collectionDocument = createCollectionDocument();
		View reportView = reportManager.createReportSelectionView(
				new DefaultReportSelection( reportManager, collectionDocument, OutputFormat.DEFAULT ),
				collectionDocument );
		application.show( reportView );
	}

	private CollectionDocument createCollectionDocument() {
		CollectionDocument collectionDocument = new CollectionDocumentImpl( application, true );
		collectionDocument.getCollection().addAll( getCollection() );
		collectionDocument.setDatastore( application.getDefaultDatastore() );
		collectionDocument.setTemplate( application.getTemplate( 
				application.getDefaultDatastore(),
				"Collection" ) );
		return collectionDocument;
	}
	
}
