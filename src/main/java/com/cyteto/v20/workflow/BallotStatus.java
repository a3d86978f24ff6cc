/*
 * Builds a read-only status view of one workflow ballot for display. The constructor looks up the
 * ballot's workflow configuration once and derives three strings from it: a workflow description,
 * a localized pro/contra voting-mode summary, and the round (1, 2 or 3) whose ballot list holds
 * the ballot's name. Any exception there is swallowed, which leaves the defaults in place.
 * createDocument turns these strings and the ballot's voter lists into a temporary BallotStatus
 * document bound to a cached template, and toString renders the same data as text. Voter lists are
 * flattened through groups into sorted, duplicate-free display names.
 */
package com.cyteto.v20.workflow;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.document.util.StringToValueAdapter;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.workflow.access.BallotStatusKey;
import com.cyteto.v20.workflow.standard.BallotsAndMail;

import java.util.Collection;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.collections.IteratorUtils;

public class BallotStatus {


	private Ballot ballot;


	private Application application;


	private DirectoryService directoryService;


	/**
	 * Empty until the constructor resolves it; stays empty if the workflow lookup throws.
	 */
	private String workflowDescription = "";


	/**
	 * Stays null when no configured ballot has this ballot's name or when the lookup fails.
	 */
	private String mode;


	/**
	 * Empty unless the ballot name is found in one of the three round lists.
	 */
	private String level = "";


	public BallotStatus( Application application, DirectoryService directoryService, Ballot ballot, WorkflowContainer workflowContainer ) {

		this.application = application;
		this.directoryService = directoryService;
		this.ballot = ballot;

		// The context is optional: without it the description keeps the localized config
		// description.
		ContextData contextData = null;
		try {
			contextData = new ContextData( application, ballot );
		} catch ( Exception ex ) {
			// ignore
		}
		try {
			String workflowName = workflowContainer.getWorkflowName( ballot.getWorkflowId() );
			WorkflowConfig workflowConfig = workflowContainer
					.getWorkflowConfig( application.getClientId(), workflowName );
			workflowDescription = application.getCaption( "Event", workflowConfig.getDescription() );
			if ( contextData != null ) {
				// When a context exists, the generated short message replaces the caption just
				// set.
				workflowDescription = BallotsAndMail.createWorkflowShortMessage( contextData, true );
			}

			// Chains the three round lists so the mode search covers every round; if several
			// configs share the name, the last one in round order wins.
			Iterator[] iterators = new Iterator[ 3 ];
			iterators[ 0 ] = workflowConfig.getBallots1().iterator();
			iterators[ 1 ] = workflowConfig.getBallots2().iterator();
			iterators[ 2 ] = workflowConfig.getBallots3().iterator();
			Iterator ballotIterator = IteratorUtils.chainedIterator( iterators );

			while ( ballotIterator.hasNext() ) {
				BallotConfig ballotConfig = (BallotConfig)ballotIterator.next();
				if ( ballotConfig.getName().equals( ballot.getName() ) ) {

					BallotMode proMode = BallotMode.forName( ballotConfig.getProMode() );
					BallotMode contraMode = BallotMode.forName( ballotConfig.getContraMode() );

					mode = application.getCaption( "Workflow", "Pro" ) + ": "
							+ application.getCaption( "Value.WorkflowVotingMode", proMode.getName() );
					// Only SOME carries a threshold, e.g. a pro mode of SOME with minAgree 2
					// appends " (2)".
					if ( proMode == BallotMode.SOME ) {
						mode += " (" + ballotConfig.getMinAgree() + ")";
					}

					mode += ", ";

					mode += application.getCaption( "Workflow", "Contra" ) + ": "
							+ application.getCaption( "Value.WorkflowVotingMode", contraMode.getName() );
					if ( contraMode == BallotMode.SOME ) {
						mode += " (" + ballotConfig.getMinDisagree() + ")";
					}

				}
			}

			// Each round is scanned in turn and later matches overwrite earlier ones, so a name
			// listed in rounds 1 and 3 yields level "3".
			Iterator ballots1Iterator = workflowConfig.getBallots1().iterator();
			while ( ballots1Iterator.hasNext() ) {
				BallotConfig ballotConfig = (BallotConfig)ballots1Iterator.next();
				if ( ballotConfig.getName().equals( ballot.getName() ) ) {
					level = "1";
				}
			}

			Iterator ballots2Iterator = workflowConfig.getBallots2().iterator();
			while ( ballots2Iterator.hasNext() ) {
				BallotConfig ballotConfig = (BallotConfig)ballots2Iterator.next();
				if ( ballotConfig.getName().equals( ballot.getName() ) ) {
					level = "2";
				}
			}

			Iterator ballots3Iterator = workflowConfig.getBallots3().iterator();
			while ( ballots3Iterator.hasNext() ) {
				BallotConfig ballotConfig = (BallotConfig)ballots3Iterator.next();
				if ( ballotConfig.getName().equals( ballot.getName() ) ) {
					level = "3";
				}
			}

		} catch ( Exception ex ) {


			// ignore
		}

	}


