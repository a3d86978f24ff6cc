package com.cyteto.v20.workflow;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.workflow.ballot.BallotManager;
import com.cyteto.v20.workflow.ballot.UnregisteredVoterException;
import com.cyteto.v20.workflow.osworkflow.util.OsWorkflowUtils;
import com.cyteto.v20.workflow.standard.BallotsAndMail;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.StoreException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * One vote among a set of voters; the result is fixed by the first vote that decides it under
 * proMode and contraMode and is not changed afterwards.
 */
public class Ballot implements WorkflowStandards {

	private static Logger logger = Logger.getLogger("bsm.workflow");
	
	/* Identifying string 
	 */
	protected String id;
	
	/* workflow id this ballot belongs to
	 */
	protected String workflowId;
	
	/* Human-readable name of this ballot
	 */
	protected String name;
	
	/* Human-readable textual description
	 */
	protected String description;

	/* Voting mode for pro votes
	 */
	protected BallotMode proMode;

	/* Voting mode for contra votes
	 */
	protected BallotMode contraMode;
	 	
	/* Minimum number of agreeing votes
	 */
	protected int minAgree;
	
	/* Minimum number of disagreeing votes
	 */
	protected int minDisagree;
	
	/* The registered voters
	 */
	protected Set<Voter> voters;

	/* The voters who agreed
	 */
	protected Set<Voter> yeah = new HashSet<Voter>();
	
	/* The voters who disagreed
	 */
	protected Set<Voter> neah = new HashSet<Voter>();

	/* The ballot result.
	 * True means positive, null means ongoing.
	 */
	protected Boolean result;

	/* The initiator of this ballot
	 */
	protected WorkflowUser initiator;


	/* The action performed after a vote
	 */
	protected WorkflowAction postVoteAction;

	/* Client this ballot belongs to
	 */
	protected String clientId;

	protected boolean logOnVote = true;
	
	protected boolean showAgreeOnly;

	/* Date this ballot was initiated
	 */
	protected Date initiationDate;


	protected Ballot() {
	}




	/** 
	 * Constructor without the minimum numbers of votes.
	 * If a mode is SOME an exception is thrown
	 * as the constructor doesn't provide the
	 * required number of voters.
	 * @param workflowId String
	 * @param name String
	 * @param description String
	 * @param voters Set<Voter>
	 * @param proMode BallotMode
	 * @param contracMode BallotMode
	 * @param initiator WorkflowUser
	 * @param postVoteAction WorkflowAction
	 */
	public Ballot( BallotManager manager, String workflowId, String name, String description, 
			Set<Voter> voters,
			BallotMode proMode, BallotMode contracMode,
			WorkflowUser initiator,
			WorkflowAction postVoteAction,
			Date initiationDate,
			boolean logOnVote,
			boolean showAgreeOnly ) {
		// The minimum counts are passed as 0, so SOME modes are rejected after delegation.
		this( manager, workflowId, name, description, voters, proMode,
				contracMode, initiator, postVoteAction, 0, 0, initiationDate, logOnVote, showAgreeOnly );
		if ( proMode == BallotMode.SOME ) {
			throw new RuntimeException( "Must define number of min agreers" );
		}
		if ( contracMode == BallotMode.SOME ) {
			throw new RuntimeException( "Must define number of min disagreers" );
		}
	}

	
	
	/** 
	 * Constructor taking mode info. 
	 * @param workflowId String
	 * @param name String
	 * @param description String
	 * @param voters Set<Voter>
	 * @param proMode BallotMode
	 * @param contracMode BallotMode
	 * @param initiator WorkflowUser
	 * @param postVoteAction WorkflowAction
	 * @param minAgree int
	 * @param minDisagree int
	 */
	public Ballot( BallotManager ballotManager, String workflowId, String name, String description, 
			Set<Voter> voters,
			BallotMode proMode, BallotMode contracMode,
			WorkflowUser initiator,
			WorkflowAction postVoteAction,
			int minAgree, int minDisagree,
			Date initiationDate,
			boolean logOnVote,
			boolean showAgreeOnly ) {
		this.id = BallotManager.createId( workflowId, name );
		this.workflowId = workflowId;		
		this.name = name;
		this.description = description;
		this.voters = voters;
		this.proMode = proMode;
		this.contraMode = contracMode;
		this.initiator = initiator;
		this.postVoteAction = postVoteAction;
		this.minAgree = minAgree;
		this.minDisagree = minDisagree;
		this.initiationDate = initiationDate;
		this.logOnVote = logOnVote;
		// Initiator must not be null, since the client id is read from it.
		this.clientId = initiator.getClientId();
		this.showAgreeOnly = showAgreeOnly;
	}
		
