/*
 * Supplies per-row list actions: when a row's linked document returns false for booleanValue(
 * "Read"), that row gets the MarkAsRead action; all other rows get none.
 */
package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.list.ConditionalRowActions;
import com.cyteto.v20.gui.cgi.list.RowAction;
import com.cyteto.v20.locale.Loc;

import java.util.ArrayList;
import java.util.Collection;

public class MailRowActions implements ConditionalRowActions {
  
  
  /**
   * A single shared action instance is handed out for every qualifying row.
   */
  private static RowAction markAsReadAction = new RowAction( "MarkAsRead",
      "ok", Loc.name( "Mark"), "actionEvent:MarkAsRead");
  
  @Override
  public Collection<RowAction> getConditionalRowActions( View parentView, Value row) {
    Document d = row.documentLinkValue().checkDocument();
    Collection<RowAction> actions = new ArrayList<>();
    if ( !d.booleanValue( "Read")) {
      actions.add( markAsReadAction);
    }
    return actions;
  }

}
