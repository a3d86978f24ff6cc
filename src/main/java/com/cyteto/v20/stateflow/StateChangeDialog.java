/*
 * Builds a dialog listing, for each state flow that applies to a document, the flow name, the
 * document's current state and one button per permitted target state of each currently possible
 * state change. Each button's action name ends in its position in statesListed, and changeState
 * uses that index to find the flow, change and target state that belong to the button. A click
 * either writes the target value into the document's state field and saves it, or starts the
 * change's workflow with the state values as arguments. closeIfWanted then closes the dialog and,
 * when the Close field is unchecked, opens a fresh one that shows the new state.
 */
package com.cyteto.v20.stateflow;

import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.base.SimpleContext;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.dialog.DisplayDuration;
import com.cyteto.v20.gui.dialog.Message;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.NumberUtils;
import com.cyteto.v20.workflow.AfterWorkflowStart;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowStarting;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Displays all possible state changes for a given document. The buttons executing the state change.
 *
 */
public class StateChangeDialog extends View {

	/**
	 * Document whose states are listed and changed; the dialog's own fields live in getDocument(),
	 * not here.
	 */
	private Document parentDocument;
	/** Index=value of statesListed */
	private List<StateEntry> statesListed = new ArrayList<StateEntry>();
	private StateFlowManager stateFlowManager;

	/**
	 * Defaults closeFlag to true, so the dialog closes after a state change.
	 */
	public StateChangeDialog( StateFlowManager stateFlowManager, Document parentDocument ) {
		this( stateFlowManager, parentDocument, true );
	}

	/**
	 * closeFlag seeds the "Close" checkbox; closeIfWanted passes false when reopening, so a
	 * reopened dialog keeps the box unchecked and keeps reopening.
	 */
	public StateChangeDialog( StateFlowManager stateFlowManager, Document parentDocument, boolean closeFlag ) {
		// The view reference combines this class with the parent document's link text, so each
		// document gets its own reference.
		super( parentDocument.getApplication(), new Gui5Ref( StateChangeDialog.class, new DocumentLink( parentDocument ).toString() ) );
		this.stateFlowManager = stateFlowManager;

		this.parentDocument = parentDocument;

		setComponentSpacing( 3 );
		setActionListener( new ActionListenerHelper( this ) );

		Document document = getDocument();

		String clientId = parentDocument.getClientId();
		String documentType = parentDocument.getType();
		String datastore = parentDocument.getDatastoreName();

		String translatedType = Loc.name( documentType ).toString( application );
		String title = Loc.name( "StateFlow" ).append( translatedType ).toString( application );
		setCaption( title );

		// The affected document's name is shown read-only; the "Close" flag is the only editable
		// field.
		document.addValue( "AffectedDocument", parentDocument.getDisplayName() );
		document.setProperty( "AffectedDocument", "Enabled", false );
		document.addValue( "Close", new Value( closeFlag ) );

		Geometry g = new Geometry( 1, 1, 0, 0 );
		addLabel( g, Loc.name( "AffectedDocument" ) );
		g = g.next();
		addField( g, "AffectedDocument" );
		g = g.newLine();

		List<StateFlow> stateFlows = stateFlowManager.getStateFlows( clientId, documentType, datastore );
		for( int i = 0; i < stateFlows.size(); i++ ) {
			StateFlow stateFlow = stateFlows.get( i );
			State currentState = stateFlowManager.getCurrentState( parentDocument, stateFlow );

			// Suffixing the flow index keeps each flow's fields apart in the dialog document, e.g.
			// StateFlow0/CurrentState0 and then StateFlow1/CurrentState1.
			document.addValue( "StateFlow" + i, stateFlow.getName() );
			document.setProperty( "StateFlow" + i, "Enabled", false );
			document.addValue( "CurrentState" + i, currentState.getCaption().toString( application ) );
			document.setProperty( "CurrentState" + i, "Enabled", false );

			addLabel( g, Loc.name( "StateFlow" ) );
			g = g.next();
			addField( g, "StateFlow" + i );
			g = g.newLine();

			addLabel( g, Loc.name( "Current state" ) );
			g = g.next();
			addField( g, "CurrentState" + i );
			g = g.newLine();

			// The changes possible across every applicable flow for the document are narrowed to
			// those of stateFlow, so each flow lists only its own buttons.
			Collection<StateChange> stateChanges = stateFlowManager.getPossibleStateChanges( parentDocument );
			// getPossibleStateChanges builds a new list on each call, so narrowing it here leaves
			// the flow's own set untouched.
			stateChanges.retainAll( stateFlow.getStateChanges() );
			if( stateChanges.isEmpty() ) {
				// The size here is always 0, so the count-aware form of the name is combined with
				// a none-available phrase.
				addLabel( g, Loc.name( stateChanges.size(), "StateChange" ).append( Phrase.noneAvailable( "-" ) ) );
				g = g.newLine();
			}
			else {
				addLabel( g, Loc.name( "Possible state change to" ) );
				g = g.newLine();

				for( StateChange stateChange : stateChanges ) {
					// The TreeSet sorts target states by State's natural order and keeps each one
					// once; states the ACL denies for this document type are left out.
					SortedSet<State> targetStates = new TreeSet<>();
					for( State state : stateChange.getTargetStates() ) {
						if( stateFlowManager.isAllowed( application, documentType, state ) ) {
							targetStates.add( state );
						}
					}
					
					// A change whose targets are all denied still shows a not-allowed label
					// instead of disappearing from the list.
					if( targetStates.isEmpty() ) {
						addLabel( g, Phrase.notAllowed( Loc.name( "StateChange" ) ) );
						g = g.newLine();
						continue;
					}
					
					
					
					
					// The change's note is localized in the flow's category, which defaults to
					// "Value." plus the state field.
					String note = new LocalizedString( stateFlow.getLocalizationCategory(), stateChange.getNote() ).toString( application );
					if( note != null ) {
						addLabel( g, note );
						g = g.newLine();
					}
					for( State state : targetStates ) {

						LocalizedString caption = state.getCaption();
						// The number is taken before the entry is added, so the first button gets
						// 0 and the second 1, matching their list positions.
						String action = "actionEvent:ChangeState_" + NumberUtils.formatInt( statesListed.size() );

						StateEntry entry = new StateEntry( stateFlow, stateChange, state );
						statesListed.add( entry );

						g = g.next();
						addButton(
							g,
							caption,
							"menu_action_12.gif",
							null,
							action,
							null );
						g = g.newLine();
					}
				}
			}
		}

		addLabel( g, new LocalizedString( "Workflow", "Close on state change" ) );
		g = g.next();
		addField( g, "Close" );
		g = g.newLine();
	}


