/*
 * Handles commands from the ballot manager view. Vote_ and OpenBallot commands open the confirm
 * dialog for one ballot. Agree and Disagree first ask for confirmation, and the matching
 * ConfirmAgreeOk or ConfirmDisagreeOk command then votes on every selected ballot through
 * voteSelected and refreshes the view. voteSelected filters out ballots that are gone, not enabled
 * for multi-voting, or agree-only, builds the comment, votes through BallotManager, and reports
 * every outcome in one message.
 */
package com.cyteto.v20.workflow.ballot.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.cgi.list.CurrentlyOpenedEntry;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.workflow.ActionContext;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.WorkflowClass;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowContainer;
import com.cyteto.v20.workflow.WorkflowProperties;
import com.cyteto.v20.workflow.ballot.BallotManager;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

public class BallotManagerController implements ExtendedActionListener {

	
	private BallotManager manager;
	private BallotManagerView view;
	private WorkflowContainer workflowContainer;
	private ActionContext actionContext;
	

	public BallotManagerController( BallotManager manager,
									BallotManagerView view,
									ActionContext actionContext,
									WorkflowContainer workflowContainer ) {
		
		this.manager = manager;
		this.view = view;
		this.workflowContainer = workflowContainer;
		this.actionContext = actionContext;
		
	}
	
	
	@Override
	public void actionPerformed( ActionEvent actionEvent )
			throws Exception {
		
		final String command = actionEvent.getActionCommand();
		
		if ( command.startsWith( "Vote_" ) ) {

			// The id is the text after the prefix, so "Vote_42" yields "42", matching what
			// createVoteAction emits after "actionEvent:".
			String ballotId = StringUtils.after( command, "Vote_" );
			view.showConfirmDialog( ballotId );

		} else if ( command.startsWith( "OpenBallot" ) ) {

			// Only a present, non-null opened value leads to a dialog; its linked document
			// supplies the ballot id, otherwise the command does nothing.
			CurrentlyOpenedEntry openBallot = view.getApplication().getComponentOfType( CurrentlyOpenedEntry.class );
			Value currentlyOpenedValue = openBallot.getCurrentlyOpenedValue();
			if ( currentlyOpenedValue != null &&
				 !currentlyOpenedValue.isNull() ) {

				String ballotId = currentlyOpenedValue.documentLinkValue().checkDocument().stringValue( "Id" );
				view.showConfirmDialog( ballotId );

			}

		} else if ( command.equals( "Agree" ) ) {

			Application application = view.getApplication();
			// The question joins the selected-ballots and agree captions; the actual vote waits
			// for the confirmation reply.
			String question = Phrase.pleaseConfirm(
					application.getCaption( "Workflow", "SelectedBallots" ) + " " +
					application.getCaption( "Workflow", "agree" ) ).toString( application );
			view.getView().showDialog(
					new ViewDialog(
							ViewDialog.CONFIRM,
							question,
							"actionEvent:ConfirmAgree",
							ViewDialog.okCancelOptions(),
							ViewDialog.okCancelCaptions( application ) ) );

		} else if ( command.equals( "Disagree" ) ) {

			Application application = view.getApplication();
			String question = Phrase.pleaseConfirm(
					application.getCaption( "Workflow", "SelectedBallots" ) + " " +
					application.getCaption( "Workflow", "disagree" ) ).toString( application );
			view.getView().showDialog(
					new ViewDialog(
							ViewDialog.CONFIRM,
							question,
							"actionEvent:ConfirmDisagree",
							ViewDialog.okCancelOptions(),
							ViewDialog.okCancelCaptions( application ) ) );

		} else if ( command.equals( "ConfirmAgreeOk" ) ) {
			
			// The view is updated after voting so the list reflects the ballots just voted on.
			this.voteSelected( true );
			this.view.update();

		} else if ( command.equals( "ConfirmDisagreeOk" ) ) {
			
			this.voteSelected( false );
			this.view.update();

		} else if ( command.equals( "Cancel" ) ) {

			this.view.getView().close();

		} else if ( command.equals( "Reload" ) ) {

			this.view.update();

		}

	}
	
	
	public String createVoteAction( String ballotId ) {
		
		// The "actionEvent:" prefix routes the string back here as a command, e.g. ballot "42"
		// gives "actionEvent:Vote_42".
		return "actionEvent:Vote_" + ballotId;
		
	}


