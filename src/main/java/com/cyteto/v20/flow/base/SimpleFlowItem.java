/*
 * Wraps a data item as it passes through a flow and keeps, next to it, the duplicate taken when
 * the wrapper was first created. Every DataItem method is passed straight to the wrapped working
 * item, so reads and writes see its current values, while getSourceItem returns the duplicate.
 * duplicateFlowItem duplicates the working item but keeps the same source, so flow items
 * duplicated from one another report the same source object.
 */
package com.cyteto.v20.flow.base;

import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.flow.FlowItem;

import java.util.Iterator;

public class SimpleFlowItem
  implements FlowItem {


  private DataItem item;
  /**
   * Set once from item.duplicate() in the public constructor, then handed unchanged to every flow
   * item duplicated from this one.
   */
  private DataItem sourceItem;


  public SimpleFlowItem( DataItem item ) {
    // Needs a non-null item, because duplicate is called on it at once.
    this( item, item.duplicate() );
  }


  /**
   * Used only inside the class, to pair an existing source with a new working item.
   */
  private SimpleFlowItem( DataItem item, DataItem sourceItem ) {
    this.item = item;
    this.sourceItem = sourceItem;
  }


  @Override
  public DataItem getSourceItem() {
    return sourceItem;
  }


  @Override
  public FlowItem duplicateFlowItem() {
    // Example: wrap A (source S), set field x, then call this; the new flow item works on
    // A.duplicate() and still reports S as its source.
    return new SimpleFlowItem( item.duplicate(), sourceItem );
  }


  @Override
  public String getDescription() {
    return item.getDescription();
  }


  @Override
  public String getType() {
    return item.getType();
  }


  @Override
  public boolean has( String name ) {
    return item.has( name );
  }


  @Override
  public Value get( String name ) {
    return item.get( name );
  }


  @Override
  public void set( String name, Value value ) {
    // Writes to the working item; the sourceItem field is not touched.
    item.set( name, value );
  }


  @Override
  public Iterator<String> getNames() {
    return item.getNames();
  }


  @Override
  public DataItem duplicate() {
    // Returns a plain DataItem duplicate of the working item, not a flow item, so the result
    // carries no source item.
    return item.duplicate();
  }


  @Override
  public boolean isFreetextSearchable( String name ) {
    return item.isFreetextSearchable( name );
  }


  @Override
  public boolean searchDisplayedFieldsOnly() {
    return item.searchDisplayedFieldsOnly();
  }


  @Override
  public boolean isInSearchResult( String name ) {
    return item.isInSearchResult( name );
  }


  @Override
  public String getLocalizedValue( String fieldName ) {
    return item.getLocalizedValue( fieldName );
  }


  @Override
  public boolean isKey( String fieldName ) {
    return item.isKey( fieldName );
  }


  @Override
  public void set( String name, Value value, boolean isKey ) {
    item.set( name, value, isKey );
  }


  @Override
  public String debug() {
    return item.debug();
  }


  @Override
  public int size() {
    return item.size();
  }


  @Override
  public boolean hasLinked( String fieldName ) {
    return item.hasLinked( fieldName );
  }


  @Override
  public Value getLinked( String fieldName ) {
    return item.getLinked( fieldName );
  }


  @Override
  public String getClientId() {
    return item.getClientId();
  }


  @Override
  public void setClientId( String clientId ) {
    item.setClientId( clientId );
  }

  @Override
  public void removeField( String fieldName ) {
    item.removeField( fieldName );
  }

  @Override
  public boolean recalculateFigures( FigureAgeDefinition age,
                                     boolean onlyVisible,
                                     boolean recalculateOutdated ) {
    return item.recalculateFigures( age, onlyVisible, recalculateOutdated );
  }


  @Override
  public boolean hasFigures() {
    return item.hasFigures();

  }


  @Override
  public boolean recalculateFigure( String fieldName,
                                    FigureAgeDefinition age,
                                    boolean onlyVisible,
                                    boolean recalculateOutdated,
                                    boolean recalculateForReport ) {
    return item.recalculateFigure( fieldName, age, onlyVisible, recalculateOutdated,
                                   recalculateForReport );
  }


  @Override
  public String toString() {
    return item.toString();
  }


}
