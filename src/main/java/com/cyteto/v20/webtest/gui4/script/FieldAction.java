/*
 * Sub-operations for a FieldAction step, given as arguments after the field name. In the sample
 * script, SelectIndex also takes a row number as text.
 */
package com.cyteto.v20.webtest.gui4.script;

@SuppressWarnings( "javadoc" )
public enum FieldAction {
  @Description( "Create new entry of the linked type (for fields of type DOCUMENT_LINK or COLLECTION)" )
  CreateNew,

  @Description( "Select entry in list by row number" )
  SelectIndex,

  @Description( "Go to currently selected entry of field (selected entry of COLLECTION or only entry of DOCUMENT_LINK)" )
  Goto
}
