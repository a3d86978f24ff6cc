/*
 * Holds the application, data item and value that conditions are evaluated against; all three are
 * fixed at construction and only read afterwards. The document constructor uses the document
 * itself as the item, takes the application from it and leaves the value null.
 */
package com.cyteto.v20.condition.base;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

public class SimpleContext
      implements ConditionContext {

   private Application application;
   private DataItem item;
   private Value value;


   public SimpleContext( Application application, DataItem item, Value value ) {

      this.application = application;
      this.item = item;
      this.value = value;
   }


   public SimpleContext( Document document ) {

      // The document serves as both the item and the source of the application; conditions that
      // read getValue get null.
      this( document.getApplication(), document, null );
   }


   @Override
   public Application getApplication() {

      return application;
   }


   @Override
   public DataItem getItem() {

      return item;
   }


   @Override
   public Value getValue() {

      return value;
   }
}
