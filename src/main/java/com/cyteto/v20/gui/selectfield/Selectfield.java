/*
 * Shows a select field whose entries come from a SelectfieldModel and are drawn through the
 * Velocity template "selectfield". The same field also serves its entries as filterable list rows
 * through ListLoader. render turns each model value into a SelectfieldEntry with a caption,
 * opt-group marks and a selected flag. getRows keeps the entries that pass every active filter and
 * caches them in internalRows; filter and setModel clear that cache. User input goes through
 * setText and setValue, which pick an entry by index token, caption, number or object match and
 * can add an unknown value to the model. getFilter builds, on first use, a filter tree under
 * FilterRoot that holds a ClearFilter plus the model's filters.
 */
package com.cyteto.v20.gui.selectfield;

import com.cyteto.bsm.webgui.guiEntity.GuiEntity;
import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.J;
import com.cyteto.v20.ajax.extjs.ListLoader;
import com.cyteto.v20.ajax.extjs.ListMaster;
import com.cyteto.v20.ajax.extjs.ListRow;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.GuiLevel;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.cgi.html.AutoConfirmAction;
import com.cyteto.v20.gui.cgi.html.Textfield;
import com.cyteto.v20.gui.cgi.list.impl.ListModel;
import com.cyteto.v20.gui.selectfield.filter.ClearFilter;
import com.cyteto.v20.gui.velocity.engine.TemplateManager;
import com.cyteto.v20.locale.encoding.EncodingManager;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.tree.TreeUtils;
import com.cyteto.v20.webtest.Webtest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.OrderedMap;
import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

/**
 * A select-field in which entries are chosen from a list.
 */
public class Selectfield extends Textfield implements GuiEntity, ListLoader {

   /**
    * Holds the entries and the current selection. setText falls back to plain text handling when
    * this is null, but the other methods use it without a check.
    */
   private SelectfieldModel model;

   /** How many lines should be displayed at once? */
   private int lines;

   /**
    * May be null; captions then come from the value's string form.
    */
   private SelectfieldItemRenderer itemRenderer;

   /**
    * When set, a caption such as "Fruit/Apple" with separator "/" is split at its first separator:
    * "Fruit" becomes the opt-group and "Apple" the shown caption. When null, grouping is off.
    */
   private String groupSeparator;
   private TemplateManager templateManager;

   /**
    * Cached result of getRows after filtering; null means it must be rebuilt.
    */
   private List<ListRow> internalRows;
   private FilterRoot filterRoot;
   /**
    * Active filters; a row is kept only if every one of them passes it.
    */
   private List<SelectFilter> filters = new ArrayList<SelectFilter>();

   private Application application;

   private String width;
   private Integer dropDownWidth;
   private String emptyText;

   private ListModel listModel;

   public Selectfield( Application application, String name, SelectfieldModel model, SelectfieldItemRenderer itemRenderer,
                       int lines, boolean lockToDisable, String groupSeparator, AutoConfirmAction confirmAction,
                       String aboveCaption, TemplateManager templateManager, String style, String width,
                       Integer dropDownWidth, String emptyText, boolean supportGui4 ) {

      super( 20, name, false, lockToDisable, aboveCaption, 0, application, templateManager, supportGui4, false );
      this.application = application;
      this.model = model;
      this.lines = lines;
      this.itemRenderer = itemRenderer;
      this.groupSeparator = groupSeparator;
      this.autoConfirmAction = confirmAction;
      this.templateManager = templateManager;
      this.style = style;
      this.width = width;
      this.dropDownWidth = dropDownWidth;
      this.emptyText = emptyText;

      // Registers this field as a list loader under the id from getListLoaderId, which is the
      // field name.
      ListMaster.register( application, this );

   }