	public String getMode() {
		return mode;
	}


	public String getLevel() {
		return level;
	}


	public String getWorkflowDescription() {
		return workflowDescription;
	}


	/**
	 * Creates a fresh document in the Temp datastore on each call; the field values are filled in
	 * before the template is attached.
	 */
	public Document createDocument() {

		Document document = new Document( application );
		document.setType( "BallotStatus" );
		document.setDatastore( "Temp" );

		document.addValue( "Number", this.ballot.getWorkflowId() );

		document.addValue( "Workflow", getWorkflowDescription() );

		document.addValue( "Round", getLevel() );

		document.addValue( "Ballot", ballot.getDescription() );

		ValueList agree = collectionOf( ballot.getYeah(), false );
		ValueList disagree = collectionOf( ballot.getNeah(), false );
		// Remaining voters are the eligible registered voters not found in the agree or disagree
		// lists; the check compares the display names built by collectionOf, including any group
		// suffix.
		ValueList voters = new ValueList();
		for ( Value voter : collectionOf( ballot.getRegisteredVoters(), true ) ) {
			if ( !agree.contains( voter ) && !disagree.contains( voter ) ) {
				voters.add( voter );
			}
		}

		document.addValue( "Voters", new Value( voters ) );

		// Results and voting mode are added only when the ACL enables the Result key; getTemplate
		// applies the same check so that fields and values match.
		if ( application.getAcl().enabledOrNull( new BallotStatusKey( "Result" ), true ) ) {

			document.addValue( "Agree", new Value( agree ) );

			document.addValue( "Disagree", new Value( disagree ) );

			document.addValue( "BallotMode", getMode() );
		}

		if ( application.getAcl().enabledOrNull( new BallotStatusKey( "InitiationDate" ), true ) ) {

			document.addValue( "InitiationDate", new Value( ballot.getInitiationDate() ) );
		}

		document.setTemplate( getTemplate( application ) );

		return document;
	}


	/**
	 * Returns the template registered for Temp/BallotStatus, building it and registering it as a
	 * session template on first use. Because a found template is reused as is, the ACL checks here
	 * take effect only when the template is built.
	 */
	private static DocumentTemplate getTemplate( Application application ) {

		DocumentTemplate template = application.getTemplate( "Temp", "BallotStatus" );
		if ( template == null ) {

			Document document = new Document( application );
			document.setType( "BallotStatus" );

			if ( application.getAcl().enabledOrNull( new BallotStatusKey( "InitiationDate" ), true ) ) {

				document.addValue( "InitiationDate", new Value( Value.DATETIME ) );
			}

			document.addValue( "Number", new Value( Value.STRING ) );

			document.addValue( "Workflow", new Value( Value.STRING ) );

			document.addValue( "Round", new Value( Value.STRING ) );

			document.addValue( "Ballot", new Value( Value.STRING ) );

			document.addValue( "Voters", new Value( Value.COLLECTION ) );
			document.setProperty( "Voters", "Caption", "Remaining voters" );

			if ( application.getAcl().enabledOrNull( new BallotStatusKey( "Result" ), true ) ) {

				document.addValue( "Agree", new Value( Value.COLLECTION ) );
				document.setProperty( "Agree", "Caption", "Have agreed" );

				document.addValue( "Disagree", new Value( Value.COLLECTION ) );
				document.setProperty( "Disagree", "Caption", "Have disagreed" );

				document.addValue( "BallotMode", new Value( Value.STRING ) );
			}

			// Marks each field defined above as Descriptive, addressed by index.
			for ( int i = 0; i < document.size(); i++ ) {
				document.setProperty( i, "Descriptive", new Value( true ) );
			}

			template = new DocumentBasedTemplate( document, "Temp", false );
			Templates.addSessionTemplate( application, "Temp", template );
		}

		return template;
	}


