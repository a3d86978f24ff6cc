/*
 * Shows a window that lists the flow manager's flow names, each with a button to start it. The
 * constructor installs the layout from RAV_FILE through RapidView, sets actionHelper as the action
 * listener, fills the list with update and then shows the view. update rebuilds all rows in the
 * FLOW_TABLE group from FlowManager.getNames. reload refreshes scripts and flows, then rebuilds
 * the rows.
 */
package com.cyteto.v20.flow.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.InstantiatingComponent;
import com.cyteto.v20.flow.FlowManager;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.scripting.bsh.BshUtils;
import com.cyteto.v20.util.ActionListenerHelper;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Collection;
import java.util.TreeSet;

public class FlowManagerView extends View implements ApplicationComponent, InstantiatingComponent {


	public static final String RAV_FILE = "FlowManager.rav";

	public static final String FLOW_TABLE = "tFlows";


	/**
	 * Created with this view and installed as its action listener in the constructor.
	 */
	public ActionListenerHelper actionHelper = new ActionListenerHelper( this );

	private FlowManager flowManager;


	public FlowManagerView( Application application, FlowManager flowManager )
	  throws ApplicationException, IOException {

		super( application );

		this.flowManager = flowManager;

		// The layout must be installed before update, which adds rows to the FLOW_TABLE group.
		RapidView rapidView = new RapidView( application, this, RAV_FILE );
		rapidView.install( this );

		setActionListener( actionHelper );
		setName( "FlowManager" );

		// Runs after flowManager is assigned, since update reads its names.
		update();

		application.show( this );

	}

	private void update() {


		// Removes every row from the previous call so that repeated updates do not duplicate
		// entries; getAll may return null, so it is checked.
		Collection<ViewComponent> oldComponents = getAll(
		  (byte) -1, FLOW_TABLE );
		if ( oldComponents != null ) {
			for ( ViewComponent component: oldComponents ) {
				removeComponent( component, null );
			}
		}


		Geometry geometry = new Geometry( 1, 1, 0, 0 );
		// The TreeSet sorts names and drops duplicates, so names {"b","a","b"} give two rows, "a"
		// then "b". Each name gets a label and a start button, with next() between them and
		// newLine() after the button.
		for ( String flowName: new TreeSet<String>( flowManager.getNames() ) ) {
			addLabel( geometry, flowName, FLOW_TABLE );
			geometry = geometry.next();
			addButton(
			  geometry,
			  null,
			  "performArrow_i1_16.gif",
			  Phrase.start( Loc.name("Flow") ),
			  "actionEvent:Start_"+flowName,
			  FLOW_TABLE );
			geometry = geometry.newLine();
		}

	}




	public void start( ActionEvent event, View sender, String suffix ) {
		// The suffix is passed unchanged as the flow name.
		FlowManager.startFlow( suffix, this );
	}

	public void reload( ActionEvent event, View sender ) {
		// Scripts are reloaded first, then the flows, then the rows are rebuilt to match the new
		// names.
		BshUtils.reloadScripts();
		flowManager.reload();
		update();
	}

}
