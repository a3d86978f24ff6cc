/*
 * Hands out rising int numbers per name, keeping the last number in one of three stores picked by
 * context: the server's data, this application's data, or the application's current transaction.
 * nextCounter reads through getCounter, adds one and writes back through setCounter, all under one
 * class-wide lock.
 */
package com.cyteto.v20.application.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Counters;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.common.Constants;
import com.cyteto.v20.datastore.Transaction;

public class ApplicationCounters implements Counters,ApplicationComponent
{
   private Application application;
   
   public ApplicationCounters( Application application )
   {
      this.application = application;
   }
   
   public int nextServerCounter( String counterName )
   {
      return nextCounter( Constants.SessionContext.SERVER, counterName );
   }
   
   public int nextApplicationCounter( String counterName )
   {
      // Uses the SESSION context, so the number lives in this application's own data rather than
      // the server's.
      return nextCounter( Constants.SessionContext.SESSION, counterName );
   }
   
   public int nextTransactionCounter( String counterName )
   {
      return nextCounter( Constants.SessionContext.TRANSACTION, counterName );
   }
   
   public int nextCounter( Constants.SessionContext context, String counterName )
   {
      // Read and write are held under one lock shared by all instances, so callers on one context
      // each get their own number.
      synchronized ( ApplicationCounters.class )
      {
         // An absent value reads as -1, so the first call for a name returns 0, the next 1, and so
         // on.
         int id = getCounter( context, counterName );
         id++;
         setCounter( context, counterName, id );
         return id;
      }
   }
   
   public int getCounter( Constants.SessionContext context, String counterName )
   {
      Integer counter = null;
      if ( context == Constants.SessionContext.SERVER )
      {
         // The stored value must be an Integer; any other type kept under the same name fails this
         // cast.
         counter = ( Integer ) Server.getServer().getData( counterName );
      }
      else if ( context == Constants.SessionContext.SESSION )
      {
         counter = ( Integer ) application.getData( counterName );
      }
      else
      {
         // Every context other than SERVER and SESSION, including TRANSACTION, reads from the
         // current transaction, keyed by this application.
         Transaction transaction = application.currentTransaction();
         counter = ( Integer ) transaction.get( application, counterName );
      }
      if ( counter == null ) return -1;
      else return counter.intValue();
   }
   
   public void setCounter(
      Constants.SessionContext context, String counterName, int value )
   {
      if ( context == Constants.SessionContext.SERVER )
      {
         Server.getServer().putData( counterName, new Integer( value ) );
      }
      else if ( context == Constants.SessionContext.SESSION )
      {
         application.putData( counterName, new Integer( value ) );
      }
      else
      {
         Transaction transaction = application.currentTransaction();
         transaction.put( application, counterName, new Integer( value ) );
      }
   }
   
}