	/**
	 * Flattens voters into a sorted, duplicate-free list of display names. Groups are expanded
	 * through userNames, with the group's describe text as a suffix; direct users are added as
	 * they are, and voters of any other type are skipped. With excludeVoted true, only users for
	 * whom ballot.mayVote holds are kept.
	 */
	private ValueList collectionOf( Collection<Voter> workflowUsers, boolean excludeVoted ) {
		SortedSet<String> names = new TreeSet<String>();

		Iterator<Voter> i = workflowUsers.iterator();
		while ( i.hasNext() ) {
			Voter voter = i.next();
			if ( voter instanceof WorkflowUserGroup ) {
				WorkflowUserGroup group = (WorkflowUserGroup)voter;
				names.addAll( userNames( group.getUsers(), excludeVoted, group.describe( application ) ) );
			} else if ( voter instanceof WorkflowUser ) {
				WorkflowUser workflowUser = (WorkflowUser)voter;

				// Same as !excludeVoted || ballot.mayVote(workflowUser).
				if ( !excludeVoted || excludeVoted && ballot.mayVote( workflowUser ) ) {
					names.add( userName( workflowUser ) );
				}
			}
		}

		ValueList result = new ValueList();
		result.addAll( names, new StringToValueAdapter() );

		return result;
	}


	/**
	 * Recurses into nested groups but keeps the outer group's name, so user Ann in a group nested
	 * inside a listed group described as Staff becomes "Ann (Staff)".
	 */
	private SortedSet<String> userNames( Collection<WorkflowUser> workflowUsers, boolean excludeVoted,
			String groupName ) {
		SortedSet<String> result = new TreeSet<String>();

		Iterator<WorkflowUser> i = workflowUsers.iterator();
		while ( i.hasNext() ) {
			WorkflowUser workflowUser = i.next();
			if ( workflowUser instanceof WorkflowUserGroup ) {
				result.addAll( userNames( ( (WorkflowUserGroup)workflowUser ).getUsers(), excludeVoted, groupName ) );
			} else {

				if ( !excludeVoted || excludeVoted && ballot.mayVote( workflowUser ) ) {
					String userName = userName( workflowUser );

					// A null group name leaves the bare user name.
					if ( groupName != null ) {
						userName += " (" + groupName + ")";
					}
					result.add( userName );
				}
			}
		}
		return result;
	}


	/**
	 * Prefers the real user's directory DisplayName, then the user's description when that name is
	 * blank; the workflow user's own name is used only when there is no real user.
	 */
	private String userName( WorkflowUser workflowUser ) {
		String name = workflowUser.getName();

		User user = (User)workflowUser.getRealUser();
		if ( user != null ) {
			name = directoryService.getProperty( user.getClientId(), user, "DisplayName" );
			if ( name == null || name.trim().length() == 0 ) {
				name = user.getDescription();
			}
		}

		return name;
	}


	@Override
	public String toString() {
		// One line per item; unlike createDocument, the voters listed here are not reduced by
		// those already in the agree or disagree lists.
		StringList result = new StringList( "\n" );

		result.add( "Number: " + ballot.getWorkflowId() );

		result.add( "Workflow: " + getWorkflowDescription() );

		result.add( "Level: " + getLevel() );

		result.add( "Mode: " + getMode() );

		result.add( "Voters: " + collectionOf( ballot.getRegisteredVoters(), true ) );

		result.add( "Yeah: " + collectionOf( ballot.getYeah(), false ) );

		result.add( "Neah: " + collectionOf( ballot.getNeah(), false ) );

		return result.toString();
	}

}
