package com.cyteto.v20.gui.constants;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.document.Value;

import org.picocontainer.Startable;

/**
 * Enumeration of toolbar buttons.<br>
 * <br>
 * The following collection is filled with the names of the enumeration
 * elements: ToolbarButton.
 */
public class ToolbarButton extends SimpleServerCollection implements Startable, ServerComponent {
  
  /**
   * Each constant's name() becomes one entry of the collection, in declaration order, so renaming
   * or reordering a constant changes the stored entries.
   */
  public static enum Type {
    Duplicate,
    SaveAndClose,
    Save,
    Reload,
    RecalculateFigures,
    Copy,
    Delete,
    Navigator,
    ToClipboard,
    History,
    Properties,
    Validate,
    AdditionalInformation,
    EditMode,
    Flyer,
    Forum,
    Mail,
    ExternalUrl,
    EventLog,
    WorkflowLog,
    StateChanges,
    EditLayout;
  };

  public static String NAME = "ToolbarButton";
   
  /**
   * Creates the collection and adds one entry per button type.
   */
  public ToolbarButton( ServerCollectionManager serverCollectionManager ) {
    super( serverCollectionManager, NAME );
    // One Value per button type is added, so the collection always holds exactly
    // Type.values().length entries.
    for( Type type : Type.values() ) {
      add( new Value( type.name() ) );
    }
  }

  @Override
  public void start() {
    // Intentionally left blank.
  }

  @Override
  public void stop() {
    // Intentionally left blank.
  }

}
