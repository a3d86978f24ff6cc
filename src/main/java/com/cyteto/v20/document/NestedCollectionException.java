package com.cyteto.v20.document;

/**
 * This exception is thrown when a compose method is used on a Collection
 * representing a select.
 */
public class NestedCollectionException extends CollectionException {


  /**
   * Thrown when a compose method is used on a collection that represents a select.
   */
  public NestedCollectionException() {
    super();
  }


  public NestedCollectionException(String message) {
    super(message);
  }


}
