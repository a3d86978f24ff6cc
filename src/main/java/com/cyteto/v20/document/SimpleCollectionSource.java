/*
 * Serves a fixed, in-memory list of values as a collection source. Entries come from constructor
 * arguments or from later add calls. getValues returns that same list each time and ignores the
 * application, the context and the cache flag. The value type is always reported as string, even
 * for Value entries, and setFieldProperty refuses with an exception.
 */
package com.cyteto.v20.document;

import com.cyteto.v20.application.Application;

public class SimpleCollectionSource implements CollectionSource {


  private byte valueType;
  private ValueList values;


  public SimpleCollectionSource( String... entries ) {
    values = new ValueList();
    this.valueType = Value.STRING;
    for ( String entry : entries ) {
      add( entry );
    }
  }


  public SimpleCollectionSource( Iterable<Value> entries ) {
    values = new ValueList();
    this.valueType = Value.STRING;
    for ( Value entry : entries ) {
      add( entry );
    }
  }


  public void add( String entry ) {
    add( new Value( entry ) );
  }


  public void add( Value entry ) {
    values.add( entry );
  }


  @Override
  public ValueList getValues(
    Application application, Document context, boolean useCache
  ) {
    return values;
  }


  @Override
  public void setFieldProperty( Document context, String field ) {
    throw new RuntimeException(
      "No field properties available for fixed collections"
    );
  }


  @Override
  public byte getValueType() {
    return valueType;
  }

}
