/*
 * Joins the messages of all registered plugins into one comma-separated LocalizedString and counts
 * them, caching both per transaction. Each getter first calls checkUpToDate, which recomputes only
 * when the current transaction's timestamp differs from the cached one.
 */
package com.cyteto.v20.build.menu.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.build.menu.MenuMessage;
import com.cyteto.v20.build.menu.MenuMessagePlugin;
import com.cyteto.v20.datastore.Transaction;
import com.cyteto.v20.locale.LocalizedString;

import java.util.HashSet;
import java.util.Set;

public class MenuMessageImpl implements MenuMessage,
    ApplicationComponent {


  /**
   * A set, so adding a plugin equal to one already present has no effect. HashSet does not define
   * its iteration order, and that order decides the order of the joined messages.
   */
  private Set<MenuMessagePlugin> plugins = new HashSet<>();
  private Application application;

  /**
   * -1 makes the first call recompute, unless the transaction timestamp is itself -1.
   */
  private long timestamp = -1;
  private LocalizedString messages;
  private int messageCount;



  public MenuMessageImpl( Application application ) {
    this.application = application;
  }



  @Override
  public LocalizedString getMessages() {
    checkUpToDate();
    return messages;
  }



  @Override
  public int getMessageCount() {
    checkUpToDate();
    return messageCount;
  }



  @Override
  public void add( MenuMessagePlugin plugin ) {
    // A plugin added during a transaction is not reflected until the timestamp changes.
    plugins.add( plugin );
  }



  private void checkUpToDate() {
    Transaction transaction = application.currentTransaction();
    long transactionTime = transaction.getTimestamp();

    if ( transactionTime != timestamp ) {
      // Transaction is a new one: update messages
      timestamp = transactionTime;
      // Example: plugins returning "a", null and "b" give a count of 2 and "a, b" (in set order).
      // When no plugin returns a non-null message, messages stays null.
      messages = null;
      messageCount = 0;
      for ( MenuMessagePlugin plugin : plugins ) {
        LocalizedString message = plugin.getMessage();
        if ( message != null ) {
          messageCount++;
          if ( messages == null ) {
            messages = new LocalizedString( message );
          } else {
            messages.append( new LocalizedString( null, ", " ) );
            messages.append( message );
          }
        }
      }
    }
  }


}
