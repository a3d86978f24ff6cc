/*
 * Describes how a document form is laid out: offsets and spacing, tabs with their order and field
 * membership, rows of fields for each tab, fieldset state and conditions, and flags that mark it
 * as standard, new-document, or of a given LayoutType.
 */
package com.cyteto.v20.gui.layouts;

import com.cyteto.v20.gui.tabs.AllTab;

import java.util.List;
import java.util.Map;

public interface Layout {

  public boolean getShowStandardToolbar();

  public int getXOffset();

  public int getYOffset();

  public int getSpacing();

  public boolean isIncluded(String tab, String field);

  public AllTab getAllTab();

  public TabOrder getTabOrder();

  public void setTabOrder(TabOrder tabOrder);

  boolean getHasTabs();

  boolean isFieldOnTab( String tab, String field );

  String getInitialTab();

  /**
   * Rows are returned for a tab name, and each FieldRow groups one or more Field entries.
   */
  List<FieldRow> getRows( String tab );

  Field getField( String tab, String fieldName );

  Map<String,Field> getFields( String tab );

  boolean isStandardLayout();

  void setStandardLayout( boolean standardLayout );

  boolean isNewDocumentLayout();

  void setNewDocumentLayout( boolean newDocumentLayout );

  LayoutType getType();

  void setType( LayoutType type );

  boolean getHideSingleFieldsets();

  void setHideSingleFieldsets( boolean hideSingleFieldsets );

  /**
   * Fieldset state is looked up by name, so two fieldsets that share a name share their answers.
   */
  boolean getFieldSetExpanded( String fieldSetName );

  boolean getFieldSetFixed( String fieldSetName );

  String getId();

  String getTabCondition( String name );

  String getFieldsetCondition( String tabName, String fieldsetName );

}
