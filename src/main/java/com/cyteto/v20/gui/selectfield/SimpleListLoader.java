/*
 * Builds list rows on demand, either from a DocumentField's available values or from a
 * CollectionSource. The context document is resolved from the grid row. Each getRows call queries
 * the values again and wraps them in a ListRowWrapper, which creates each row only when it is
 * read. There is no filtering: filter does nothing and getFilter returns null. Each instance takes
 * its id from one shared generator.
 */
package com.cyteto.v20.gui.selectfield;

import com.cyteto.v20.ajax.extjs.ListLoader;
import com.cyteto.v20.ajax.extjs.ListRow;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.CollectionSource;
import com.cyteto.v20.document.LoadContext;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.gui.cgi.list.impl.ListModel;
import com.cyteto.v20.util.SimpleFastIdGenerator;

import java.util.AbstractList;
import java.util.List;

public class SimpleListLoader implements ListLoader {


   /**
    * Shared by all instances, so every loader's id comes from one generator.
    */
   private static SimpleFastIdGenerator idGenerator = new SimpleFastIdGenerator();


   protected String id = idGenerator.newId();
   protected DocumentField field;
   protected Application application;
   protected ValueFormat valueFormat;
   protected CollectionSource collectionSource;
   protected LoadContext context;
   private boolean forceReload;
   private boolean showDocumentTypes;
   private ListModel listModel;


   public SimpleListLoader( Application application, DocumentField field, LoadContext context ) {
      this.application = application;
      this.field = field;
      this.context = context;
      // With a null field, document types are not shown.
      this.showDocumentTypes = field == null ? false : DocumentUtils.showDocumentTypes( field );
   }


   /**
    * field stays null here, so getRows takes the collection path and document types are not shown.
    */
   public SimpleListLoader( Application application, CollectionSource collectionSource, LoadContext context,
                            ValueFormat valueFormat, boolean forceReload ) {
      this.application = application;
      this.collectionSource = collectionSource;
      this.context = context;
      this.valueFormat = valueFormat;
      this.forceReload = forceReload;
   }


   @Override
   public void filter( SelectFilter filter ) {
   }


   @Override
   public SelectFilter getFilter( String filterPath ) {
      return null;
   }


   @Override
   public List<ListRow> getRows( int gridRow ) {
      // A grid row is mapped to its original index before the context document is looked up; for
      // example, row 2 becomes listModel.get(2).getOriginalIndex(). Negative rows and a missing
      // list model skip this step.
      if ( listModel != null && gridRow >= 0 ) {
         gridRow = listModel.get( gridRow ).getOriginalIndex();
      }
      if ( field != null ) {
         // The field itself is passed as the value format, so captions are formatted by the field.
         return new ListRowWrapper(
            field.getAvailableValues(
                  application,
                  context != null ? context.getContextDocument( gridRow ) : null,
                  null ),
            application,
            field );
      } else {
         // forceReload is passed through to the collection source on every call.
         return new ListRowWrapper(
            collectionSource.getValues(
               application,
               context == null ? null : context.getContextDocument( gridRow ),
               forceReload ),
            application,
            valueFormat );
      }
   }


   @Override
   public String getListLoaderId() {
      return id;
   }

   /**
    * A read-only list view that creates a new SelectfieldEntry on each get, so reading the same
    * index twice gives two separate objects. Every row gets the icon "field".
    */
   class ListRowWrapper extends AbstractList<ListRow> {

      private ValueList values;
      private Application application;
      private ValueFormat valueFormat;

      public ListRowWrapper( ValueList values, Application application, ValueFormat valueFormat ) {
         this.values = values;
         this.application = application;
         this.valueFormat = valueFormat;
      }

      @Override
      public ListRow get( int index ) {
         Value value = values.get( index );
         SelectfieldEntry row = new SelectfieldEntry( index, value );
         row.setIcon( "field" );
         // Without a format, the caption is the value's string form.
         row.setCaption( valueFormat == null ? "" + value : valueFormat.format( application, value ) );
         return row;
      }

      @Override
      public int size() {
         return values.size();
      }

   }


   @Override
   public boolean showDocumentTypes() {
      return showDocumentTypes;
   }


   @Override
   public void updateModel( ListModel listModel ) {
      this.listModel = listModel;
   }

}
