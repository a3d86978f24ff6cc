/*
 * Keeps a tree of named filters whose children load lazily. The name is passed through
 * HtmlUtils.fixSpecialCharsInUrl before it is stored. The first getChildren call fills the child
 * map through loadChildren and caches it. reloadChildren drops that cache, so the next getChildren
 * call loads the children again. getChild only reads the cache, so it returns null until
 * getChildren has run.
 */
package com.cyteto.v20.gui.selectfield;

import com.cyteto.v20.ajax.extjs.ListLoader;
import com.cyteto.v20.ajax.extjs.ListRow;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.HtmlUtils;

import java.util.Collection;

import org.apache.commons.collections.OrderedMap;

public abstract class SelectFilter {

   private OrderedMap children;
   protected String name;
   private LocalizedString caption;
   private Comparable sortKey;

   public SelectFilter( String name, LocalizedString caption, Comparable sortKey ) {
      this.name = HtmlUtils.fixSpecialCharsInUrl( name );
      this.caption = caption;
      this.sortKey = sortKey;
   }

   public LocalizedString getCaption() {
      return caption;
   }

   public SelectFilter getChild( String name ) {
      return children == null ? null : (SelectFilter)children.get( name );
   }

   /**
    * Calls loadChildren only while the cache is null, so later calls return the same map's values
    * even if the source has changed.
    */
   public Collection<SelectFilter> getChildren( ListLoader loader ) {
      if ( children == null ) {
         children = loadChildren( loader );
      }
      return children.values();
   }

   /**
    * Must return a non-null map, because getChildren calls values() on the result without a check.
    */
   protected abstract OrderedMap loadChildren( ListLoader loader );

   public String getName() {
      return name;
   }

   public abstract boolean hasChildren();

   public String toString() {
      return name;
   }

   public abstract boolean passes( ListRow row );

   public abstract boolean combineWith( SelectFilter other );

   public Comparable getSortKey() {
      return sortKey;
   }

   public void reloadChildren() {
      children = null;
   }

}
