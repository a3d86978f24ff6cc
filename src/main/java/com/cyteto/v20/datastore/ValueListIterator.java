/*
 * FindIterator that appends each found row's document link to a ValueList and always asks the find
 * to continue. The list is either new or supplied by the caller, and getValueList returns it once
 * iteration is done.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.ValueList;

public class ValueListIterator
  implements FindIterator {


  public ValueListIterator() {

    valueList = new ValueList();

  }



  public ValueListIterator(
      ValueList valueList ) {

    this.valueList = valueList;

  }



  public IteratorControl iterate(
      FindRow row ) {
    
    DocumentLink link = row.getDocumentLink();
    valueList.add( link );

    // Never stops early, so the list receives every row the find visits.
    return IteratorControl.CONTINUE;

  }



  public ValueList getValueList() {

    return valueList;

  }



  private ValueList valueList;

}