   public void show( GuiRuntime guiRuntime, VelocityContext parentContext, String extra, boolean supportGui4 )
      throws GuiRuntimeException {

         // The runtime's GUI level is used only when the caller supports GUI4; otherwise
         // GuiLevel.THREE is always used.
         Template template = templateManager.get(
            "selectfield",
            supportGui4 ? guiRuntime.getGuiLevel() : GuiLevel.THREE );

         Map<String, Object> contextData = new HashMap<String, Object>();
         contextData.put( "aboveCaption", aboveCaption );
         contextData.put( "selectfield", this );
         contextData.put( "name", name );
         contextData.put( "lines", lines );
         contextData.put( "autoConfirmAction", autoConfirmAction );
         contextData.put( "extraHtmlTagAttributes", extraHtmlTagAttributes );
         contextData.put( "model", model );
         contextData.put( "style", style );
         contextData.put( "width", width );
         contextData.put( "dropDownWidth", dropDownWidth );
         contextData.put( "emptyText", emptyText );
         // Grouping is on whenever a separator is configured, whether or not any caption contains
         // it.
         contextData.put( "grouping", groupSeparator != null );
         if (Webtest.SELENIUM) {
            contextData.put( "seleniumId", Webtest.cssForField( name ) );
         }

         // Entries are rendered here only when GUI4 is off for the application or for this call;
         // otherwise the template gets no "entries" value from this method.
         if ( !application.gui4() || !supportGui4 ) {
            contextData.put( "entries", render( itemRenderer ) );
         }

         // put unit into context, if necessary
         contextData.put( "unit", unit == null ? null : unit.getText() );

         // put toolTip into context, if necessary
         contextData.put( "toolTip", getToolTip() );

         // if we're not enabled, we might need to show "disabledText"
         if ( !isEnabled() ) {
            String disabledText = null;

            // if nothing is selected, we'll show nothing
            Value object = model.getSelected();
            // An absent selection or a null Value both give an empty disabled text rather than the
            // text "null".
            if ( object == null || (object instanceof Value && object.isNull()) ) {
               disabledText = "";
            } else {
               // otherwise we'll show the caption of the selected entry
               if ( itemRenderer != null ) {
                  disabledText = itemRenderer.getCaptionForObject( object );
               } else {
                  disabledText = "" + object;
               }
            }
            contextData.put( "disabledText", disabledText );
         }

         VelocityContext velocityContext = null;
         // With a parent, Velocity chains the contexts, so the template can also read the parent's
         // variables.
         if ( parentContext == null ) {
            velocityContext = new VelocityContext( contextData );
         } else {
            velocityContext = new VelocityContext( contextData, parentContext );
         }

         // A rendering failure is logged and replaced by an inline red error span, so the caller
         // never sees the exception.
         try {
            template.merge( velocityContext, guiRuntime.getOut() );
         } catch ( Exception ex ) {
            BsmLogger.logger.fatal( "Error while rendering GUI-entity.", ex );
            guiRuntime.getOut().println( "<span style=\"color:red\">Error while rendering GUI-entity.</span>" );
         }

   }


   public void showOld( GuiRuntime guiRuntime, VelocityContext parentContext )
      throws GuiRuntimeException {

   }


   /**
    * @return The content of the selectfield as a list of SelectfieldEntry instances, which
    * contain the entries converted to captions.
    */
   public List<SelectfieldEntry> render( SelectfieldItemRenderer renderer ) {

      // Builds one entry per model index in model order. The index is kept in each entry so that a
      // row can be traced back to its model position after filtering.
      List<SelectfieldEntry> entries = new ArrayList<SelectfieldEntry>();
      Object selectedValue = model.getSelected();
      String currentGroup = null;

      for ( int i = 0; i < model.size(); i++ ) {
         Value item = model.get( i );
         SelectfieldEntry entry = new SelectfieldEntry( i, item );
         entries.add( entry );

         // The full caption, group prefix included, is computed once. getCaption then strips the
         // prefix for display and getGroup extracts it. uni2html encodes only the shown part for
         // HTML.
         String caption = render( item );
         entry.setCaption( EncodingManager.getInstance().uni2html( getCaption( caption ) ) );
         entry.setIcon( model.getIcon( i ) );
         entry.setOptGroup( getGroup( caption ) );

         // Example with separator "/" and captions "A/x", "A/y", "z": entry 0 starts group A,
         // entry 1 has no change, and entry 2 gets endGroup because its group is null while A is
         // open.
         boolean groupChange = ( entry.getOptGroup() != null && ( currentGroup == null || !entry.getOptGroup().equals( currentGroup ) ) ) ||
                               ( ( entry.getOptGroup() == null && currentGroup != null ) );

         // The first entry never gets an end mark, since no group can be open before it.
         if ( i > 0 && groupChange ) {
            entry.setEndGroup( true );
            currentGroup = null;
         }

         if ( groupChange && entry.getOptGroup() != null ) {
            entry.setStartGroup( true );
            currentGroup = entry.getOptGroup();
         }

         // Matches by equals against the selected value, so every entry equal to it is marked as
         // selected.
         if ( ( ( Object )( model.get( i ) ) ).equals( selectedValue ) ) {
            entry.setSelected( true );
         }

      }

      return entries;

   }

   /**
    * Removes only up to the first separator: with "/", "a/b/c" becomes "b/c". A caption without a
    * separator is returned unchanged.
    */
   private String getCaption( String caption ) {

      if ( groupSeparator != null ) {
         int sepAt = caption.indexOf( groupSeparator );
         if ( sepAt != -1 ) {
            caption = caption.substring( sepAt + groupSeparator.length() );
         }
      }

      return caption;

   }