	/**
	 * Copies the vote sets and voter set, so votes on the copy do not affect the original.
	 */
	public Ballot( Ballot ballot ) {
		this.id = ballot.getId();
		this.workflowId = ballot.workflowId;
		this.name = ballot.getName();
		this.description = ballot.description;
		this.minAgree = ballot.minAgree;
		this.minDisagree = ballot.minDisagree;
		this.proMode = ballot.proMode;
		this.contraMode = ballot.contraMode;
		this.initiator = ballot.initiator;
		this.postVoteAction = ballot.postVoteAction;
		this.neah = new HashSet<Voter>( ballot.neah );
		this.result = ballot.result == null ? null : new Boolean( ballot.result.booleanValue() );
		this.voters = new HashSet<Voter>( ballot.voters );
		this.yeah = new HashSet<Voter>( ballot.yeah );
		this.initiationDate = ballot.getInitiationDate();
		this.logOnVote = ballot.logOnVote;
		this.clientId = ballot.clientId;
		this.showAgreeOnly = ballot.showAgreeOnly;
	}
		
	public String getDescription() {
		return description;
	}


	public boolean hasResult() {
		return result != null;
	}
	
	/**
	 * Throws NullPointerException while the ballot is still open; check hasResult first.
	 */
	public boolean isWon() {		
		return result.booleanValue();
	}

	/**
	 * True only if the user still represents at least one voter who has not voted.
	 */
	public boolean mayVote( WorkflowUser user ) {
		Collection<Voter> votables = getVoters( user );
		return votables.size() > 0;
	}
	
