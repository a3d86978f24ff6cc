/*
 * Turns `Value` objects into select-field captions. Null or empty values become "", document links
 * are captioned by the application with or without their type, and other values give their string,
 * or a caption looked up under the category when one is set. An optional map passed to the second
 * constructor memoizes results per value.
 */
package com.cyteto.v20.gui.cgi;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.selectfield.SelectfieldItemRenderer;

import java.util.Map;

public class ValueRenderer
implements SelectfieldItemRenderer {

  
  private Application application;
  private String category;
  private boolean showType;
  /**
   * Null unless the second constructor supplies a map. Each computed caption is stored in it and
   * returned directly on later calls.
   */
  private Map<Value,String> cache;


  /**
   * Handles documents and categories.
   */
  public ValueRenderer( Application application,
                        String category,
                        boolean showType ) {
    this.application = application;
    this.category = category;
    this.showType = showType;
  }

  
  public ValueRenderer( Application application,
                        String category,
                        boolean showType,
                        Map<Value,String> cache ) {
    this( application, category, showType );
    this.cache = cache;
  }

  @Override
  public String getCaptionForObject( Value object ) {
    // A missing entry and an entry of null both count as a miss, so such values are computed
    // again.
    String result = cache!=null? cache.get( object ) : null;
    if ( result==null ) {
      if ( object==null )
         result = "";
      else {
        Value value = object;
        if (value.isNull()) {
          result = "";
        }
        // document link value
        else if( value.getType() == Value.DOCUMENT_LINK ) {
          // For a document link, `showType` decides whether the caption includes the document
          // type.
          result = application.getCaption( value.documentLinkValue(),
              showType );
        }
        else {
          if( category == null ) {
            result = value.stringValue();
          }
          else {
            // With a category, the string value is a key: value "A" under category "Color" is
            // shown as the application's caption for ("Color", "A").
            result = application.getCaption( category, value.stringValue() );
          }
        }
      }
      if ( cache!=null ) {
        cache.put( object, result );
      }
    }
    return result;
  }
  

  @Override
  public boolean showDocumentTypes() {
    return showType;
  }

}
