package com.cyteto.v20.application.components.impl;

import com.cyteto.v20.access.EmployeeDirectory;
import com.cyteto.v20.application.components.ApplicationComponents;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.collab.DocumentBackendManager;
import com.cyteto.v20.figures.base.BuiltInFigureSources;
import com.cyteto.v20.figures.base.BuiltInFigureTypes;
import com.cyteto.v20.gui.gui5.teamcalendar.DocumentTeamCalendarBackend;

import java.util.Set;

/**
 * Application components of the plain BSM application. It brings no
 * components beyond those ServerConfig registers, but for the figure
 * types and sources of the server's own script and Java figures,
 * the calendar backend, which CalDAV publishes, the directory service
 * over Employee documents and the gui-5 team calendar backend. An
 * application built on BSM names its own implementation in
 * application.properties.
 */
public class BSMApplicationComponents implements ApplicationComponents {
	
	
	@Override
	public AbstractComponentRepository getApplicationRepository() {
		return new ApplicationRepository();
	}
	
	
	
	@Override
	public AbstractComponentRepository getServerRepository() {
		return new ServerRepository();
	}
	
	
	
	private static class ServerRepository extends EmptyRepository {
		
		private static final long serialVersionUID = 1L;
		
		ServerRepository() {
			super( true );
		}
		
		@Override
		protected void addClasses( Set<Class<? extends Component>> classes ) {
			classes.add( BuiltInFigureTypes.class );
			classes.add( BuiltInFigureSources.class );
			classes.add( EmployeeDirectory.Registration.class );
		}
		
	}
	
	
	
	private static class ApplicationRepository extends EmptyRepository {
		
		private static final long serialVersionUID = 1L;
		
		ApplicationRepository() {
			super( false );
		}
		
		@Override
		protected void addClasses( Set<Class<? extends Component>> classes ) {
			classes.add( DocumentBackendManager.class );
			classes.add( EmployeeDirectory.Registration.class );
			classes.add( DocumentTeamCalendarBackend.class );
		}
		
	}
	
	
	
	private static class EmptyRepository extends AbstractComponentRepository {
		
		private static final long serialVersionUID = 1L;
		
		private boolean serverContext;
		
		EmptyRepository( boolean serverContext ) {
			this.serverContext = serverContext;
		}
		
		@Override
		protected void addClasses( Set<Class<? extends Component>> classes ) {
		}
		
		@Override
		public boolean isServerContext() {
			return serverContext;
		}
		
		@Override
		public boolean isClientContext() {
			return false;
		}
		
	}
	
}
