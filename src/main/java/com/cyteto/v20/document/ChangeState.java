package com.cyteto.v20.document;

/**
 * State of a document
 * 
 */
public enum ChangeState {
  
  /**
   * A document that was created in memory but not yet saved on disk
   */
  New,
  
  /**
   * A document where changes need to be save on disk
   */
  NeedInsert,
  
  /**
   * A document in memory that contains changes that need 
   * to be written on disk.
   */
  NeedUpdate,
  
  /**
   * A document in memory that is identical with the
   * version on disk. The document should not be changed.
   */
  Saved;
  
  /**
   * Only states that still need writing; New is excluded until the document is changed.
   */
  public boolean needSave() {
    return this == NeedInsert || this == NeedUpdate;
  }
    
  /**
   * Is this document already persistent, or not?
   */
  public boolean isPersistent() {
    return this == NeedUpdate || this == Saved;
  }
  
  /**
   * Is this document to be persistent, or not?
   */
  public boolean notPersistent() {
    return !isPersistent();
  }
  
  
  /**
   * Helper to transition from legacy document model.
   */
  public static ChangeState forLegacy( byte legacy ) {
    if( legacy == Document.NEW ) {
      return NeedInsert;
    } else if( legacy == Document.CHANGED ) {
      return NeedUpdate;
    } else {
      return Saved;
    }
  }
  
  /**
   * New and NeedInsert both map to 0, so New does not survive a round trip through forLegacy.
   */
  public byte toLegacy() {
    if( this == New ) {
      return Document.NEW;
    } else if( this == NeedInsert ) {
      return Document.NEW;
    } else if( this == NeedUpdate ) {
      return Document.CHANGED;
    } else {
      return Document.SAVED;
    }
  }
  
  /**
   * Between New and NeedInsert, and NeedUpdate and Saved.
   */
  public ChangeState wasChanged() {
    if( notPersistent() ) {
      return NeedInsert;
    } else {
      return NeedUpdate;
    }
  }
  
  /**
   * If the document has not been changed
   */
  public ChangeState setUntouched() {
    if( notPersistent() ) {
      return New;
    } else {
      return Saved;
    }
  }

}
