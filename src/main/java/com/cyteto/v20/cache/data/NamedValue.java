package com.cyteto.v20.cache.data;

import com.cyteto.v20.document.Value;

/**
 * A field value with the name of its field.
 */
public class NamedValue {

  private final String name;
  private final Value value;

  public NamedValue(String name, Value value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public Value getValue() {
    return value;
  }
}
