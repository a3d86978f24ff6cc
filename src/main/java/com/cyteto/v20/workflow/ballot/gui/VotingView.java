/*
 * Builds and runs the voting dialog for a single ballot. The constructor stores its collaborators
 * and calls setup. setup loads the workflow configuration and installs the layout from
 * VotingView.rav. It fills the view's document with the message, the workflow description, the
 * comment and the workflow property values, then adds read-only rows for additional fields. Last,
 * it adds a button or a chart for each permitted workflow action. agree and disagree build a
 * combined comment, write it to the workflow property set under "comments" and call manager.vote,
 * rolling the property back if the vote is invalid. The extra-action and chart handlers find their
 * action by its index in workflowClass.getActions().
 */
package com.cyteto.v20.workflow.ballot.gui;

import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.InstantiatingComponent;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.workflow.ActionContext;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.VoteInvalidException;
import com.cyteto.v20.workflow.WorkflowClass;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowContainer;
import com.cyteto.v20.workflow.WorkflowField;
import com.cyteto.v20.workflow.WorkflowHasEndedException;
import com.cyteto.v20.workflow.WorkflowProperties;
import com.cyteto.v20.workflow.WorkflowStandards;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.access.BallotActionKey;
import com.cyteto.v20.workflow.ballot.BallotManager;
import com.cyteto.v20.workflow.ballot.UnregisteredVoterException;
import com.cyteto.v20.workflow.osworkflow.util.OsWorkflowUtils;
import com.cyteto.v20.workflow.standard.BallotsAndMail;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.StoreException;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class VotingView
    extends View
    implements InstantiatingComponent, ApplicationComponent, WorkflowStandards {

    public static final String RAV_FILE = "VotingView";

    /**
     * Used only when loading the workflow property values in setup fails.
     */
    private static Logger logger = Logger.getLogger("bsm.workflow");

    private BallotManager manager;
    private WorkflowContainer workflowContainer;
    private ActionListenerHelper actionHelper = new ActionListenerHelper( this );
    /**
     * The ballot being voted on: its id keys the Gui5Ref, and its workflow id addresses the
     * property set that holds "comments" and the field values.
     */
    private Ballot ballot;
    /**
     * May be null; updateViews then refreshes every open SingletonBallotManagerView instead.
     */
    private BallotManagerView ballotManagerView;
    private ActionContext actionContext;
    private WorkflowClass workflowClass;
    /**
     * Passed to reloadActionsAndFields and to every vote call.
     */
    private WorkflowUser delegator;

    public VotingView(
        Application application,
        BallotManager manager,
        ActionContext actionContext,
        Ballot ballot,
        WorkflowContainer workflowContainer,
        BallotManagerView ballotManagerView,
        WorkflowClass workflowClass,
        WorkflowUser delegator ) {

        // The view reference is built from the ballot id, so a null ballot fails here before any
        // field is assigned.
        super( application, new Gui5Ref( VotingView.class, ballot.getId() ) );
        this.manager = manager;
        this.actionContext = actionContext;
        this.workflowContainer = workflowContainer;
        this.ballot = ballot;
        this.ballotManagerView = ballotManagerView;
        this.workflowClass = workflowClass;
        this.delegator = delegator;

        // setup reads workflowContainer, ballot, workflowClass and delegator, so every field must
        // be assigned before this call.
        setup();
    }

    private void setup() {

        // Stays null if the name or config lookup throws; the code below checks it for null before
        // using it.
        WorkflowConfig workflowConfig = null;
        try {
            String workflowName = workflowContainer.getWorkflowName( ballot.getWorkflowId() );
            workflowConfig = workflowContainer.getWorkflowConfig( application.getClientId(), workflowName );
        } catch( Exception ex ) {
            application.log( ex );
        }

        // These definition names switch optional parts of the layout: the disagree part unless the
        // ballot is agree-only, and the comments part when the config asks for it.
        Set<String> ravDefinitions = new HashSet<>();
        if( !ballot.getShowAgreeOnly() ) {
            ravDefinitions.add( "SHOW_DISAGREE" );
        }
        if( workflowConfig != null && workflowConfig.getShowComments() ) {
            ravDefinitions.add( "SHOW_COMMENTS" );
        }
        try {
            RapidView rapidView = new RapidView( application, this, "VotingView.rav", ravDefinitions );
            rapidView.install( this );
        } catch( IOException ex ) {
            application.log( ex );
            // A missing or unreadable layout is logged and then aborts construction.
            throw new RuntimeException("Cannot load view definition file 'VotingView.rav'" );
        }
        setActionListener( actionHelper );

        Document document = getDocument();
        String message = ballot.getDescription();
        DocumentTemplate votingTemplate = application.getTemplate( "WorkflowConfig", "WorkflowVoting" );
        // The localized prefix is added only when the WorkflowVoting template exists and has a
        // ShowDescriptionComment value; otherwise the bare ballot description is shown.
        if( votingTemplate != null && votingTemplate.hasValue( "ShowDescriptionComment" ) ) {
            message = new LocalizedString( "Ballot", "You receive this ballot as" ).toString( application )
                    + " "
                    + message;
        }

        document.addValue( "Message", message, false );
        // The message is display-only, as is the Workflow description below.
        document.setProperty( "Message", "Enabled", new Value( false ) );

        // By default the comment field holds the localized "No comment" text, so a user who types
        // nothing still sends that text.
        Value comment = Value.create(
                application.getCaption( "Workflow", "No comment" ));
        if( workflowConfig != null ) {
            document.addValue( "Workflow",
                    application.getCaption(
                            "Event",
                            workflowConfig.getDescription() ),
                    false );

            document.setProperty( "Workflow", "Enabled", new Value( false ) );
            if( workflowConfig.getVotingHint() != null ) {
                ((LabelComponent)get( "lPleaseVote" )).setCaption(
                        workflowConfig.getVotingHint() );
            }
            // Comments are read and shown only when the config enables them, which matches the
            // SHOW_COMMENTS layout definition set above.
            if( workflowConfig.getShowComments() ) {

                try {
                    // The stored string is turned back into an object and concatenated into text;
                    // any failure here is swallowed, and the label keeps its caption from the
                    // layout.
                    String comments =
                        "" + OsWorkflowUtils.mapStringToObject(
                            workflowContainer.getPropertySet( ballot.getWorkflowId() ).getString( "comments" ) );
                    if( comments != null ) {
                        ((LabelComponent)get( "Comments" )).setCaption( comments );
                    }
                } catch( Exception e ) {
                }
            }
            // If any of the three comment-required flags is set, the default text is replaced by
            // an empty string value, so agree or disagree can find the comment empty and refuse
            // the vote.
            if( workflowConfig.getCommentRequired()
                    || workflowConfig.getCommentRequiredApproval()
                    || workflowConfig.getCommentRequiredRejection() ) {
                comment = new Value( Value.STRING );
            }
        }
        document.addValue( "Comment", comment, false );
        // Sets the comment field's Size property to 1000.
        document.setProperty( "Comment", "Size", new Value( 1000 ) );

        // Layout cursor for ExtraTable: each shown field writes a label, next() moves to the field
        // cell, and newLine() starts the following row.
        Geometry g = new Geometry( 1, 1, 0, 0 );

        try {
            PropertySet propertySet = workflowContainer.getPropertySet( ballot.getWorkflowId() );
            Collection availableValues = propertySet.getKeys();

            // Actions and fields are reloaded for the delegator before the properties here and the
            // actions further down are read.
            workflowClass.reloadActionsAndFields( application, delegator );

            WorkflowProperties workflowProperties = workflowClass.getWorkflowProperties();
            if( workflowProperties != null ) {
                for( int i = 0; i < workflowProperties.size(); i++ ) {
                    WorkflowField field = workflowProperties.get(i);
                    if( field.getShowInBallotView() ) {
                        Value value = null;

                        // Stored values are converted by their runtime type into a Value of the
                        // field's document type. For example, a Date becomes a DateTime value and
                        // a Double keeps its number. A key that is absent, or that maps to null,
                        // gives an empty value of that type.
                        if( availableValues.contains( field.getPropertyName() ) ) {
                            Object object = OsWorkflowUtils.mapStringToObject(
                                propertySet.getString( field.getPropertyName() ) );
                            if( object instanceof String ) {
                                value = new Value( (String) object, field.getDocumentField().getType() );
                            } else if( object instanceof Value ) {
                                value = (Value) object;
                            } else if( object instanceof DocumentLink ) {
                                value = new Value( (DocumentLink) object );
                            } else if( object instanceof Date ) {
                                value = new Value( new DateTime( (Date) object ), field.getDocumentField().getType() );
                            } else if( object instanceof DateTime ) {
                                value = new Value( (DateTime) object, field.getDocumentField().getType() );
                            } else if( object instanceof Double) {
                                value = new Value( ((Double)object).doubleValue(), field.getDocumentField().getType() );
                            } else if( object == null ) {
                                value = new Value( field.getDocumentField().getType() );
                            } else {
                                // Any other type is stored as its string form under the field's
                                // type.
                                value = new Value( "" + object, field.getDocumentField().getType() );
                            }
                        } else {
                            value = new Value( field.getDocumentField().getType() );
                        }

                        // Each shown field adds a document value plus one label and field row, in
                        // the order of the workflow properties.
                        document.add( field.getDocumentField(), value );

                        addLabel( g, field.getDocumentField().getCaption().toString( application ), "ExtraTable" );
                        g = g.next();
                        addField( g, field.getDocumentField().getName(), "ExtraTable" );
                        g = g.newLine();
                    }
                }
            }
        } catch( Exception ex ) {
            logger.error( "Cannot load workflow data", ex );
        }

        try {
            ContextData contextData = new ContextData( application, ballot );
            // Additional fields are appended after the workflow properties and continue the same
            // ExtraTable cursor.
            Map<DocumentField, Value> fields = BallotsAndMail.getAdditionalFields( contextData );
            for( DocumentField field : fields.keySet() ) {
                g = addAdditionalField( field, fields.get( field ), g );
            }
        } catch( Exception ex ) {
            application.log( ex );
        }


        // The cursor is reset so that the action rows start at the top of ActionTable.
        g = new Geometry( 1, 1, 0, 0 );

        List<Action> actions = workflowClass.getActions();
        // i is the position in the full action list, not among the shown buttons. That index is
        // embedded in the command string and used by extraAction and addChartResultView, so
        // permitted actions keep it even when others are skipped.
        for( int i = 0; actions != null && i < actions.size(); i++ ) {
            Action action = actions.get(i);
            if( application.getAcl().enabledOrNull(
                    new BallotActionKey( action ),
                    true ) ) {

                // Auto-perform actions are drawn as charts at once when the config allows charts
                // in the ballot. The cursor still moves to a new line for them, which leaves an
                // empty ActionTable row.
                if( workflowConfig != null && workflowConfig.getPerformChartInBallot() && action.getAutoPerform() ) {
                    addChartResultView( i, action );
                } else {
                    addButton( g,
                            action.getCaption().toString( application ),
                            null,
                            null,
                            "actionEvent:ExtraAction_" + i,
                            "ActionTable" );
                }

                g = g.newLine();
            }
        }

    }

    /**
     * Adds one read-only row for an additional field and returns the cursor advanced to the next
     * line. The field's own properties are changed to disabled and visible before its value is
     * added.
     */
    private Geometry addAdditionalField( DocumentField field, Value value, Geometry g ) {
        Document document = getDocument();
        field.setProperty( "Enabled", false );
        field.setProperty( "Visible", true );

        String name = field.getName();

        // Avoids name clashes by suffixing the current document size plus one. For example, if
        // "Amount" already exists among 7 values, the new entry is named "Amount8".
        if( document.hasValue( name ) ) {
            name = field.getName() + ( document.size() + 1 );
        }
        if( value == null ) {
            value = new Value( field.getType() );
        }
        // String fields with a value selection get their formatted, localized text instead of the
        // raw stored value.
        if( field.getType() == Value.STRING && field.hasValueSelection() ) {
            value = new Value( field.formatAndLocalize( application, value ) );
        }
        document.addValue( name, value, field.isKey() );
        // Properties are set by index because the name may carry a suffix that differs from
        // field.getName().
        int index = document.getIndex( name );
        // Install additional properties
        for( Map.Entry<String, Value> entry : field.getPropertiesMap().entrySet() ) {
            document.setProperty( index, entry.getKey(), entry.getValue() );
        }

        addLabel( g, field.getCaption(), "ExtraTable" );
        g = g.next();
        addField( g, name, "ExtraTable" );
        g = g.newLine();
        return g;
    }

    /**
     * Action handler
     */
    public void agree( ActionEvent actionEvent, View view ) throws Exception {

        // A null workflow name is reported as an already checked workflow, and nothing is voted or
        // stored.
        String workflowName = workflowContainer.getWorkflowName( ballot.getWorkflowId() );
        if( workflowName == null ) {
            view.showInfo(
                    Phrase.alreadyHasState(
                            Loc.name( "Workflow" ).toString( application ),
                            Loc.name( "Checked" ).toString( application ) ).toString( application ) );
            return;
        }

        WorkflowConfig workflowConfig = workflowContainer.getWorkflowConfig( application.getClientId(), workflowName );

        // A non-empty comment gets a trailing newline. An empty one stops the vote with an info
        // message if comments are required overall or for approval; otherwise it becomes "".
        String comment = getDocument().stringValue( "Comment" );
        if( comment != null && comment.trim().length() > 0 ) {
            comment = comment + "\n";
        } else if( workflowConfig.getCommentRequired() || workflowConfig.getCommentRequiredApproval() ) {

            view.showInfo(
                    Phrase.mustNotBeEmpty( Loc.name( "Comment" ).toString( application ) ).toString( application ) + "\n" );

            return;
        } else {
            comment="";
        }

        // Earlier comments come from the label when they are shown, and otherwise are read again
        // from the property set.
        String comments = "";
        if( workflowConfig.getShowComments() ) {
            comments = ((LabelComponent)get( "Comments" )).getCaption();
        } else {
            comments = "" + OsWorkflowUtils.mapStringToObject(
                            workflowContainer.getPropertySet( ballot.getWorkflowId() ).getString( "comments" ) );
        }
        // The new entry is placed before all earlier comments, giving newest-first text: newline,
        // display name, current time in parentheses, colon, newline, own comment, then the older
        // comments.
        comment = "\n" + view.getApplication().getUserDisplayName( false )
                + " (" + application.now() + "):\n"
                + comment
                + comments;
        // The comment is stored before voting. If the vote is rejected as invalid, the previous
        // value is restored in the property set.
        String previousComments = workflowContainer.getPropertySet( ballot.getWorkflowId() ).getString( "comments" );
        // The full comment text is written to the property set before vote is called.
        workflowContainer.getPropertySet( ballot.getWorkflowId() ).setString( "comments", comment );

        try {
            manager.vote(
                    comment,
                    true,
                    ballot.getId(),
                    actionContext,
                    workflowClass.getWorkflowProperties(),
                    getDocument(),
                    delegator );

            // The dialog closes only after a successful vote.
            application.close( this );
        } catch( WorkflowHasEndedException ex ) {

            view.showWarning( WorkflowHasEndedException.MESSAGE );
        } catch( UnregisteredVoterException ex ) {

            // An unregistered voter gets the same message as an ended workflow, and the comment
            // written above stays in place.
            view.showWarning( WorkflowHasEndedException.MESSAGE );
        } catch( VoteInvalidException ex ) {

            // Only an invalid vote restores the snapshot; if there was none, the key is removed.
            if( previousComments != null ) {
                workflowContainer.getPropertySet( ballot.getWorkflowId() ).setString( "comments", previousComments );
            } else {
                workflowContainer.getPropertySet( ballot.getWorkflowId() ).remove( "comments" );
            }
            view.showError( ex.getMessageObject() );
        }

        // Runs after success and after each caught failure. Any other exception from vote
        // propagates and skips the refresh.
        updateViews();
    }

    /**
     * Refreshes the owning ballot list if one was given, and otherwise every open
     * SingletonBallotManagerView.
     */
    private void updateViews() {
        if( ballotManagerView != null ) {
            ballotManagerView.update();
        } else {
            for( View currentView : application.getViews() ) {
                if( currentView instanceof SingletonBallotManagerView ) {
                    ((SingletonBallotManagerView)currentView).update();
                }
            }
        }
    }

    /**
     * Mirrors agree, with three differences: it checks the rejection comment flag, shows a missing
     * comment as an error rather than info, and votes false.
     */
    public void disagree( ActionEvent actionEvent, View view ) throws Exception {

        String workflowName = workflowContainer.getWorkflowName( ballot.getWorkflowId() );
        if( workflowName == null ) {
            view.showInfo(
                    Phrase.alreadyHasState(
                            Loc.name( "Workflow" ).toString( application ),
                            Loc.name( "Checked" ).toString( application ) ).toString( application ) );
            return;
        }
        WorkflowConfig workflowConfig = workflowContainer.getWorkflowConfig( application.getClientId(), workflowName );

        String comment = getDocument().stringValue( "Comment" );
        if( comment != null && comment.trim().length() > 0 ) {
            comment = comment + "\n";
        } else if( workflowConfig.getCommentRequired() || workflowConfig.getCommentRequiredRejection() ) {

            view.showError( Phrase.mustNotBeEmpty( Loc.name( "Comment" ).toString( application ) ).toString( application ) + "\n" );

            return;
        } else {
            comment="";
        }

        String comments = "";
        if( workflowConfig.getShowComments() ) {
            comments = ((LabelComponent)get( "Comments" )).getCaption();
        } else {
            comments = "" + OsWorkflowUtils.mapStringToObject(
                            workflowContainer.getPropertySet( ballot.getWorkflowId() ).getString( "comments" ) );
        }
        comment = "\n" + view.getApplication().getUserDisplayName( false )
                + " (" + application.now() + "):\n"
                + comment
                + comments;
        // The snapshot taken before the write is restored only if the vote is rejected as invalid.
        String previousComments = workflowContainer.getPropertySet( ballot.getWorkflowId() ).getString( "comments" );
        workflowContainer.getPropertySet( ballot.getWorkflowId() ).setString( "comments", comment );

        try {
            manager.vote(
                    comment,
                    false,
                    ballot.getId(),
                    actionContext,
                    workflowClass.getWorkflowProperties(),
                    getDocument(),
                    delegator );

            application.close( this );
        } catch( WorkflowHasEndedException ex ) {

                view.showWarning( WorkflowHasEndedException.MESSAGE );
        } catch( UnregisteredVoterException ex ) {

            view.showWarning( WorkflowHasEndedException.MESSAGE );
        } catch( VoteInvalidException ex ) {

            if( previousComments != null ) {
                workflowContainer.getPropertySet( ballot.getWorkflowId() ).setString( "comments", previousComments );
            } else {
                workflowContainer.getPropertySet( ballot.getWorkflowId() ).remove( "comments" );
            }
            view.showError( ex.getMessageObject() );
        }

        updateViews();
    }

    public void cancel( ActionEvent actionEvent, View view ) {
        // Closes the dialog without storing a comment or voting.
        application.close( this );
    }

    public void extraAction( ActionEvent actionEvent, View view, String actionIndex ) throws BsmException {
        // actionIndex is the suffix of the "ExtraAction_" command built in setup, so it is a
        // position in the full action list.
        int index = Value.toInt( actionIndex );
        Action action = workflowClass.getActions().get( index );
        try {
            ContextData contextData = new ContextData( application, ballot );
            // A StoreException from performing the action is rethrown as BsmException.
            workflowClass.performExtraAction( action, ballot, contextData );
        } catch( NumberFormatException ex ) {
            throw new BsmException( ex );
        } catch( StoreException ex ) {
            throw new BsmException( ex );
        }
    }

    /**
     * Triggered through the OnConfirm property of a ReportSelection_ field; it performs the chart
     * again with the newly chosen selection.
     */
    public void confirmReportSelection( ActionEvent actionEvent, View view, String actionIndex ) {
        int index = Value.toInt( actionIndex );
        Action action = workflowClass.getActions().get( index );
        addChartResultView( index, action );
    }

    /**
     * Each action index i owns two ChartTable rows: the selection table at row i*2 and the chart
     * at row i*2+1. For example, i = 3 uses rows 6 and 7.
     */
    public void addChartResultView( int i, Action action ) {
        try {
            Document document = getDocument();
            ContextData contextData = new ContextData( application, ballot );
            // The current selection value is stored in the context data under "ReportSelection"
            // before the chart is performed.
            contextData.persist( "ReportSelection", document.getValue( "ReportSelection_" + i ) );
            ChartResult chartResult = workflowClass.performChart( action, ballot, contextData );
            // A null or invalid result changes nothing in the view.
            if( chartResult != null && chartResult.getValid() ) {
                // The selection field, its temporary collection and its table are created only on
                // the first valid chart for this index; later calls reuse them.
                if( !document.hasValue( "ReportSelection_" + i ) ) {
                    document.addValue( "ReportSelection_" + i, Value.STRING );
                    document.setProperty( "ReportSelection_" + i, "OnConfirm", new Value( "actionEvent:ConfirmReportSelection_" + i ) );

                    // The selectable values are built from the chart's parameters and the action
                    // name and stored under a temporary collection name that the field refers to.
                    ValueList collection = ChartUtils.getReportSelection(
                        application, chartResult.getParameters(), action.getName(), false );
                    String collectionName = createTemporaryCollection( "ReportSelection" );
                    document.setProperty( "ReportSelection_" + i, "Collection", new Value( collectionName ) );
                    application.getCollectionManager().setCollection(
                        collectionName,
                        collection );

                    addTable( "ChartTable" + i, new Geometry( 2, 1, 0, i * 2 ), "ChartTable" );

                    addLabel( new Geometry( 1, 1, 0, 0 ), new LocalizedString( "Document", "ReportSelection" ), "ChartTable" + i );
                    addField( new Geometry( 1, 1, 1, 0 ), "ReportSelection_" + i, "ChartTable" + i );
                }

                // The chart from an earlier call is removed from row i*2+1 first, so repeated
                // confirmations replace the chart instead of stacking copies.
                ViewComponent subView = getComponents( "ChartTable" ).get( new Geometry( 2, 1, 0, i * 2 + 1 ) );
                if( subView != null ) {
                    removeComponent( subView, null );
                }

                addSubView( new Geometry( 2, 1, 0, i * 2 + 1 ), chartResult.getView(), "ChartTable", null );
                // Redisplay makes the new chart appear.
                redisplay();
            }
        } catch( Exception ex ) {
            application.log( ex );
            showError( ex.toString() );
        }
    }

}
