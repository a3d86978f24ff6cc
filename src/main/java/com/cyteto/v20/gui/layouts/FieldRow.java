/*
 * Groups one or more Field objects that share one row of a layout and answers row-level questions
 * from them. Name and caption come from the constructor, but the fields' own name and caption win
 * when the row holds a single field or when the row name matches one of its fields. Separators and
 * fieldset come from the first field that sets them, actions are merged across all fields, and
 * required status combines the field's own rule with a group-item caption check. Several lookups
 * fall back to the first field, so a field must be added before they are asked.
 */
package com.cyteto.v20.gui.layouts;

import com.cyteto.v20.action.impl.SimpleAction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.layouts.base.SimpleField;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FieldRow implements Iterable<Field> {

  private String name;
  private LocalizedString caption = null;
  /**
   * Kept in insertion order; every first-match lookup below depends on this order.
   */
  private List<Field> fields;

  // ------------------------------------------------------------------------

  public FieldRow ( String name, LocalizedString caption ) {
    this.fields = new ArrayList<Field>();
    this.name = name;
    this.caption = caption;
  }

  // ------------------------------------------------------------------------

  public String getName () {
    return this.name;
  }

  // ------------------------------------------------------------------------

  public LocalizedString getCaption() {

    // An empty row falls to the else branch, where get(0) throws IndexOutOfBoundsException.
    if ( size() > 1 ) {

      return this.caption;

    } else {

      // a single field row shows the caption of its field

      return fields.get( 0 ).getCaption();

    }

  }

  // ------------------------------------------------------------------------

  public Iterator<Field> iterator() {
    return fields.iterator();
  }

  // ------------------------------------------------------------------------

  public SimpleField add( Field baseField, String newName ) {

    SimpleField field = new SimpleField(
      baseField,
      newName,
      null,
      null,
      null,
      null,
      null,
      null,
      null,
      null,
      null,
      null,
      null,
      null,
      null
    );

    // The wrapper, not baseField, is stored and returned, so changes made through the returned
    // object reach the stored entry.
    add( field );

    return field;

  }

  // ------------------------------------------------------------------------

  public int size() {
    return fields.size();
  }

  // ------------------------------------------------------------------------

  public Separator getSeparatorAbove() {

    // The first field in row order that has a separator wins, and later fields are ignored; null
    // means no field sets one.
    for ( Field field: this ) {

      if ( field.getSeparatorAbove() != null ) {

        return field.getSeparatorAbove();

      }

    }

    return null;

  }

  // ------------------------------------------------------------------------

  public Separator getSeparatorBelow() {

    // Same first-non-null rule as getSeparatorAbove.
    for ( Field field: this ) {

      if ( field.getSeparatorBelow() != null ) {

        return field.getSeparatorBelow();

      }

    }

    return null;

  }

  // ------------------------------------------------------------------------

  public String getFieldSet() {

    // Same first-non-null rule: the first field naming a fieldset decides it.
    for ( Field field: this ) {

      if ( field.getFieldSet() != null ) {

        return field.getFieldSet();

      }

    }

    return null;

  }

  // ------------------------------------------------------------------------

  public List<SimpleAction> getActions() {

    // Builds a fresh list on each call and never returns null. Null action sets are skipped, and
    // an action held by two fields appears twice, because a List keeps duplicates.
    List<SimpleAction> result = new ArrayList<SimpleAction>();

    for ( Field field: this ) {

      if ( field.getActions() != null ) {

        result.addAll( field.getActions() );

      }

    }

    return result;

  }

  // ------------------------------------------------------------------------

  public String getName( Field field ) {

    // A null field means the first one, which again needs a non-empty row.
    if ( field == null ) {

      field = this.fields.get( 0 );

    }

    // The row name is used unless it equals one of its fields' names. A row named "Address"
    // holding "Street" and "City" gives "Address" for either field, while a row whose name is a
    // field's name returns the asked field's name.
    if ( containsField( this.name ) ) {

      return field.getName();

    }

    return this.name;

  }

  // ------------------------------------------------------------------------

  public LocalizedString getCaption( Field field ) {

    if ( field == null ) {

      field = this.fields.get( 0 );

    }

    // Same rule as getName(Field): the row caption is used unless the row name is also a field
    // name.
    if ( containsField( this.name ) ) {

      return field.getCaption();

    }

    return this.caption;

  }

  // ------------------------------------------------------------------------

  public boolean containsField( String name ) {

    for ( Field field: this.fields ) {

      // The match is exact and case-sensitive; a field whose getName() returns null makes this
      // throw NullPointerException.
      if ( field.getName().equals( name ) ) {

        return true;

      }

    }

    return false;

  }

  // ------------------------------------------------------------------------

  public boolean getRequired( Document document, Field field ) {

    if ( field == null ) {

      field = this.fields.get( 0 );

    }

    // Reachable only if the list holds a null entry, since get(0) throws on an empty row.
    if ( field == null ) {

      return false;

    }

    if ( !field.getRequired( document )) {

      return false;

    }

    // A required field with a group item counts as required only when hasDuplicateCaption finds
    // its caption equal to the group item's "Document" caption.
    if ( field.getGroupItem() != null &&
         !hasDuplicateCaption( field )) {

      return false;

    }

    return true;

  }

  // ------------------------------------------------------------------------

  public boolean hasDuplicateCaption( Field field ) {

    // get(0) runs even when a field is passed, so an empty row throws either way. Without a field,
    // the first field is checked against the row caption; with one, the field is checked against
    // its own caption.
    Field baseField = this.fields.get( 0 );

    LocalizedString baseCaption = this.caption;

    if ( field != null ) {

      baseField = field;

      baseCaption = baseField.getCaption();

    }

    if ( baseField == null ) {

      return false;

    }

    if ( baseField.getGroupItem() == null ) {

      return false;

    }

    if ( baseCaption == null ) {

      return false;

    }

    // Only equality decides. With group item "Invoice", only a caption equal to new
    // LocalizedString("Document", "Invoice") returns true.
    if ( baseCaption.equals( new LocalizedString( "Document", baseField.getGroupItem() ) )) {

      return true;

    }

    return false;

  }

  // ------------------------------------------------------------------------

  public static FieldRow singleField ( Field field, String name ) {

    // A null field gets an untranslated caption made from the row name.
    FieldRow fieldRow = new FieldRow(
      name,
      field == null ? Loc.untranslated( name ) : field.getCaption()
    );

    // The field, possibly null, is wrapped under the given name, and all other constructor
    // arguments are null.
    SimpleField simpleField = new SimpleField(
      field,
      name,
      null,
      null,
      null,
      null,
      null,
      null,
      null,
      null,
      null,
      null,
      null,
      null,
      null
    );

    fieldRow.add( simpleField );

    return fieldRow;

  }

  // ------------------------------------------------------------------------

  public void add( Field field ) {

    this.fields.add( field );

  }

  // ------------------------------------------------------------------------

  public static FieldRow singleField ( Field field ) {

    // Unlike the two-argument version, the field is added as it is, not wrapped, and must not be
    // null, because its name and caption are read first.
    FieldRow fieldRow = new FieldRow(
      field.getName(),
      field.getCaption()
    );

    fieldRow.add( field );

    return fieldRow;

  }

  // ------------------------------------------------------------------------

  private boolean autoGroup = true;

  // ---

  public boolean getAutoGroup() {
    // Defaults to true; this class only stores the flag and never reads it itself.
    return autoGroup;
  }

  // ---

  public void setAutoGroup( boolean autoGroup ) {
    this.autoGroup = autoGroup;
  }

  // ------------------------------------------------------------------------

  public String toString() {
    // Shows the fields only, not the row name or caption.
    return fields.toString();
  }

  // ------------------------------------------------------------------------

}
