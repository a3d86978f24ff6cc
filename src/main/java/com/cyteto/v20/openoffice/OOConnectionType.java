/*
 * Registers a server collection named OOConnectionType and fills it with one value per Type
 * constant, each named exactly as its constant.
 */
package com.cyteto.v20.openoffice;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.document.Value;

import org.picocontainer.Startable;

public class OOConnectionType extends SimpleServerCollection implements Startable, ServerComponent {

  public enum Type {
    BOOTSTRAP,
    SOCKET,
    DEBUG;
  }

  public static String NAME = "OOConnectionType";

  public OOConnectionType( ServerCollectionManager serverCollectionManager ) {
    super( serverCollectionManager, NAME );
    // Values carry the constant names, so Type.valueOf can map a stored choice back to its
    // constant.
    for ( Type type : Type.values() ) {
      add( new Value(type.name()) );
    }
  }


  /**
   * Start and stop do nothing because the collection is complete once constructed.
   */
  @Override
  public void start() {

  }

  @Override
  public void stop() {
    
  }
}