	/** 
	 * Registers a vote for this ballot and
	 * checks if the state has changed due to this vote.
	 * @param vote The vote to cast.
	 * @param actionCtx Used to store the modified ballot.
	 * Pass null if you don't want to persist the vote.
	 * @param actionsAllowed
	 * True to allow the ballot to call the post vote action of
	 * the initiating workflow.
	 * @throws UnregisteredVoterException if the voting user
	 * has no voter left to vote for.
	 * @throws WorkflowException if the workflow context
	 * of the ballot cannot be loaded.
	 * @throws VoteInvalidException if the vote is invalid.
	 */
	public void vote( Vote vote, ActionContext actionCtx, boolean actionsAllowed ) throws UnregisteredVoterException, 
			WorkflowException, VoteInvalidException {

		ContextData ctx;
		try {
			// A null action context skips the workflow hooks, persistence and logging; the
			// on-behalf and post-vote paths still read actionCtx and need it.
			ctx = actionCtx == null ? null :
					new ContextData(actionCtx.getApplication(), this);
		} catch (NumberFormatException ex) {
			throw new WorkflowException("Error loading workflow context for ballot "+this, ex);
		} catch (StoreException ex) {
			throw new WorkflowException("Error loading workflow context for ballot "+this, ex);
		}
		
		try {
			if ( ctx != null ) {
				// Errors from beforeVote are only logged, so voting continues.
				ctx.getWorkflowClass().beforeVote( ctx, this, vote );
			}
		} catch (com.opensymphony.workflow.WorkflowException ex) {
			logger.error("Error while performing after vote action", ex);
		}

		WorkflowUser votingUser = vote.getVoter();
		
		// on-behalf?
		String msg = "";
		if ( vote.getDelegator() != null ) {
			// For a delegated vote, the delegator's voters are counted and the display name goes
			// into the comment.
			votingUser = vote.getDelegator();
			Application application = actionCtx.getApplication();
			DirectoryService directoryService = application.getComponentOfType(DirectoryService.class);
			String delegator = directoryService.getProperty( 
					votingUser.getClientId(),
					votingUser.getRealUser(),
					"DisplayName" );
			msg = "("+new LocalizedString( "Delegation", "on behalf of $0", delegator ).toString( application )+")";
		}
		
		Collection<Voter> votables = getVoters( votingUser );
		// Also thrown when every voter the user represents has already voted.
		if ( votables.size() == 0 ) {
			throw new UnregisteredVoterException( votingUser );
		}

		// vote
		for (Voter voter : votables) {
			if ( vote.getAgree() ) {
				yeah.add( voter );
			}
			else {
				neah.add( voter );			
			}
		}

		// check if voting determines result
		if ( !hasResult() ) {

			// Voters not yet in yeah or neah; e.g. 5 voters, 2 yeah, 1 neah gives 2.
			int undecided = voters.size() - yeah.size() - neah.size();
			boolean winOrLoseIfAllVoted = proMode == BallotMode.ALLVOTE ||
			contraMode == BallotMode.ALLVOTE;
			// ALLVOTE in either mode waits for every voter; the result is then true only if
			// proMode is ALLVOTE, whatever the votes.
			if ( winOrLoseIfAllVoted ) {
				if ( undecided == 0 ) {
					result = new Boolean( proMode == BallotMode.ALLVOTE );
				}
			}
			else {

				// check positive voting 
				if ( proMode == BallotMode.ONE ) {
					if ( yeah.size() > 0 ) {
						result = new Boolean( true );
					}				
				}
				else if ( proMode == BallotMode.SOME ) {
					if ( yeah.size() >= minAgree ) {
						result = new Boolean( true );
					} else if ( yeah.size() + undecided < minAgree ) {
						result = new Boolean( false );
					}				
				}
				else if ( proMode == BallotMode.MAJORITY ) {
					// Strict majority; e.g. 5 voters gives 2, so 3 yeah win and a tie with 4
					// voters at 2 is not a win.
					int equality = voters.size() / 2;
					if ( yeah.size() > equality ) {
						result = new Boolean( true );
					} else if ( yeah.size() + undecided <= equality ) {
						result = new Boolean( false );
					}				
				}
				else if ( proMode == BallotMode.ALL ) {
					if ( yeah.size() == voters.size() ) {
						result = new Boolean( true );
					} else if ( neah.size() > 0 ) {
						result = new Boolean( false );
					}				
				}

				// check contra voting 
				if ( result == null ) {
					if ( contraMode == BallotMode.ONE ) {
						if ( neah.size() > 0 ) {
							result = new Boolean( false );
						}				
					}
					else if ( contraMode == BallotMode.SOME ) {
						if ( neah.size() >= minDisagree ) {
							result = new Boolean( false );
						} else if ( neah.size() + undecided < minDisagree ) {
							result = new Boolean( true );
						}				
					}
					else if ( contraMode == BallotMode.MAJORITY ) {
						int equality = voters.size() / 2;
						if ( neah.size() > equality ) {
							result = new Boolean( false );
						}				
					}
					else if ( contraMode == BallotMode.ALL ) {
						if ( neah.size() == voters.size() ) {
							result = new Boolean( false );
						} else if ( yeah.size() > 0 ) {
							result = new Boolean( true );
						}				
					}				
				}
			}

			// A ballot where everyone voted and no rule fired ends as lost.
			if ( result == null && undecided == 0 ) {
				// everyone voted without a decision:
				// result defaults to false.
				result = new Boolean( false );
			}
			
		}

		
		// Persists before running the dialog, log and post-vote steps, so their failures do not
		// lose the vote.
		if ( actionCtx != null ) {
			store( actionCtx.getBallotManager() );
		}

		
		// store values from dialog
		WorkflowProperties dialog = vote.getWorkflowProperties();
		Document dialogData = vote.getVotingDocumentData();		
		if ( dialog != null && dialogData != null ) {
			try {
				// Only dialog fields shown in the ballot view and present in the vote data are
				// copied into the workflow's property set.
				PropertySet ps = actionCtx.getWorkflowContainer().getPropertySet( workflowId );
				for (int i = 0; i < dialog.size(); i++) {
					WorkflowField filed = dialog.get(i);
					String fieldname = filed.getDocumentField().getName(); 
					if (filed.getShowInBallotView() &&
							dialogData.hasValue( fieldname )) {
						Value valueObj = dialogData.getValue( fieldname );
						String value = OsWorkflowUtils.mapObjectToString( valueObj );
						ps.setString( filed.getPropertyName(), value );
					}				
				}
			} 
			catch (Exception ex) {
				logger.error("Error while storing user inputs from ballot", ex );
			}
		}		

		
		if ( logOnVote && ctx != null ) {
			try {
				String yesno = vote.getAgree() ? "agree" : "disagree";
				String desc = getDescription();
				String comments = msg+vote.getComments(); 
				BallotsAndMail.workflowLogEntry( yesno, desc, comments, ctx );
			} catch (Exception ex) {
				logger.error("Error generating log entry after vote", ex );
			}
		}
		
		
		try {
			if ( ctx != null ) {
				ctx.getWorkflowClass().afterVote( ctx, this, vote );
			}
		} catch (Exception ex) {
			logger.error("Error while performing after vote action", ex);
		}

		// finally run the post vote action of the workflow
		if ( actionsAllowed && postVoteAction != null ) {
			Map<String, Object> inputs = new HashMap<String, Object>();
			inputs.put( "comment", msg+vote.getComments() );
			inputs.put( "comments", msg+vote.getComments() );
			inputs.put( "agree", ""+vote.getAgree() );
			inputs.put( "ballot", this );
			// Workflow is recreated by id so the action runs on its stored state.
			Workflow wf = actionCtx.getWorkflowContainer().recreateWorkflow( workflowId, "unknown" );
			wf.performAction( postVoteAction, actionCtx, inputs );
		}
		
	}

