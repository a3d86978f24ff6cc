package com.cyteto.v20.datastore.filter.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.filter.FilterUtils;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.view.ParentComponent;
import com.cyteto.v20.locale.LocalizedString;

import java.awt.event.ActionEvent;
import java.io.IOException;

/**
 * A simple viewer for collections with only a simple filter for filtering down the collection.
 * Shows the configured filter view(s) and a quick button to filter.
 * The list / enclosed collection is set up as a specific view and the user is simply asked to
 * select values to return.
 */
public class SimpleFilterSelector extends View implements ExtendedActionListener {

	private static final String RAV_FILE = "SimpleFilterSelector.rav";
	
	private FilterView filterView;
	private ExtendedActionListener callerListener;
	
	/**
	 * @param app
	 * @param targetField Field whose allowed document type provides the template to filter
	 * @param callerListener
	 */
	public SimpleFilterSelector(Application app,
			DocumentField targetField,
			ExtendedActionListener callerListener) {
		
		super(app);
		
		this.callerListener = callerListener;
		
		DocumentTemplate type = app.getTemplate(targetField.getAllowedDocumentType());
		// With no template or no filter fields the constructor shows an error and returns early,
		// leaving filterView null.
		if( type == null || !FilterUtils.containsFilters(type) ) {
			
			showError(
					new LocalizedString(
							"Error",
							"No filter is defined for '$0'",
							type==null ? "-" : (Object)type ));
			
			return;
			
		}
		
		// rav
		try {
			
			RapidView rv = new RapidView(app,this,RAV_FILE);
			rv.install(this);
			
		}
		catch(IOException ioex) {
			app.log(ioex);
		}
		
		getDocument(true);
		
		this.setActionListener(this);
		
		// The result list is a type 7 field with editing actions hidden, so the dialog only allows
		// selection.
		document.addValue("Collection", Value.COLLECTION);
		document.setProperty( "Collection", "AllowedDocumentType", type.getType() );
		document.setProperty( "Collection", "ShowNew", false );
		document.setProperty( "Collection", "ShowFind", false );
		document.setProperty( "Collection", "ShowListTag", true );
		document.setProperty( "Collection", "ShowCut", false );
		document.setProperty( "Collection", "ShowPaste", false );
		document.setProperty( "Collection", "ShowRemove", false );
		document.setProperty( "Collection", "ShowDelete", false );
		document.setProperty( "Collection", "ShowQuicksearch", false );
		
		// filter view
		filterView = new FilterView(app,type);
		((ParentComponent)get("FilterView")).setSubView(filterView);

		redisplay();
		
	}
		
	
	@Override
	public void actionPerformed(ActionEvent e) throws Exception {

		String cmd = e.getActionCommand();
		// Runs the filter and replaces the list contents with the query result.
		if( cmd.equals("Filter") ) {
			
			Query q = filterView.createExecution().getQuery();

			CollectionDocument result = application.perform(q);
			
			document.setValue( "Collection", result.getCollection() );
			
			redisplay();
			
		}		
		else if( cmd.equals("Cancel") ) {

			application.close(this);
			
		}		
		else if( cmd.equals("FilterSelect") ) {
			
			if( this.getSelectedValues().size()==0 ) {
				showInfo( new LocalizedString("Error","Please select at least one entry") );
			}
			else {
				// Closing first means the caller's listener runs after the dialog is gone, while
				// getSelectedValues still reads this document.
				application.close(this); // close first, then action
				callerListener.actionPerformed(e);
			}

		}		
		
	}
	
	/**
	 * Selected entries of the result list.
	 */
	public ValueList getSelectedValues() {
		return document.collectionValue("Collection").getSelected();
	}
	
	
}
