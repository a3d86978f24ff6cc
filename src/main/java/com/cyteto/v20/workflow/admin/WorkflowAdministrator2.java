/*
 * Builds a maintenance view for the workflow system and answers its buttons by querying workflows,
 * steps, ballots and property-set values, either listing them or finding and optionally deleting
 * orphaned entries. The view's document is the shared state: it holds the output format, the
 * workflow id, the chosen employee and one delete flag per cleanup action, and every handler reads
 * its inputs from it. Most handlers follow one order: getDebugListener picks a listener from the
 * OutputFormat field, a query or a WF helper feeds rows into it, and showResult finishes it and
 * shows a count, an HTML table or a CSV download.
 */
package com.cyteto.v20.workflow.admin;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.CollectionField;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.multiclient.impl.AllClients;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.html.Html;
import com.cyteto.v20.workflow.WF;
import com.cyteto.v20.workflow.ballot.BallotManager;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkflowAdministrator2 {


  /**
   * Ballot columns, used both as the early-loaded fields of the ballot query and as the columns of
   * the listener output.
   */
  private static final String[] BALLOT_FIELDS = new String[]{
    "Counter",
    "Client",
    "Id",
    "WorkflowId",
    "Name",
    "Description",
    "ProMode",
    "ContraMode",
    "Initiator",
    "InitiationDate",
    "MinAgree",
    "MinDisagree",
    "HasResult"
  };
  private static final String[] WORKFLOW_FIELDS = new String[]{
    "Counter",
    "Id",
    "Name",
    "Date",
    "State"
  };


  /**
   * Step columns for CurrentStep entries; findStepsWithoutWorkflows uses them as its listener
   * columns.
   */
  private static final String[] STEP_FIELDS = new String[]{
    "Counter",
    "Id",
    "EntryId",
    "StepId",
    "ActionId",
    "Owner",
    "StartDate",
    "FinishDate",
    "DueDate",
    "Status",
    "Caller",
    "PreviousSteps"
  };

  /**
   * Property-set columns; describeWorkflow also uses them for its fixed HTML table of workflow
   * data.
   */
  private static final String[] PROPERTYSET_FIELDS = new String[]{
    "Id",
    "Name",
    "Value",
    "StringValue"
  };






  private Application application;
  /**
   * The admin view built in the constructor; getDebugListener reads OutputFormat from this field,
   * not from the view passed to a handler.
   */
  private View view;


  /**
   * The view must be created before application.show, because createView fills its document with
   * the fields the handlers read later.
   */
  public WorkflowAdministrator2( Application application ) throws ApplicationException, IOException {
    this.application = application;
    view = createView();
    application.show(view);
  }


  /**
   * Builds one HTML message with four sections (entry, steps, ballots, property-set data). A
   * missing entry or an empty result only writes a note into its section, so the later sections
   * are still built.
   */
  public void describeWorkflow( ActionEvent action, View view ) {

    String workflowId = view.getDocument().stringValue("WorkflowId");
    // Points at the WorkflowEntry with this id in the Workflow datastore.
    DocumentLink link = new DocumentLink( "Workflow", "WorkflowEntry", new Value( workflowId ) );

    StringBuffer message = new StringBuffer();
    message.append(new Html().h(1, "Workflow").toString());

    try {
      Document document = application.load(link);
      message.append(describe( document ).toString());
    } catch (DataNotFoundException ex) {
      message.append("Document not found");
    }
    message.append(new Html().h(1, "Workflow Steps").toString());

    // No client access is set on the step query, unlike the ballot query below.
    Query query = Query.create( false, "CurrentStep" );
    query.add(Query.exp("EntryId", Comparator.Type.Equal, new Value( workflowId )));
    CollectionDocument docs = application.perform(query, "Workflow" );
    if (docs.getDocumentCount() == 0) {
      message.append("No steps found");
    } else {
      for (Document document : docs) {
        message.append(describe( document ));
      }
    }

    message.append(new Html().h(1, "Ballots").toString());

    query = Query.create( false, "Ballot" );
    // Ballots are searched across all clients, so one workflow can show ballots from several
    // clients.
    query.setClientAccess( AllClients.ALL_CLIENTS );
    query.add(Query.exp("WorkflowId", Comparator.Type.Equal, new Value( workflowId )));
    docs = application.perform(query, "Ballots" );
    if (docs.getDocumentCount() == 0) {
      message.append("No ballots found");
    } else {
      for (Document document : docs) {
        message.append(describe( document ));
      }
    }

    message.append(new Html().h(1, "Workflow data (PropertySet)").toString());


    query = Query.create( false, "SimpleValue" );
    // Property-set ids are the workflow id with the prefix "oswf_", so workflow id 42 matches Id
    // "oswf_42".
    query.add(Query.exp("Id", Comparator.Type.Equal, new Value( "oswf_" + workflowId )));

    // This section always uses an HTML listener, whatever OutputFormat says; finish must run
    // before getHtml is read.
    DebugListenerHtml listener = new DebugListenerHtml( PROPERTYSET_FIELDS );
    DebugIterator iterator = new DebugIterator( PROPERTYSET_FIELDS, listener );
    application.getDatastore("PropertySet").query(query, iterator);
    listener.finish();

    message.append(listener.getHtml().toString());




    application.showMessage(message.toString());
  }


  /**
   * Renders any document as a two-column table: a header row with its display name, a Client row
   * for Ballot documents, then one row per field in the document's own order, with null values
   * shown as empty cells.
   */
  private Html describe( Document document ) {

    Html html = new Html();
    html.s("table", "border=1" );
      html.s("tr");
        html.tag("td").add("Document").end();
        html.tag("td").add(document.getDisplayName(true)).end();
      html.e("tr");
      if (document.getType().equals("Ballot")) {
        html.s("tr");
          html.tag("td").add("Client").end();
          html.tag("td").add(document.getClientId()).end();
        html.e("tr");
      }

      for (int i=0; i<document.size(); i++) {
        String field = document.getName(i);
        Value value = document.get(field);
          html.s("tr");
            html.tag("td").add(field).end();
            html.tag("td").add(J.isNull(value) ? "" : "" + value).end();
          html.e("tr");
      }
    html.e("table");
    return html;
  }


  /**
   * Lists every ballot across all clients, formatted by the chosen output format.
   */
  public void allBallots( ActionEvent action, View view ) throws BaseException, IOException {


    String[] fields = BALLOT_FIELDS;
    DebugListener listener = getDebugListener(fields);

    Query query = Query.create( false, "Ballot" );
    query.setClientAccess( AllClients.ALL_CLIENTS );
    addEarlyLoads(query,fields);

    DebugIterator iterator = new DebugIterator( fields, listener );
    application.getDatastore("Ballots").query(query, iterator);

    showResult("All ballots", listener);

  }

  /**
   * Lists every property-set value across all clients, with the same query and output flow as
   * allBallots.
   */
  public void allValues( ActionEvent action, View view ) throws BaseException, IOException {


    String[] fields = PROPERTYSET_FIELDS;
    DebugListener listener = getDebugListener(fields);

    Query query = Query.create( false, "SimpleValue" );
    query.setClientAccess( AllClients.ALL_CLIENTS );
    addEarlyLoads(query,fields);

    DebugIterator iterator = new DebugIterator( fields, listener );
    application.getDatastore("PropertySet").query(query, iterator);

    showResult("All values", listener);

  }

  /**
   * With no employee selected, writes one row per employee with the number of open ballots; with
   * an employee selected, writes one row per open ballot of that employee, using the ballot
   * columns.
   */
  public void openBallots( ActionEvent action, View view ) throws BaseException, IOException {

    DirectoryService directoryService = application.getComponentOfType( DirectoryService.class );
    DebugListener listener = null;

    Value employeeValue = view.getDocument().get("Employee");

    if (employeeValue.isNull()) {

      // list all employees and their open ballots count
      String[] fields = new String[]{"Employee", "NumberOfBallots"};
      // Passing true turns a COUNT format into an HTML list, so each employee's row is shown and
      // not just counted.
      listener = getDebugListener(true, fields );
      Query query = Query.create( false, "Employee" );
      CollectionDocument employees = application.perform(query);
      for (Document employee : employees) {
        openBallotsForEmployee(directoryService, listener, new DocumentLink( employee ), true);
      }

    } else {

      String[] fields = BALLOT_FIELDS;
      listener = getDebugListener(fields);
      openBallotsForEmployee(directoryService, listener, employeeValue.documentLinkValue(), false);

    }

    showResult("All ballots", listener);

  }


  /**
   * Resolves the employee to a user in the current client and reads that user's open ballots
   * through a BallotManager built for a UserApplication of that user, so ballots are loaded with
   * that user's access. In counter mode only the count is kept; otherwise each ballot that can be
   * loaded becomes one listener row.
   */
  private void openBallotsForEmployee( DirectoryService directoryService, DebugListener listener, DocumentLink employeesLink, boolean counterOnly ) {

    User user = directoryService.getUser( application.getClientId(), employeesLink );
    UserApplication userApp = new UserApplication( user );
    BallotManager ballotMgr = BallotManager.getInstance( userApp );

    int count = 0;

    // Columns come from the listener, so they match whatever fields getDebugListener was built
    // with.
    String[] fields = listener.getDebugFields();

    List<String> ballots = ballotMgr.getOpenBallots();
    for (String ballotId : ballots) {
      count++;
      if (counterOnly) {

      } else {
        DocumentLink link = new DocumentLink( "Ballots", "Ballot", new Value( ballotId ) );
        try {
          Document ballot = userApp.load(link);
          // The running count is passed as the row number; a ballot that fails to load still
          // advances it, so numbers can skip.
          DebugIterator.iterateImpl(count, ballot, listener, fields);
        } catch (DataNotFoundException ex) {
          // sth went wrong, ignore!
        }
      }

    }

    // One summary row per employee, e.g. three open ballots gives NumberOfBallots "3".
    if (counterOnly) {
      Map<String, String> data = new HashMap<>();
      data.put("Employee", userApp.getCaption( employeesLink ) );
      data.put("NumberOfBallots", ""+count);
      listener.listRow( data );
    }

  }




  /**
   * Perform early loads required for these queries.
   */
  private void addEarlyLoads( Query query, String... fields ) {
    // Each column name is registered as an early load on the query, so the listed fields are
    // fetched with the query.
    for (String field : fields) {
      SQLDatastore.earlyLoad(query, field);
    }
  }


  /**
   * Lists every workflow entry across all clients.
   */
  public void allWorkflows( ActionEvent action, View view ) throws BaseException, IOException {

    String[] fields = WORKFLOW_FIELDS;
    DebugListener listener = getDebugListener(fields);

    Query query = Query.create( false, "WorkflowEntry" );
    query.setClientAccess( AllClients.ALL_CLIENTS );
    addEarlyLoads(query,fields);

    DebugIterator iterator = new DebugIterator( fields, listener );
    application.getDatastore("Workflow").query(query, iterator);

    showResult("All workflows", listener);

  }

  /**
   * Lists every current step across all clients from the Workflow datastore.
   */
  public void allWorkflowSteps( ActionEvent action, View view ) throws BaseException, IOException {

    String[] fields = STEP_FIELDS;
    DebugListener listener = getDebugListener(fields);

    Query query = Query.create( false, "CurrentStep" );
    query.setClientAccess( AllClients.ALL_CLIENTS );
    addEarlyLoads(query,fields);

    DebugIterator iterator = new DebugIterator( fields, listener );
    application.getDatastore("Workflow").query(query, iterator);

    showResult("All workflow steps", listener);

  }

  /**
   * Looks for workflow entries that have no steps; the checkbox decides whether WF deletes the
   * entries it finds.
   */
  public void findInvalidWorkflowEntries( ActionEvent action, View view ) throws BaseException, IOException {

    boolean deleteEntries = view.getDocument().booleanValue("DeleteInvalidWorkflowEntries");

    DebugListener listener = getDebugListener(WORKFLOW_FIELDS );
    WF.findWorkflowsWithoutSteps( application, deleteEntries, 0, listener );
    showResult("Invalid workflows (which have no steps)", listener);

  }


  /**
   * Looks for steps whose workflow entry is missing, deleting them when the checkbox is set.
   */
  public void findStepsWithoutWorkflows( ActionEvent action, View view ) throws BaseException, IOException {

    boolean deleteEntries = view.getDocument().booleanValue("DeleteStepsWithoutWorkflows");
    DebugListener listener = getDebugListener(STEP_FIELDS);
    WF.findStepsWithoutWorkflows( application, deleteEntries, 0, listener );
    showResult("Steps without workflows", listener);

  }




  /**
   * Looks for workflow entries without a ballot and lists them with the workflow columns.
   */
  public void findWorkflowsWithoutBallot( ActionEvent action, View view ) throws BaseException, IOException {

    String[] fields = WORKFLOW_FIELDS;
    DebugListener listener = getDebugListener(fields);
    boolean deleteEntries = view.getDocument().booleanValue("DeleteWorkflowsWithoutBallot");

    WF.findWorkflowsWithoutBallot( application, listener, deleteEntries );

    showResult("Workflows without ballot", listener);

  }


  private DebugListener getDebugListener( String... fields ) throws BaseException, IOException {
    return getDebugListener( false, fields );
  }


  /**
   * Maps the OutputFormat text to a listener. An empty or unknown text makes valueOf throw; the
   * exception is swallowed and the format stays null, which keeps the counting listener. "CSV"
   * gives a CSV file, "LIST" an HTML table, and "COUNT" gives a counter unless
   * countOnlyFallbackIsList is true, in which case it also gives an HTML table.
   */
  private DebugListener getDebugListener( boolean countOnlyFallbackIsList, String... fields ) throws BaseException, IOException {

    String outputFormatStr = view.getDocument().stringValue("OutputFormat");

    DebugListOutputFormat outputFormat = null;
    try {
      outputFormat = DebugListOutputFormat.valueOf( outputFormatStr );
    } catch (Exception ex) {
    }

    // Counting is the default, used for COUNT and for any format not matched below.
    DebugListener listener = new DebugListenerCount();
    if (outputFormat == DebugListOutputFormat.CSV) {
      listener = new DebugListenerCsv(fields);
    }
    else if (outputFormat == DebugListOutputFormat.LIST) {
      listener = new DebugListenerHtml(fields);
    }
    if (outputFormat == DebugListOutputFormat.COUNT && countOnlyFallbackIsList) {
      listener = new DebugListenerHtml(fields);
    }
    return listener;
  }


  /**
   * finish must run first so the count, HTML or file is complete. A count of zero is shown as " 0
   * (none)", e.g. "All ballots:  0 (none)"; other counts are appended as they are.
   */
  private void showResult( String title, DebugListener listener ) {
    listener.finish();
    if (listener instanceof DebugListenerCount) {
      int count = ((DebugListenerCount)listener).getCount();
      view.showMessage( title + ": " + (count == 0 ? " 0 (none)" : "" + count) );
    } else if ( listener instanceof DebugListenerHtml) {
      // HTML results go through the application's message, with the title above the table.
      application.showMessage( title + "<br><br>" + ((DebugListenerHtml)listener).getHtml().toString() );
    } else if (listener instanceof DebugListenerCsv) {
      // CSV results are not shown but offered as a download of the listener's file.
      BSM.download( application, ((DebugListenerCsv)listener).getFile() );
    }
  }


  /**
   * Looks for ballots whose workflow is missing, deleting them when the checkbox is set.
   */
  public void findBallotsWithoutWorkflow( ActionEvent action, View view ) throws BaseException, IOException {

    boolean deleteEntries = view.getDocument().booleanValue("DeleteBallotsWithoutWorkflow");
    DebugListener listener = getDebugListener(BALLOT_FIELDS);

    WF.findBallotsWithoutWorkflow(application, listener, deleteEntries);

    showResult("Ballots without workflow", listener);

  }



  /**
   * Looks for property-set values whose workflow is missing, deleting them when the checkbox is
   * set.
   */
  public void findValuesWithoutWorkflow( ActionEvent action, View view ) throws BaseException, IOException {

    boolean deleteEntries = view.getDocument().booleanValue("DeleteValuesWithoutWorkflow");
    DebugListener listener = getDebugListener(PROPERTYSET_FIELDS);

    WF.findValuesWithoutWorkflow( application, listener, deleteEntries );

    showResult("Values without workflow", listener);

  }




  /**
   * Lays out the view row by row with a Geometry cursor: next moves one cell right, newLine starts
   * a new row, and scale(10,1) stretches the horizontal rules across ten cells. Each document
   * value a handler reads is added here, before its field is placed.
   */
  private View createView() {

    View view = new View( application );
    view.setCaption("Workflow system maintainance tools");
    view.setComponentSpacing( 10 );

    Geometry g = new Geometry();

    view.addLabel(g, "This is a support tool only. Do not use it without knowledge of the workflow system.");
    g = g.newLine();
    // The schema is served from a path inside the application's jar; the cast requires the
    // application to be a WebBasedApplication.
    String schemaDownloadLink = (BSM.downloadLink( (WebBasedApplication) application, new File("bsmjar:/com/cyteto/v20/workflow/admin/schema.odg"), "schema.odg"));
    view.addLabel(g, "Schema of the workflow data: " + schemaDownloadLink);
    g = g.newLine();

    view.addLabel(g.scale(10,1), "<hr>");
    g = g.newLine();
    view.addLabel(g, "OutputFormat");
    g = g.next();
    // OutputFormat starts as COUNT, and its Collection property names DebugListOutputFormat as the
    // source of the choices.
    view.getDocument().addValue( "OutputFormat", "COUNT" );
    view.getDocument().setProperty("OutputFormat", "Collection", DebugListOutputFormat.class.getSimpleName());
    view.addField(g, "OutputFormat");
    g = g.next();
    g = g.newLine();

    view.addLabel(g.scale(10,1), "<hr>");
    g = g.newLine();

    // Button action names correspond to the public handler methods, reached through the action
    // listener set at the end.
    view.addButton(g, "Describe workflow for id:", null, null, "actionEvent:DescribeWorkflow");
    g = g.next();
    view.addField( g, "WorkflowId");
    g = g.next();

    g = g.newLine();
    view.addLabel(g.scale(10,1), "<hr>");
    g = g.newLine();
    view.addButton(g, "All workflows", null, null, "actionEvent:AllWorkflows");
    g = g.next();
    view.addButton(g, "All workflow steps", null, null, "actionEvent:AllWorkflowSteps");
    g = g.next();
    view.addButton(g, "All ballots", null, null, "actionEvent:AllBallots");
    g = g.next();
    view.addButton(g, "All values", null, null, "actionEvent:AllValues");
    g = g.next();
    view.addLabel(g, " ").setWidth("400");
    g = g.next();
    g = g.newLine();

    view.addLabel(g.scale(10,1), "<hr>");
    g = g.newLine();
    view.addButton(g, "Open ballots", null, null, "actionEvent:OpenBallots");
    g = g.next();
    // Employee is a document link chosen by an Employee query; an empty value selects the
    // all-employees summary in openBallots.
    view.getDocument().addValue("Employee", Value.DOCUMENT_LINK);
    view.getDocument().setProperty("Employee", "Query", "idql: Employee");
    new CollectionField( view.getDocument(), "Employee" ).hideAllTools();
    view.addField(g, "Employee");
    g = g.next();
    g = g.newLine();
    view.addLabel(g.scale(2,1), "(Works in current client only)");

    g = g.newLine();
    g = g.newLine();
    view.addLabel(g.scale(10,1), "<hr>");
    g = g.newLine();

    view.addButton(g, "Find invalid workflow entries", null, null, "actionEvent:FindInvalidWorkflowEntries");
    g = g.next();
    view.addLabel(g, "Delete");
    g = g.next();
    // Every delete flag starts false, so a find action only lists until the checkbox is set.
    view.getDocument().addValue( "DeleteInvalidWorkflowEntries", new Value(false), false );
    view.addField(g, "DeleteInvalidWorkflowEntries");
    g = g.next();
    g = g.newLine();

    view.addLabel(g.scale(10,1), "<hr>");
    g = g.newLine();

    view.addButton(g, "Find steps without workflows", null, null, "actionEvent:FindStepsWithoutWorkflows");
    g = g.next();
    view.addLabel(g, "Delete");
    g = g.next();
    view.getDocument().addValue( "DeleteStepsWithoutWorkflows", new Value(false), false );
    view.addField(g, "DeleteStepsWithoutWorkflows");
    g = g.next();
    g = g.newLine();

    view.addLabel(g.scale(10,1), "<hr>");
    g = g.newLine();

    view.addButton(g, "Find workflows without ballots", null, null, "actionEvent:FindWorkflowsWithoutBallot");
    g = g.next();
    view.addLabel(g, "Delete");
    g = g.next();
    view.getDocument().addValue( "DeleteWorkflowsWithoutBallot", new Value(false), false );
    view.addField(g, "DeleteWorkflowsWithoutBallot");
    g = g.next();
    g = g.newLine();

    view.addLabel(g.scale(10,1), "<hr>");
    g = g.newLine();

    view.addButton(g, "Find ballots without workflow", null, null, "actionEvent:FindBallotsWithoutWorkflow");
    g = g.next();
    view.addLabel(g, "Delete");
    g = g.next();
    view.getDocument().addValue( "DeleteBallotsWithoutWorkflow", new Value(false), false );
    view.addField(g, "DeleteBallotsWithoutWorkflow");
    g = g.next();
    g = g.newLine();

    view.addLabel(g.scale(10,1), "<hr>");
    g = g.newLine();

    view.addButton(g, "Find values without workflow", null, null, "actionEvent:FindValuesWithoutWorkflow");
    g = g.next();
    view.addLabel(g, "Delete");
    g = g.next();
    view.getDocument().addValue( "DeleteValuesWithoutWorkflow", new Value(false), false );
    view.addField(g, "DeleteValuesWithoutWorkflow");
    g = g.next();
    g = g.newLine();

    view.addLabel(g.scale(10,1), "<hr>");
    g = g.newLine();

    // The listener wraps this object so the buttons' action events reach the handler methods
    // above.
    view.setActionListener(new ActionListenerHelper(this));
    return view;
  }



}
