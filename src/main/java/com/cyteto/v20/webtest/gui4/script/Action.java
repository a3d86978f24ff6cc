/*
 * Lists the operations a script step can name. AbstractTestEngine treats each constant whose name
 * starts with "Check" as a comparison and all others as actions, so that prefix alone decides
 * routing. The Description texts are kept at run time.
 */
package com.cyteto.v20.webtest.gui4.script;

@SuppressWarnings( "javadoc" )
public enum Action {
  @Description( "Check: link of the current document" )
  CheckDocumentLink,

  @Description( "Check: state of the current document" )
  CheckDocumentState,

  @Description( "Check: type of the current document" )
  CheckDocumentType,

  @Description( "Check the value of a field" )
  CheckFieldValue,

  @Description( "Check that the user is logged in" )
  CheckLoggedIn,

  @Description( "Check that the user is not logged in" )
  CheckNotLoggedIn,

  @Description( "Action: create a document" )
  CreateDocument,

  @Description( "Action: perform a field action" )
  FieldAction,

  @Description( "Variable: set a test variable" )
  SetVariable,

  @Description( "Log into application" )
  Login,

  @Description( "Log off from application" )
  Logoff,

  @Description( "Action: save current document" )
  Save,

  /**
   * Runs Save, then a CheckDocumentState step that expects Saved.
   */
  @Description( "Save document and check that document state is saved afterwards" )
  SaveAndCheck,

  @Description( "Action: set the value of a field" )
  SetFieldValue
}
