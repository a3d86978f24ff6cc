/*
 * Holds one row of a select list: the item as a Value, its model index, the shown caption, the
 * opt-group and its start and end marks, the selected flag and the icon. Callers fill these in
 * through setters after construction. loadAsDocument resolves a document-link value through the
 * application.
 */
package com.cyteto.v20.gui.selectfield;

import com.cyteto.v20.ajax.extjs.ListRow;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

public class SelectfieldEntry implements ListRow {

   private int index;
   private Value value;
   private String caption;
   private String optGroup;

   /**
    * Normalises any item to a Value: null becomes a Value of "", a Value is kept, a String is
    * wrapped, and any other object is wrapped in its string form.
    */
   public SelectfieldEntry( int index, Object item ) {
      this.index = index;
      if ( item == null ) {
         this.value = new Value( "" );
      } else if ( item instanceof Value ) {
         this.value = (Value)item;
      } else if ( item instanceof String ) {
         this.value = new Value( (String)item);
      } else {
         this.value = new Value( "" + item );
      }
   }


   public int getIndex() {
      return index;
   }


   public void setIndex( int index ) {
      this.index = index;
   }


   public String getCaption() {
      return caption;
   }


   public void setCaption( String caption ) {
      this.caption = caption;
   }


   public String getOptGroup() {
      return optGroup;
   }


   public void setOptGroup( String optGroup ) {
      this.optGroup = optGroup;
   }

   /**
    * True when a new opt-group opens with this entry, using this entry's optGroup.
    */
   private boolean startGroup = false;
   /**
    * True when the open group closes before this entry.
    */
   private boolean endGroup;

   public boolean getStartGroup()
   {
     return startGroup;
   }

    public void setStartGroup( boolean startGroup )
    {
     this.startGroup = startGroup;
    }

    public boolean getEndGroup()
    {
     return endGroup;
    }

    public void setEndGroup( boolean endGroup )
    {
     this.endGroup = endGroup;
    }

    private boolean selected = false;
    private String icon;

    public boolean getSelected()
    {
     return selected;
    }

    public void setSelected( boolean selected )
    {
     this.selected = selected;
    }

    public Value getValue() {
       return value;
    }


    @Override
    public String getIcon() {
       return icon;
    }


    public void setIcon( String icon ) {
       this.icon = icon;
    }


    /**
     * Returns null for a missing, null or non-link value, and also when the linked data is not
     * found.
     */
    @Override
    public Document loadAsDocument( Application application ) {
       // type 8 marks a document link value
       if ( value != null && !value.isNull() && value.getType() == Value.DOCUMENT_LINK ) {
          try {
             return application.load( value.documentLinkValue() );
          } catch ( DataNotFoundException e ) {
             return null;
          }
       } else {
          return null;
       }
    }


    /**
     * The list row's group is the opt-group.
     */
    @Override
    public String getGroup() {
       return getOptGroup();
    }

}
