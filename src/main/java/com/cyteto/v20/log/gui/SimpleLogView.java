/*
 * Renders each log message as a row with its localized level and its text, rebuilding the whole
 * view on every update. A limit cuts the list short and adds a button that lifts the limit.
 */
package com.cyteto.v20.log.gui;

import com.cyteto.v20.action.MicroCallback;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.log.LogMessage;

/** The LogView as a plain list: one row per message with its level and its text */
public class SimpleLogView
  extends LogView
{

  public SimpleLogView( Application application, Log newLog, boolean closeButton )
  {
    // A limit of 0 lists every message.
    this( application, newLog, closeButton, 0 );
  }

  /**
   * With a limit above 0 only that many messages are listed at first; a button lists the rest.
   */
  public SimpleLogView( Application application, Log newLog, boolean closeButton, int limitTo )
  {
    super( application, newLog, limitTo, closeButton );
    update();
  }

  private void update()
  {
    // The components are removed first, so a rebuild started by the Show more button does not
    // duplicate rows.
    this.clear();
    Geometry g = new Geometry();
    int shown = 0;
    for( LogMessage message : this.log )
    {
      // With a limit of 2, the third message finds shown == 2, so the button takes its place and
      // the loop stops. The callback sets the limit to 0 and rebuilds the view with every row.
      if( this.showMoreLimit > 0 && shown == this.showMoreLimit )
      {
        MicroCallback more = new MicroCallback( this )
        {
          @Override
          public void callback()
          {
            SimpleLogView.this.showMoreLimit = 0;
            update();
          }
        };
        addButton( g, Loc.system( "Show more" ), null, null, more, null );
        g = g.newLine();
        break;
      }
      if( message.getLevel() != null )
      {
        addLabel( g, message.getLevel().toLocalizedString() );
      }
      if( message.getMessage() != null )
      {
        // The text goes one cell to the right of g even when the level is missing, so texts stay
        // in one column.
        addLabel( g.next(), message.getMessage() );
      }
      g = g.newLine();
      shown++;
    }
    if( this.closeButton )
    {
      MicroCallback close = new MicroCallback( this )
      {
        @Override
        public void callback()
        {
          SimpleLogView.this.close();
        }
      };
      addButton( g, Loc.system( "Close" ), null, null, close, null );
    }
    redisplay();
  }

}
