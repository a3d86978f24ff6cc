package com.cyteto.v20.ajax.json;

import java.io.Writer;

/**
 * Base of JSONStringer: the Writer the JSON text goes to, and the writing mode ('i' initial, 'd'
 * done).
 */
public class JSONWriter {


  protected char mode = 'i';

  protected Writer writer;


  public JSONWriter( Writer writer ) {
    this.writer = writer;
  }
}