	private void voteSelected( boolean agree ) 
			throws Exception {

		// The view document holds both the ballot collections and the single "Comment" field used
		// for every selected ballot.
		Document document = view.getView().getDocument();
		Application application = document.getApplication();

		ValueList ballots = new ValueList();
		String message = "";
		int voted = 0;
		boolean noComment = false;
		List<String> noSupport = new ArrayList<String>();
		List<String> noAgree = new ArrayList<String>();
		
		// collect the selected entries of all collection fields
		for ( int i = 0; i < document.size(); i++ ) {

			// Selected entries from every collection field are appended to one list, so selections
			// in several lists are voted together.
			if ( document.getType( i ) == Value.COLLECTION ) {

				ballots.addAll( document.collectionValue( i ).getSelected() );

			}

		}
		
		for ( Value link : ballots ) {
			
			Document ballotDoc = link.documentLinkValue().checkDocument();
			String ballotId = ballotDoc.stringValue( "Id" );
			// The id from the linked document is used to fetch the live ballot from the manager.
			Ballot ballot = this.manager.getBallot( ballotId );

			if ( ballot == null ) {
			
				// skip ballots that no longer exist
				continue;
				
			}
			
			WorkflowClass workflowClass = workflowContainer.getWorkflowClassById( ballot.getWorkflowId() );
			String workflowName = workflowContainer.getWorkflowName( ballot.getWorkflowId() );
			WorkflowProperties workflowProperties = workflowClass.getWorkflowProperties();

			// only vote, when supported by workflow.
			WorkflowConfig workflowConfig = workflowContainer.getWorkflowConfig( application.getClientId(), workflowName );
			// The setting is read per client and workflow; unsupported workflows are reported once
			// by name and their ballots skipped.
			if ( !workflowConfig.getVoteByBallotManager() ) {

				if ( !noSupport.contains( workflowName ) ) {

					noSupport.add( workflowName );

				}

				continue;

			}

			// disagree is not supported when only agree is offered
			if ( ballot.getShowAgreeOnly() &&
				 !agree ) {

				// Each workflow name is listed once, however many of its agree-only ballots were
				// selected.
				if ( !noAgree.contains( workflowName ) ) {

					noAgree.add( workflowName );

				}

				continue;

			}
			
			// A null Comments value becomes "", so the earlier comments never add the text "null".
			String comments = ballotDoc.getValue( "Comments" ).isNull() ? "" : ballotDoc.stringValue( "Comments" );
			String comment = document.stringValue( "Comment" );
			
			// A non-blank comment gains a trailing newline; a blank one becomes null and raises
			// the flag when the workflow requires a comment, and "" otherwise.
			if ( comment != null &&
				 comment.trim().length() > 0 ) {
			
				comment = comment + "\n";
			
			} else if ( workflowConfig.getCommentRequired() ) {

				comment = null;
				noComment = true;
			
			} else {
				
				comment = "";
				
			}

			// null means a required comment is missing
			if ( comment != null ) {

				// The new entry goes before the existing comments, e.g. user U at time T writing
				// "ok" gives "\nU (T):\nok\n" followed by the old comments.
				comment = "\n" + view.getApplication().getUserDisplayName( false ) + " (" + 
						view.getApplication().now() + "):\n" + comment + comments;

				// The combined text is written to the workflow's "comments" property before the
				// vote call.
				this.workflowContainer.getPropertySet( ballot.getWorkflowId() ).setString( "comments", comment );
				
				// The delegator for this ballot comes from the view; only ballots passed here
				// count towards voted.
				this.manager.vote( comment, agree, ballotId, actionContext, workflowProperties, document, view.getDelegator( ballotId ) ); 
				
				voted++;
				
			}
			
		}
		
		
		if ( noComment ) {

			// A missing comment is reported once, even when several ballots lacked it.
			message += Phrase.mustNotBeEmpty( Loc.name( "Comment" ).toString( application ) ).toString( application ) + "\n";

		}
		
		for ( String workflowName : noSupport ) {
			
			message += Phrase.notSupportedIn( 
					Loc.name( "Workflow" ).toString( application ) + ": " + 
							Loc.name( workflowName ).toString( application ), 
									application.getCaption( "Workflow", "MultiVote" ) ).toString( application ) + "\n";
			
		}
		
		for ( String workflowName : noAgree ) {
			
			message += Phrase.notSupportedIn( 
					Loc.name( "Disagree" ).toString( application ), 
					Loc.name( "Workflow" ).toString( application ) + ": " + 
							Loc.name( workflowName ).toString( application ) ).toString( application ) + "\n";
			
		}
		
		if ( voted > 0 ) {

			// The count appears as a number and is also passed to the localized ballot name.
			message += Phrase.wasSuccesful( voted + " " + 
						Loc.name( voted, "Ballot" ).toString( application ) ).toString( application ) + "\n";
			
		}
		
		// A message is shown only when at least one line was added; if nothing was selected, no
		// dialog appears.
		if ( !message.isEmpty() ) {

			view.getView().showMessage( message );
			
		}
		
	}
	
	
}
