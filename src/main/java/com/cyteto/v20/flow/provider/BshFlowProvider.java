package com.cyteto.v20.flow.provider;

import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.flow.Flow;
import com.cyteto.v20.flow.FlowManager;
import com.cyteto.v20.flow.FlowProvider;
import com.cyteto.v20.scripting.bsh.BshUtils;
import com.cyteto.v20.scripting.bsh.ContextParameters;
import com.cyteto.v20.util.FileUtils;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.picocontainer.Startable;

/**
 * A flow provider for configurations in Java format, which means that
 * there are one or more configuration files that define the flows.
 */
public class BshFlowProvider implements FlowProvider, Startable {


	/**
	 * Static, so every instance and the static add method share one registry; scripts register
	 * here through add.
	 */
	private static Map<String, Flow> flows = new HashMap();
	private boolean flowsLoaded = false;


	/**
	 * Register us with the flow manager.
	 */
	public BshFlowProvider( FlowManager flowManager ) {

		flowManager.addProvider( this );

	}


	/**
	 * Loading is lazy: the scripts run on the first call after construction or after reload.
	 */
	@Override
	public Collection<Flow> getFlows() {

		if( ! flowsLoaded ) {
			loadFlows();
		}

		return flows.values();
	}


	@Override
	public void reload() {

		// Only marks the flows stale; the scripts are run again on the next getFlows call.
		flowsLoaded = false;

	}


	private void loadFlows() {

		// The flag is set before the scripts run, so a script that calls getFlows does not start
		// loading again. A failed load is not retried until reload.
		flows.clear();
		flowsLoaded = true;

		Server server = Server.getServer();
		try {
			ContextParameters contextParameters = new ContextParameters(
				server );

			// Runs every file matching Flow_*.java in the scripts directory. A failure in one file
			// is logged and the remaining files still run.
			String dir = Fullname.fullname( "scripts" );
			String[] fileNames =
				FileUtils.dir( dir + "/Flow_*.java" );

			for( int i = 0; i < fileNames.length; i++ ) {
				try {
					BshUtils.runAsClass(
						new File( dir + "/" + fileNames[ i ] ),
						contextParameters );
				} catch( Exception ex ) {
					server.log( ex, "Error while executing import "
						+"configurations '" + fileNames[ i ] + "'"  );
				}
			}

		} catch( Exception ex ) {
			server.log( ex, "Error while loading and executing"
				+" import configurations"  );
		}

	}


	@Override
	public void start() {



	}


	@Override
	public void stop() {



	}


	/**
	 * Method to be called from the Bsh scripts in order to register a
	 * flow with the provider.
	 */
	public static void add( Flow flow ) {

		flows.put( flow.getName(), flow );

	}


}
