/*
 * Holds per-transaction state: a start timestamp, counters, a key/value context, documents being
 * deleted, objects kept alive, and the work context, action reply and precaching. The constructor
 * increments the static concurrent count and updates its maximum; markFinished decrements the
 * count at most once and ends the trace. finalize calls markFinished if the caller did not. The
 * String-keyed get, put and remove use the current thread as the process, so those values are
 * scoped to the calling thread.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.ajax.ActionReply;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.WorkContext;
import com.cyteto.v20.datastore.caching.Precaching;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.trace.SessionTrace;
import com.cyteto.v20.trace.Tracing;
import com.cyteto.v20.trace.TransactionTrace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Transaction {
  
  
  public Transaction(
      String name,
      SessionTrace sessionTrace,
      long timestamp ) {
    
    this.name = name;
    this.timestamp = timestamp;
    
    this.counter = 0;
    this.subTransaction = 0;
    
    // Decremented only in markFinished, so a transaction that is never finished or finalized stays
    // counted.
    ++ concurrentTransactions;
    if( concurrentTransactions > maxConcurrentTransactions ) {
      
      maxConcurrentTransactions = concurrentTransactions;
      
    }
    
    running = true;
   
    if( Tracing.active ) {
      
      // A trace starts only if tracing is active at construction. Otherwise transactionTrace stays
      // null and markFinished skips ending it.
      transactionTrace = Tracing.startTransaction(
          sessionTrace, name, null, timestamp );
      
    }
  
  }
  
  
  
  public long getTimestamp() { return timestamp; }
  /**
   * Pre-increments, so the first call returns 1. getCounter reads the last value without changing
   * it; newSubTransaction works the same way.
   */
  public int count() { return ++ counter; }
  public int getCounter() { return counter; }
  public int newSubTransaction() { return ++ subTransaction; }
  public int getSubTransaction() { return subTransaction; }
  
  
  
  /**
   * The key is built from the process hash code and, for String keys, the key text; other keys
   * use their hash code, so different non-String keys with equal hash codes overwrite each other.
   */
  public void put( Object process, Object key, Object data ) {
    
    // The map is created lazily, so size reports 0 until the first put.
    if( context == null ) {
      
      context = new HashMap< String, Object >();
      
    }
    
    context.put( contextKey( process, key ), data );
    
  }
  
  
  
  private static String contextKey( Object process, Object key ) {
    
    // For example, process hash 42 with key "id" gives 42:"id, while an Integer key 7 gives 42:7.
    // The quote keeps the String "7" apart from a non-String key whose hash is 7. Processes with
    // equal hash codes share entries. A null process, or a null non-String key, throws
    // NullPointerException.
    return process.hashCode() + ":" +
        ( key instanceof String ? "\"" + key : String.valueOf( key.hashCode() ) );
    
  }
  
  
  
  public < T > T get( Object process, Object key ) {
    
    if( context == null ) {
      
      return null;
      
    }
    
    // Unchecked cast: a wrong T fails with ClassCastException at the caller's assignment, not
    // here.
    return ( T ) context.get(
        contextKey( process, key ) );
    
  }
  
  
  
  public void remove( Object process, Object key ) {
    
    if( context == null ) {
      
      return;
      
    }
    
    context.remove(
        contextKey( process, key ) );
    
  }
  
  
  
  public int size() {
    
    return context == null ? 0 : context.size();
    
  }
  
  
  
  public void setDeleting( Document document ) {
    
    if( deleting == null ) {
      
      deleting = new HashSet< DocumentLink >();
      
    }
    
    // Stores the link from createDocumentLink, while the Document overload of getDeleting looks up
    // new DocumentLink(document). A match therefore depends on DocumentLink equality treating both
    // links alike.
    deleting.add( document.createDocumentLink() );
    
  }
  
  
  
  public boolean getDeleting( DocumentLink documentLink ) {
    
    return
        deleting != null && deleting.contains( documentLink );
    
  }
  
  
  
  public boolean getDeleting( Document document ) {
    
    return
        deleting != null &&
        deleting.contains( new DocumentLink( document ) );
    
  }

  
  
  /**
   * Keeps a hard reference to the given object for the lifetime of this
   * transaction.
   * 
   * @param object Any object.
   */
  public void keepReferenced( Object object ) {
    
    if( hardReferences == null ) {
      
      hardReferences = new ArrayList< Object >();
      
    }
    
    // The list only grows; everything in it stays reachable as long as this transaction is.
    hardReferences.add( object );
    
  }
  
  
  
  /**
   * Does nothing. This class caches no documents, and getDocument below always returns null.
   */
  public void putDocument(
      String clientId, Document document ) {
    
    // empty
    
  }
  
  
  
  public void removeDocument(
      String clientId, DocumentLink documentLink ) {
    
    // empty
    
  }
  
  
  
  public Document getDocument(
      String clientId, DocumentLink documentLink ) {
    
    // empty
    return null;
    
  }
  
  
  
  protected void finalize() throws Throwable {
    
    // A fallback for transactions never finished explicitly. markFinished is guarded, so running
    // it again after an explicit finish does not decrement twice.
    markFinished();
    
  }
  

  
  public void markFinished() {
    
    if( transactionTrace != null ) {
      
      Tracing.endTransaction(
          transactionTrace, System.currentTimeMillis() );
      
      // Cleared so the trace is ended only once.
      transactionTrace = null;
      
    }
    
    if( running ) {
      
      // The running flag makes the decrement happen once per transaction.
      -- concurrentTransactions;
      running = false;
      
    }
    
  }
  
  
  
  public String toString() {
    
    StringBuffer result = new StringBuffer();
    result.append( "Transaction " );
    result.append( name );
    result.append( " running: " );
    result.append( running );
    result.append( " timestamp: " );
    result.append( timestamp );
    result.append( " concurrent now/max: " );
    // These counts are static, shared by every transaction, not values of this one.
    result.append( concurrentTransactions );
    result.append( "/" );
    result.append( maxConcurrentTransactions );
    
    return result.toString();
    
  }
  
  
  
  public long getLapTime() {
    
    // Milliseconds since the constructor timestamp. This is meaningful only if that timestamp came
    // from System.currentTimeMillis.
    return System.currentTimeMillis() - timestamp;
    
  }
  
  
  
  public void printLapTime( String text ) {
    
    System.out.println( text + " " + getLapTime() );
    
  }
  
  
  
  public void logLapTime( String text ) {
    
    BsmLogger.logger.fatal( text + " " + getLapTime() );
    
  }
  
  
  
  public < T > T get( String key ) {
    
    // The current thread is the process, so a value put by one thread is not found by another
    // thread using the same key.
    return get( Thread.currentThread(), key );
    
  }
  
  
  
  public void put( String key, Object data ) {
    
    put( Thread.currentThread(), key, data );
    
  }
  
  
  
  public WorkContext getWorkContext() {
    
    return workContext;
    
  }
  
  
  
  public void setWorkContext( WorkContext workContext ) {
    
    this.workContext = workContext;
    
  }
  
  
  
  public ActionReply getActionReply() {
    
    return actionReply;
    
  }
  
  
  
  public void setActionReply( ActionReply actionReply ) {
    
    this.actionReply = actionReply;
    
  }
  

  
  public void remove( String key ) {
    
    remove( Thread.currentThread(), key );
    
  }
  
  
  
  public void setPrecaching( Precaching precaching ) {
    
    this.precaching = precaching;
    
  }
  
  
  
  public Precaching getPrecaching( boolean create ) {
    
    // Creates a Precaching only when asked to; getPrecaching() without an argument never creates
    // one and may return null.
    if( precaching == null && create ) {
      
      precaching = new Precaching();
      
    }
    
    return precaching;
    
  }
  
  
  
  public Precaching getPrecaching() {
    
    return precaching;
    
  }


  protected Map< String, Object > context;
  private long timestamp;
  private int counter;
  private int subTransaction;
  private Set< DocumentLink > deleting;
  private List< Object > hardReferences;
  private String name;
  private boolean running;
  /**
   * Public and static, so any code can read or change both counters.
   */
  public static int concurrentTransactions = 0;
  public static int maxConcurrentTransactions = 0;
  private ActionReply actionReply;
  public TransactionTrace transactionTrace;
  private WorkContext workContext;
  private Precaching precaching;
  
  
  public String getName() {
    return name;
  }
  
}
