/*
 * Reloads import configurations by running, as classes through BshUtils, each script in the
 * scripts directory whose name matches Importer_*.java. Every script receives one shared set of
 * context parameters built from the application. Failures are recorded under PROBLEM_DOMAIN, where
 * getProblems reads them back.
 */
package com.cyteto.v20.importing.base;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.problems.Problem;
import com.cyteto.v20.problems.ProblemRegistry;
import com.cyteto.v20.scripting.bsh.BshUtils;
import com.cyteto.v20.scripting.bsh.ContextParameters;
import com.cyteto.v20.util.FileUtils;

import java.io.File;
import java.util.Set;

public class BshConfigurations extends ImportConfigurations implements ApplicationComponent {

	public static final String PROBLEM_DOMAIN = "bsm.importing.bsh";

	private Application application;

	public BshConfigurations( Application application ) {
		this.application = application;
	}

	@Override
	public void reload() {
		try {
			// Problems are cleared first, so after a reload the registry lists only failures from
			// this run.
			ProblemRegistry.getInstance().clearProblems( PROBLEM_DOMAIN );
			ContextParameters contextParameters = new ContextParameters( application );
			String dir = Fullname.fullname( "scripts" );
			String[] fileNames = FileUtils.dir( dir + "/Importer_*.java" );
			for ( String fileName : fileNames ) {
				try {
					BshUtils.runAsClass( new File( dir + "/" + fileName ), contextParameters, true );
				} catch (Exception ex) {
					String message = "Error while executing import configuration '" + fileName + "'";
					ProblemRegistry.getInstance().addProblem( PROBLEM_DOMAIN, fileName, message, ex );
					application.log( ex, message );
				}
			}
		} catch (Exception ex) {
			// Reached when listing the directory or building the context parameters fails. Nothing
			// is added to the problem registry in that case.
			application.log( ex, "Error while loading and executing import configurations" );
		}
	}


	public static Set<Problem> getProblems() {
		return ProblemRegistry.getInstance().getProblems( PROBLEM_DOMAIN, true );
	}

}