	public void changeState( ActionEvent actionEvent, View source, String index ) {
		// The index from the action name selects the entry recorded for the pressed button.
		StateEntry entry = statesListed.get( Value.toInt( index ) );
		StateFlow stateFlow = entry.stateFlow;
		StateChange stateChange = entry.stateChange;
		State state = entry.state;
		
		// Post-check conditions are not evaluated while listing changes, so they are checked here
		// on click; on failure the dialog closes or reopens, the error is shown and no state is
		// written.
		if( stateChange.getPostCheck() && stateChange.getCondition() != null ) {
			EvaluationResult result = stateChange.getCondition().evaluate( new SimpleContext( parentDocument ), ShowMessage.If.False );
			if( result.getResult() != ConditionResult.Type.True ) {
				closeIfWanted();
				Message.show(
					application.getCurrentView(),
					new Message( Severity.Error, result.getDescription(), DisplayDuration.LONG ) );
				return;
			}
		}

		try {
			// Without a workflow config, the target value is written directly into the document's
			// state field and saved.
			if( stateChange.getWorkflowConfig() == null ) {
				parentDocument.setValue( stateFlow.getStateField(), state.getStateValue() );
				try {
					parentDocument.save( true );
				}
				catch( DatastoreException ex ) {
					// The save failure is wrapped in an unchecked exception, so it leaves
					// changeState instead of reaching the DatastoreException handler below.
					throw new RuntimeException( ex );
				}
				// Runs after the save, so a reopened dialog reads the already saved state.
				closeIfWanted();

				if( stateChange.getShowSuccessMessage() ) {
					Message.show(
						application.getCurrentView(),
						new Message( Severity.Info, Phrase.wasSuccesful( stateFlow.getCaption().append( ": ", state.getCaption() ) ), DisplayDuration.LONG ) );
				}

			}
			else {
				WorkflowConfig workflowConfig = stateChange.getWorkflowConfig();
				WorkflowStarting workflowStarting = application.getComponentOfType( WorkflowStarting.class );
				// The generic workflow receives the document link, the state field and the state
				// values; a missing applied-for or denied state is passed as an empty string, not
				// null.
				Map<String, Object> args = new HashMap<String, Object>();
				args.put( "genericDocument", new DocumentLink( parentDocument ) );
				args.put( "genericStateField", stateFlow.getStateField() );

				String appliedForState = stateChange.getAppliedForState();
				if( appliedForState == null ) {
					appliedForState = "";
				}
				args.put( "genericAppliedForState", appliedForState );

				args.put( "genericAcceptedState", state.getStateValue() );

				String deniedState = stateChange.getDeniedState();
				if( deniedState == null ) {
					deniedState = "";
				}
				args.put( "genericDeniedState", deniedState );

				args.put( "stateFlowConfig", stateFlow );

				// The dialog is closed or reopened before the workflow is started.
				closeIfWanted();

				workflowStarting.startWorkflow( application, workflowConfig, args,
					AfterWorkflowStart.NO_ACTION );
			}

			parentDocument.rightsChanged(); // maybe the current user lost write access
			// Reloads the parent after either path so it shows the stored values.
			parentDocument.reload();
		}
		catch( ApplicationException ex ) {
			show( ex );
		}
		catch( DatastoreException ex ) {
			show( ex );
		}

	}


	/**
	 * Reads "Close" from this dialog's document after close(); when unchecked, a new dialog is
	 * shown with closeFlag false.
	 */
	private void closeIfWanted() {
		close();
		if( ! getDocument().booleanValue( "Close" ) ) {
			application.show( new StateChangeDialog( stateFlowManager, parentDocument, false ) );
		}
	}
	
	
	/**
	 * Links one button to its flow, state change and target state.
	 */
	private class StateEntry {
		StateFlow stateFlow;
		StateChange stateChange;
		State state;
		public StateEntry( StateFlow stateFlow, StateChange stateChange, State state ) {
			this.stateFlow = stateFlow;
			this.stateChange = stateChange;
			this.state = state;
		}
	}
}