   /**
    * A caption with a line break, such as "a\r\n\nb", becomes "a  b" after the replacements and
    * then "a b" after the space loop. A lone '\r' is not replaced.
    */
   public String render( Value item ) {

      String caption = itemRenderer != null ? itemRenderer.getCaptionForObject( item ) : "" + item;

      // if the caption contains line breaks, we'll replace them by blanks
      if ( caption.indexOf( '\n' ) >= 0 ) {
         // CRLF pairs are replaced first, then any remaining lone newline.
         caption = StringUtils.change( "\r\n", " ", caption );
         caption = StringUtils.change( "\n", " ", caption );
      }

      // Repeats until no double space is left, so any run of spaces in the caption ends as a
      // single space.
      while ( caption.indexOf( "  " ) >= 0 ) {
         caption = StringUtils.change( "  ", " ", caption );
      }

      return caption;

   }

   /**
    * Returns the text before the first separator, which is "" for "/x". Returns null when grouping
    * is off or the text has no separator.
    */
   private String getGroup( String itemText ) {

      if ( this.groupSeparator != null ) {
         int sepAt = itemText.indexOf( this.groupSeparator );
         if ( sepAt != -1 ) {
            return itemText.substring( 0, sepAt );
         }
      }

      return null;

   }

   /**
    * This is to be set when the user makes her entry
    */
    public void setUserInput( String value ) {

      // Delegates, so typed input is decoded by the same rules as setText.
      setText( value );

    }

    /**
     * Resolves the input to a model index in this order: an index token, a renderer caption, then
     * the input parsed as a number.
     */
    public void setText( String value ) {

       if ( model == null ) {

          super.setText( value );

       } else {

          int index = -1;

          // "BSMINDEX_-1" is an explicit empty choice. It keeps index -1 and skips both fallbacks,
          // so the selection is cleared.
          boolean emptyValue = J.equal( value, "BSMINDEX_-1" );
          // For example, "BSMINDEX_3" gives index 3 with no caption lookup.
          if ( J.notNull( value ) && !emptyValue && value.startsWith( "BSMINDEX_" ) ) {
             index = Value.toInt( J.after( value, "BSMINDEX_" ) );
          }

          if ( index == -1 && !emptyValue ) {

             if ( itemRenderer != null ) {
                // The first entry whose caption equals the input wins when several captions are
                // the same.
                for ( int i = 0; i < model.size(); i++ ) {

                   Value currentValue = model.get( i );
                   String caption = itemRenderer.getCaptionForObject( currentValue );

                   if ( J.equal( value, caption ) ) {
                      index = i;
                      break;
                   }

                }
             }

             if ( index == -1 ) {
                // Null or empty input gives -1, which clears the selection.
                index = J.isEmpty( value ) ? -1 : Value.toInt( value );
             }
          }

          // For example, with 3 entries an index of 5 adds the raw input text as a new entry and
          // selects it. With an empty model, the index goes straight to setSelected.
          if ( index >= model.size() && model.size() > 0 ) {
             // the index lies beyond the model, so the value is added as a new entry
             model.setSelected(
                   model.add( value ) );
          } else {
             model.setSelected( index );
          }

       }

    }

    public void setValue( String value ) {

       setValue( new Value( value ) );

    }

    /**
     * Selects by three steps in order: clear on null, exact object match, then exact caption
     * match. If none of them succeeds, the value is added to the model.
     */
    public void setValue( Value value ) {

       boolean found = false;

       if ( value == null || value.isNull() ) {

          model.setSelected( -1 );
          found = true;

       } else {

          String valueText = null;

          if ( itemRenderer != null ) {
             valueText = itemRenderer.getCaptionForObject( value );
          } else {
             valueText = value.toString();
          }

          // try to do a direct object match
          for ( int i = 0; i < model.size(); i++ ) {

             Object currentValue = model.get( i );

             // Requires the same runtime class as well as equals, so equal values of different
             // classes fall through to the caption match.
             if ( value != null &&
                  currentValue != null &&
                  value.getClass() == currentValue.getClass() &&
                  value.equals( currentValue ) ) {

                model.setSelected( i );
                found = true;
                break;

             }
          }

          // try to do the matching via rendered text
          for ( int i = 0; !found && i < model.size(); i++ ) {

             Value currentValue = model.get( i );
             String itemText = null;

             if ( itemRenderer != null ) {
                itemText = itemRenderer.getCaptionForObject( currentValue );
             } else {
                itemText = currentValue.toString();
             }

             // The length check plus a regionMatches call with ignoreCase false amount to an
             // exact, case-sensitive comparison of the whole caption.
             if ( valueText.length() == itemText.length() &&
                  valueText.regionMatches( false, 0, itemText, 0, valueText.length() ) ) {

                // here we might have multiple entries with the same visible item text;
                // the first of them is selected

                model.setSelected( i );
                found = true;
                break;

             }
          }
       }

       // if we've got nothing, we need to add the new value,
       // assuming it was entered by the user
       if ( !found ) {
          // The int returned by add is used as the index to select.
          model.setSelected( model.add( value ) );
       }

    }

