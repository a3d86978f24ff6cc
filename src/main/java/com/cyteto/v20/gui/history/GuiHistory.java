package com.cyteto.v20.gui.history;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.util.Text4000;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class holds a history of guiactions. Those are e.g. openening a new document, performing a menuaction etc.
 * Basically, every action that might result in a new or updated gui. (Ok, not every action, really, e.g. selecting a
 * row etc.).
 */
public class GuiHistory implements Iterable<GuiAction>, ApplicationComponent {

  /**
   * Tried in order when reading an entry; the first whose unpersistable() accepts the text wins.
   */
  protected static List<GuiAction> unpersisters = new ArrayList<GuiAction>();

  static {
       unpersisters.add( new NotAvailableAction() );
       unpersisters.add( OpenDocumentAction.createUnpersister() );
       unpersisters.add( MenuAction.createUnpersister() );
  }

  private List<Text4000> history;

  private int maxSize = 40;

  private Application application;

  public GuiHistory ( Application application ) {
    this.application = application;
    // History is kept per user in server data, so it outlives this component and is shared by
    // every GuiHistory of the same user.
    String key = GuiHistory.class.getName() + "_" + application.getUserId();
    synchronized ( GuiHistory.class ) {
      history = (List) Server.getServer().getData( key );
      if ( history == null ) {
        history = new ArrayList<Text4000>();
        Server.getServer().putData( key, history );
      }
    }
  }

  /**
   * Stores a guiaction in the history
   */
  public void toHistory ( GuiAction action ) {
    synchronized ( history ) {
    while ( history.remove( action.persist() ) ); // remove all occurances
    // Persisted twice because the list holds text, not actions; the earlier loop removes every
    // equal text so each entry appears once.
    history.add( 0, action.persist() );
    // newest entries are at the front, so drop the oldest from the end
    while ( history.size() > maxSize ) {
      // Keeps at most maxSize (40) entries; the oldest sit at the end.
      history.remove( history.size() - 1 );
    }
    }
  }

  /**
   * Returns an iterator over the guiactions in this history. Please note that failing to unpersist a guiaction is logged
   * but ignored.
   */
  @Override
  public Iterator<GuiAction> iterator () {
    // Built eagerly, so the returned iterator is a snapshot and later history changes do not
    // affect it.
    List<GuiAction> iterator = new ArrayList<GuiAction>();
    List<Text4000> persistents;
    synchronized ( history ) {
      persistents = new ArrayList<Text4000>( history );
    }
    for ( Text4000 persistent : persistents ) {
      try {
        GuiAction action = unpersist( persistent );
        // Entries no unpersister accepts are skipped silently.
        if ( action != null ) {
          iterator.add( action );
        }
      } catch ( Exception ex ) {
        BsmLogger.logger.fatal( "Error while unpersisting gui action: '" + persistent.getText(), ex );
      }
    }
    return iterator.iterator();
  }
  
  private GuiAction unpersist ( Text4000 persistent ) throws Exception {
    for ( GuiAction unpersister : unpersisters ) {
      // Returns null when no unpersister accepts the text.
      if ( unpersister.unpersistable( persistent.getText() ) ) {
        return unpersister.unpersist( application, persistent.getText() );
      }
    }
    return null;
  }

  public static GuiHistory getInstance ( Application application ) {
    return application.getComponentOfType( GuiHistory.class );
  }

  /**
   * Perform the guiaction with the supplied index.
   * @param index
   * @throws Exception
   */
  public void perform ( int index ) throws Exception {
      // A negative index is not checked here and reaches history.get.
      Text4000 persistent = null;
      synchronized ( history ) {
        if ( index < history.size() ) {
          persistent = history.get( index );
        }
      }
      if ( persistent != null ) {
        GuiAction action = unpersist( persistent );
        if ( action != null ) {
          action.perform( application );
          // Moves the performed action to the front of the history.
          toHistory( action );
        }
      }
  }

  public int size () {
    synchronized ( history ) {
      return history.size();
    }
  }
    
    

}
