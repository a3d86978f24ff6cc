/*
 * Builds an example script in the constructor, and the script stays local to it. The script logs
 * in, creates and saves a project, adds a process through a field action, edits a job, then checks
 * that the project shows the job's time and logs off. Variable and ChangeState arguments become
 * text through Script.add.
 */
package com.cyteto.v20.webtest.gui4.script;

import com.cyteto.v20.document.ChangeState;

public class SampleScript {
  
  public SampleScript() {
    Script script = new Script();
    script.add( Action.CheckNotLoggedIn );
    // Variable.Login and Variable.Password become the texts "$BSM_Login" and "$BSM_Password".
    script.add( Action.Login, Variable.Login, Variable.Password );
    script.add( Action.CheckLoggedIn );
    script.add( Action.CreateDocument, "Project" );
    script.add( Action.CheckDocumentType, "Project" );
    script.add( Action.CheckDocumentState, ChangeState.New );
    script.add( Action.SetVariable, "TestName", Variable.RandomName );
    // "$TestName" names the variable set in the step before.
    script.add( Action.SetFieldValue, "Description", "$TestName" );
    script.add( Action.SetFieldValue, "ProjectEndDatePlanning", Variable.Today + " 60d" );
    script.add( Action.CheckDocumentState, ChangeState.NeedInsert );
    script.add( Action.SaveAndCheck );
    // Stores the project's link so the later CheckDocumentLink step can confirm the return to this
    // project.
    script.add( Action.SetVariable, "TestProject", Variable.CurrentLink );
    script.add( Action.FieldAction, "Processes", FieldAction.CreateNew );
    script.add( Action.CheckDocumentType, "Process" );
    script.add( Action.CheckDocumentState, ChangeState.New );
    script.add( Action.SetFieldValue, "Description", "Vorgang $TestName" );
    script.add( Action.SetFieldValue, "Occupation", "Allgemeine T\u00e4tigkeit" );
    script.add( Action.CheckDocumentState, ChangeState.NeedInsert );
    script.add( Action.SaveAndCheck );
    // The row number is passed as the text "1".
    script.add( Action.FieldAction, "Jobs", FieldAction.SelectIndex, "1" );
    script.add( Action.FieldAction, "Jobs", FieldAction.Goto );
    script.add( Action.SetFieldValue, "EstimatedTime", "4" );
    script.add( Action.CheckDocumentState, ChangeState.NeedUpdate );
    script.add( Action.SaveAndCheck );
    script.add( Action.FieldAction, "Project", FieldAction.Goto );
    script.add( Action.CheckDocumentLink, "$TestProject" );
    script.add( Action.CheckFieldValue, "ProjectTimePlanning", "4" );
    script.add( Action.Logoff );
    script.add( Action.CheckNotLoggedIn );
  }
  
}