	/**
	 * Returns all registered voters.
	 * @return Set<Voter>
	 */
	public Set<Voter> getRegisteredVoters() {
		// Read-only view backed by the live set.
		return Collections.unmodifiableSet( voters );
	}
		
	public String toString() {
		return description + " voters: "+voters+", yeah: "+yeah+", neah: "+ neah;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
	
	public WorkflowUser getInitiator() {
		return initiator;
	}

	public String getWorkflowId() {
		return workflowId;
	}
	
	public void store( BallotManager ballotManager ) throws WorkflowException {
		ballotManager.store( this );
	}

	
	/**
	 * Returns all not-yet-voted registered voters
	 * that are represented by a given user.<br>
	 * Used to collect the voters to display in
	 * task list and ballot view.
	 * @param user WorkflowUser
	 * @return Collection<Voter>
	 */
	public Collection<Voter> getVoters( WorkflowUser user ) {
		List<Voter> result = new ArrayList<Voter>();
		
		for ( Voter voter : voters) {
			if ( voter.isVoter( user ) ) {
				if ( !yeah.contains( voter ) && !neah.contains( voter ) ) {
					result.add( voter );
				}
			}
		}
		return result;
	}


	/*
	 * Returns the initiation date
	 */
	public Date getInitiationDate() {
		return initiationDate;
	}

	public void setInitiationDate( Date initiationDate ) {
		this.initiationDate = initiationDate;
	}

	public String getClientId() {
		return clientId;
	}
	
	public void setClientId( String clientId ) {
		this.clientId = clientId;
	}



	public Collection<Voter> getYeah() {
		return Collections.unmodifiableCollection(yeah);
	}



	public Collection<Voter> getNeah() {
		return Collections.unmodifiableCollection(neah);
	}


	public boolean getShowAgreeOnly() {
		return showAgreeOnly;
	}


	
}
