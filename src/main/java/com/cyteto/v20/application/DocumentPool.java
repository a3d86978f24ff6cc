/*
 * Declares a pool of document links per datastore, with a map of related links passed along on
 * put, get and remove. The pool can also be listed by type, sized, cleared, reloaded and switched
 * on or off.
 */
package com.cyteto.v20.application;

import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.document.DocumentLink;

import java.util.List;
import java.util.Map;

public interface DocumentPool
  {

  public void put( DocumentLink link, Map<String, DocumentLink> links, Datastore datastore );

  public DocumentLink get( Datastore datastore, DocumentLink link, Map<String, DocumentLink> links );

  public List getByType( Datastore datastore, String type );
  
  public void remove( DocumentLink link, Map<String, DocumentLink> links );

  public int size();
  
  public void clear();
  
  public void reload();
  
  public void activate( boolean activate );
  }
