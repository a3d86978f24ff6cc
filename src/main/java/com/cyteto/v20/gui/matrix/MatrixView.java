/*
 * Shows a MatrixDataModel as an editable grid. reloadData copies each present cell into the view's
 * document as field "Matrix_x_y", with display properties taken from MatrixViewConfig. update
 * rebuilds the layout: axis labels, then one field or blank space per cell in the MATRIX table.
 * save copies edited values back by recovering x and y from each field's grid position, then
 * saves, reloads and rebuilds. reload does the same steps but skips copying the edits back.
 */
package com.cyteto.v20.gui.matrix;

import com.cyteto.bsm.api.document.SubType;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.common.constants.DurationFormat;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.ActionListenerHelper;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Iterator;

/**
 * GUI to manage a matrix of data (controlled by a MatrixDataModel).
 * 
 */
public class MatrixView 
	extends View
{

	private MatrixDataModel model;
	private MatrixViewConfig config;
	/**
	 * Name of the layout table that holds every matrix label, field and spacer.
	 */
	public final static String MATRIX_TABLE = "MATRIX";
	private ActionListenerHelper actionListenerHelper = new ActionListenerHelper( this );
	private final static String RAV_NAME = "MatrixView.rav";
	private RapidView rapidView;
	private VisualConfig visualConfig;
	/**
	 * Recorded from the MATRIX table geometry on each update.
	 */
	private int matrixX;
	private int matrixY;

	public MatrixView( Application application, MatrixDataModel matrixDataModel, MatrixViewConfig viewConfig, VisualConfig visualConfig )
		throws IOException
	{
		super( application );
		model = matrixDataModel;
		config = viewConfig;
		this.visualConfig = visualConfig;
		
		// The layout comes from the RAV_NAME resource and is installed again on every update.
		rapidView = new RapidView( application, this, RAV_NAME );
		
		setCaption( viewConfig.getCaption() );
		setActionListener( actionListenerHelper );
		// The document must hold the cell values before update creates the fields that show them.
		reloadData();
		
		// X is checked first, so when both axes are empty only the X error is shown.
		if( model.getXCount() == 0 ) {
			updateError( new LocalizedString( "Error", "X axis has no entries" ) );
		}
		else if( model.getYCount() == 0 ) {
			updateError( new LocalizedString( "Error", "Y axis has no entries" ) );
		}
		else {
			update();
		}
		
	}
	
	private void updateError( LocalizedString errorMessage ) {
		// Clearing first makes the error replace any grid already shown.
		clear();
		showError( errorMessage );
	}

	private void update() {

		// Every update rebuilds the whole view: it clears it and installs the layout again before
		// adding cells.
		clear();
		rapidView.install( this );
		matrixX = get( MATRIX_TABLE ).getGeometry().getX();
		matrixY = get( MATRIX_TABLE ).getGeometry().getY();

		getDocument( true );
		
		// Labels horizontal
		addLabel( new Geometry( model.getXCount(), 1, 1, 0 ), model.getXAxisCaption(), MATRIX_TABLE ).setBold( true );
		// The last two Geometry arguments are column and row. Column 0 holds the Y captions and
		// row 0 the axis caption, so column header x sits at (1+x, 1).
		for( int x = 0; x < model.getXCount(); x++ ) {
			ViewComponent c = addLabel( new Geometry( 1, 1, 1+x, 1 ), model.getXCaption( x ), MATRIX_TABLE );
			c.setBackgroundColor( visualConfig.getListHeaderColor() );
		}
		
		// Labels vertical
		addLabel( new Geometry( 1, 1, 0, 1 ), model.getYAxisCaption(), MATRIX_TABLE ).setBold( true );
		for( int y = 0; y < model.getYCount(); y++ ) {
			addLabel( new Geometry( 1, 1, 0, 2+y ), model.getYCaption( y ), MATRIX_TABLE )
				.setBackgroundColor( visualConfig.getListHeaderColor() );
		}
		
		// Elements
		for( int x = 0; x < model.getXCount(); x++ ) {
			for( int y = 0; y < model.getYCount(); y++ ) {
				// Cell (x, y) sits at column 1+x, row 2+y. For example, cell (3, 0) goes to column
				// 4, row 2.
				final Geometry geometry = new Geometry( 1, 1, 1+x, 2+y ); 
				if( model.has( x, y ) ) {
					// Must match the name reloadData used, so the field shows that document value.
					String fieldName = "Matrix_" + x + "_" + y;
					ViewComponent c = addField( 
						geometry, 
						fieldName, 
						MATRIX_TABLE );
					// Rows alternate by y: even rows are white, odd rows take the second shaded
					// color.
					c.setBackgroundColor( 
						y % 2 == 0 ? 
								Color.WHITE : 
								visualConfig.getShaded2Color() );
						
				}
				else {
					// Placeholder for cells the model does not have
					addSpace( geometry, MATRIX_TABLE );
				}
			}
		}
		
		((LabelComponent)get( "Icon" )).setImage( config.getIcon() != null ? config.getIcon() : "editmode_i1_48.gif" );
		((LabelComponent)get( "L1" )).setCaption( config.getCaption() );
		
		// Shows the components that were just rebuilt.
		redisplay();
		
	}
	
	public void save( ActionEvent actionEvent, View view ) {
		// Copies the edits into the model first so that model.save includes them.
		storeData();
		try {
			model.save();
		} catch (ApplicationException ex) {
			application.show(ex);
		} catch (DatastoreException ex) {
			application.show(ex);
		}
		model.reload();
		reloadData();
		update();
	}

	private void storeData() {
		// Only FIELD components are visited, so labels and spacers are never written back to the
		// model.
		Iterator i = getAll( FIELD, MATRIX_TABLE ).iterator();
		while( i.hasNext() ) {
			ViewComponent viewComponent = (ViewComponent)i.next();
			// Reverses the offsets used in update. A field at column 4, row 2 maps back to cell
			// (3, 0).
			int x = viewComponent.getGeometry().getX() - 1;
			int y = viewComponent.getGeometry().getY() - 2;
			model.set( 
				x,
				y,
				document.getValue( viewComponent.getName() ) );
		}
	}
	
	/**
	 * Unlike save, this skips storeData, so any edits are dropped.
	 */
	public void reload( ActionEvent actionEvent, View view ) {
		model.reload();
		reloadData();
		update();
	}

	/**
	 * Loads model data into current document.
	 */
	public void reloadData() {
		Document document = getDocument();
		Integer textColumnsX = config.getTextColumnsX();
		// Clearing first means a cell the model no longer has leaves no stale value behind.
		document.clear();
		for( int x = 0; x < model.getXCount(); x++ ) {
			for( int y = 0; y < model.getYCount(); y++ ) {
				if( model.has( x, y ) ) {
					String fieldName = "Matrix_" + x + "_" + y;
					document.addValue( fieldName, new Value( model.get( x, y ) ), false );
					document.setProperty( fieldName, "ShowUnit",  new Value( false ) );
					// A DURATION subtype is not written here. It is set only by the HOURS, DAYS
					// and HOURS_AND_DAYS branches below.
					if(   config.getSubType() != null
					   && config.getSubType() != SubType.DURATION 
					) {
						document.setProperty( fieldName, "SubType", new Value( config.getSubType().getName() ) );
					}
					// HOURS shows hours only, DAYS shows days only, HOURS_AND_DAYS shows both, and
					// HOURS_DECIMAL sets only a precision of 2.
					if( config.getDurationFormat() != null ) {
						if( config.getDurationFormat() == DurationFormat.HOURS ) {
							document.setProperty( fieldName, "SubType", new Value( config.getSubType().getName() ) );
							document.setProperty( fieldName, "ShowHours",  new Value( true ) );
							document.setProperty( fieldName, "ShowDays",  new Value( false ) );
						}
						else if( config.getDurationFormat() == DurationFormat.HOURS_DECIMAL ) {
							document.setProperty( fieldName, "Precision",  new Value( 2 ) );
						}
						else if( config.getDurationFormat() == DurationFormat.DAYS ) {
							document.setProperty( fieldName, "SubType", new Value( config.getSubType().getName() ) );
							document.setProperty( fieldName, "ShowHours",  new Value( false ) );
							document.setProperty( fieldName, "ShowDays",  new Value( true ) );
						}
						else if( config.getDurationFormat() == DurationFormat.HOURS_AND_DAYS ) {
							document.setProperty( fieldName, "SubType", new Value( config.getSubType().getName() ) );
							document.setProperty( fieldName, "ShowHours",  new Value( true ) );
							document.setProperty( fieldName, "ShowDays",  new Value( true ) );
						}
					}
					
					// A null width leaves TextColumns unset, so each field keeps its default
					// width.
					if( textColumnsX != null ) {
						document.setProperty( fieldName, "TextColumns", new Value( textColumnsX.intValue() ) );
					}
				}
			}
		}
	}
	
}
