package com.cyteto.v20.datastore;

/**
 * Action that can be performed on a document.
 * 
 */
public enum PersistenceAction {

  /**
   * Insert a document into a datastore.
   */
  Insert,
  
  /**
   * Update a document in a datastore.
   */
  Update,
  
  /**
   * Delete a document from a datastore.
   */
  Delete

}