    public Value getValueObject() {

       return model.getSelected();

    }

    /**
     * The cached rows, the filter tree and the active filters all come from the old model, so they
     * are reset together.
     */
    public void setModel( SelectfieldModel model ) {

       this.model = model;
       internalRows = null;
       filterRoot = null;
       filters.clear();

    }

    public SelectfieldModel getModel() {

       return model;

    }

    /**
     * The index counts filtered rows, not model positions. Use the entry's getIndex to get back to
     * the model.
     */
    public ListRow getRow( int row ) {

       return getRows( -1 ).get( row );

    }

    /**
     * gridRow is ignored, because the rows do not depend on a context row.
     */
    @Override
    public List<ListRow> getRows( int gridRow ) {
       // Filtered rows are cached; filter and setModel clear the cache.
       if ( internalRows == null ) {
          internalRows = new ArrayList<ListRow>();

          for ( ListRow listRow : render( itemRenderer ) ) {
             boolean passFilters = true;
             for ( SelectFilter filter : filters ) {
                if ( !filter.passes( listRow ) ) {
                   passFilters = false;
                   break;
                }
             }
             if ( passFilters ) {
                internalRows.add( listRow );
             }
          }
       }
       return internalRows;
    }

    /**
     * A path such as "root.a.b" drops its first segment and resolves "a.b" through TreeUtils with
     * "." as separator. The exact path "root" returns the root itself. The tree is built once
     * until setModel resets it, with the ClearFilter added first.
     */
    @Override
    public SelectFilter getFilter( String filterPath ) {
       if ( filterRoot == null ) {
          filterRoot = new FilterRoot();
          filterRoot.addChild( new ClearFilter() );
          if ( model.getFilters() != null ) {
             for ( SelectFilter filter : model.getFilters() ) {
                filterRoot.addChild( filter );
             }
          }
       }
       if ( filterPath.equals( "root" ) ) {
          return filterRoot;
       }
       filterPath = StringUtils.afterFirst( filterPath, "." );
       return TreeUtils.findNode( filterRoot, filterPath, "." );
    }

    /**
     * A ClearFilter empties the active filters and makes each model filter reload its children.
     * Any other filter is appended, and then every active filter, the new one included, stays only
     * while filter.combineWith returns true for it.
     */
    @Override
    public void filter( SelectFilter filter ) {
       if ( filter instanceof ClearFilter ) {
          if ( model.getFilters() != null ) {
             for ( SelectFilter currentFilter : model.getFilters() ) {
                currentFilter.reloadChildren();
             }
          }
          filters.clear();
       } else {
          List<SelectFilter> newFilters = new ArrayList<SelectFilter>( filters );
          newFilters.add( filter );
          filters.clear();
          for ( SelectFilter newFilter : newFilters ) {
             if ( filter.combineWith( newFilter ) ) {
                filters.add( newFilter );
             }
          }
       }
       // Dropping the cache makes the next getRows apply the changed filter list.
       internalRows = null;
    }


   /**
    * The root of the filter tree. Its own children map hides the superclass field, and
    * loadChildren hands that same map to the superclass cache, so children added later are still
    * seen. It passes every row and combines with every filter.
    */
   private class FilterRoot extends SelectFilter {

      private OrderedMap children = new ListOrderedMap();

      public FilterRoot() {
         super( "root", null, 0 );
      }

      public void addChild( SelectFilter filter ) {
         children.put( filter.getName(), filter );
      }

      @Override
      public boolean hasChildren() {
         return true;
      }

      @Override
      protected OrderedMap loadChildren( ListLoader loader ) {
         return children;
      }

      @Override
      public boolean passes( ListRow listRow ) {
         return true;
      }

      @Override
      public boolean combineWith( SelectFilter other ) {
         return true;
      }

   }


   /**
    * The field name doubles as the loader id, matching the registration done in the constructor.
    */
   @Override
   public String getListLoaderId() {
      return name;
   }

   @Override
   public boolean showDocumentTypes() {
      // False whenever no renderer is set.
      return itemRenderer != null && itemRenderer.showDocumentTypes();
   }

   @Override
   public void updateModel( ListModel listModel ) {
      this.listModel = listModel;
   }

}
