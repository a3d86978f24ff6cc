/*
 * Registers a server collection named "OperandMode" that holds the two operand mode codes from
 * ValueBasedFormat, filled in the constructor; start and stop do nothing.
 */
package com.cyteto.v20.document.format;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.document.Value;

import org.picocontainer.Startable;

public class OperandMode extends SimpleServerCollection implements Startable, ServerComponent {


	public static final String NAME = "OperandMode";
	
	
	public OperandMode( ServerCollectionManager serverCollectionManager ) {
		super( serverCollectionManager, NAME );
		// TEXT (0) is added before EXPRESSION (1).
		add( new Value( ValueBasedFormat.TEXT ) );
		add( new Value( ValueBasedFormat.EXPRESSION ) );
	}

	
	@Override
	public void start() {
	}
	
	
	@Override
	public void stop() {
	}
	
	
}
