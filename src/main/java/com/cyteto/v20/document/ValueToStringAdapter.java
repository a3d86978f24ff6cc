package com.cyteto.v20.document;

/**
 * Simple value to string adapter
 */

public class ValueToStringAdapter
  implements ValueToObjectAdapter {

  /**
   * Default constructor: nothing to do
   */
  public ValueToStringAdapter() {

    super();
  }

  /**
   * @see com.cyteto.v20.document.ValueToObjectAdapter#getObject(com.cyteto.v20.document.Value)
   */
  public Object getObject( Value value ) {

    // This returns the value's string form; a null value is not checked for here.
    return value.stringValue();
  }
}
