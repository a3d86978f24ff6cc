package com.cyteto.v20.workflow.standard;

import com.cyteto.v20.access.User;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.common.constants.BinaryBooleanOperator;
import com.cyteto.v20.common.constants.NotificationType;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.DatedValue;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureParam;
import com.cyteto.v20.figures.base.BasicParam;
import com.cyteto.v20.figures.constants.FigureAgeMode;
import com.cyteto.v20.gui.velocity.util.VelocityUtils;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.stateflow.StateFlow;
import com.cyteto.v20.stateflow.StateWorkflow;
import com.cyteto.v20.util.Fileset;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.BallotConfig;
import com.cyteto.v20.workflow.BallotMode;
import com.cyteto.v20.workflow.CollectedWorkflowMails;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.ExecutionContext;
import com.cyteto.v20.workflow.Voter;
import com.cyteto.v20.workflow.VoterResolver;
import com.cyteto.v20.workflow.WorkflowAction;
import com.cyteto.v20.workflow.WorkflowClass;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowContainer;
import com.cyteto.v20.workflow.WorkflowField;
import com.cyteto.v20.workflow.WorkflowGroup;
import com.cyteto.v20.workflow.WorkflowProperties;
import com.cyteto.v20.workflow.WorkflowStandards;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.ballot.BallotManager;
import com.cyteto.v20.workflow.eventlog.EventLog;
import com.cyteto.v20.workflow.osworkflow.AdapterWorkflowException;
import com.cyteto.v20.workflow.osworkflow.SimpleWorkflowAction;
import com.cyteto.v20.workflow.osworkflow.util.OsWorkflowUtils;
import com.opensymphony.workflow.WorkflowException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Helper methods for creating ballots and sending workflow mails.
 */
public class BallotsAndMail implements WorkflowStandards {
	
	
	//
	// Attributes
	//
	private static Logger logger = Logger.getLogger( "bsm.workflow" );
	
	
	
	/**
	 * The method generates several Ballots and sends mails to all voters which
	 * are contained in the ballots.
	 * @param level ballot level (1, 2, or 3 and above)
	 * @throws WorkflowException
	 */
	public static boolean create( int level, ContextData contextData )
		throws WorkflowException
	{
		WorkflowConfig workflowConfig = contextData.getWorkflowConfig();
		
		// Level 1 and level 2 have their own ballot sets. Every level above 2 shares the third set
		// and its agree-only flag.
		Collection<BallotConfig> ballotConfigs = null;
		boolean showAgreeOnly = false;
		if ( level == 1 ) {
			ballotConfigs = workflowConfig.getBallots1();
			showAgreeOnly = workflowConfig.getShowAgreeOnly1();
		} else if ( level == 2 ) {
			ballotConfigs = workflowConfig.getBallots2();
			showAgreeOnly = workflowConfig.getShowAgreeOnly2();
		} else if ( level > 2 ) {
			ballotConfigs = workflowConfig.getBallots3();
			showAgreeOnly = workflowConfig.getShowAgreeOnly3();
		}
		
		List<Ballot> ballotsList = new ArrayList<Ballot>();
		
		// The configured init subject, when present, replaces the generated short message as the
		// mail subject; it is merged as a Velocity template.
		String shortMessage = createWorkflowShortMessage( contextData, true );
		String subject = workflowConfig.getInitNotificationSubject();
		if ( subject != null ) shortMessage = mergeText( contextData, subject );
		
		if ( ballotConfigs.size() > 0 ) {
			CollectedWorkflowMails collectedMails =
					contextData.getApplication().getComponentOfType(
					CollectedWorkflowMails.class
			);
			
			Application application = contextData.getApplication();
			User initiator = (User) contextData.getInitiator().getRealUser();
			
			int index = 1;
			for ( BallotConfig ballotConfig : ballotConfigs ) {
				
				String longMessage = createWorkflowLongMessage( contextData, ballotConfig );
				
				WorkflowGroup workflowGroup = null;
				try {
					// Voters go into a set, so a voter resolved more than once for the same group
					// appears only once in the ballot.
					Set<Voter> voters = new HashSet<Voter>();
					workflowGroup = ballotConfig.getVoters();
					voters.addAll(
							contextData.getWorkflowClass().getVoters(
									workflowGroup,
									application,
									initiator,
									contextData
							)
					);
					
					Collection<Value> references = new ArrayList<Value>();
					if ( workflowConfig.getAddRelatedDocumentLink() ) {
						Value link = new Value( contextData.getWorkflowClass().getRelatedDocument( contextData ) );
						references.add( link );
					}
					
					// A config whose group resolves to no voters gets no ballot and no mail, and
					// it does not use up an index number.
					if ( workflowGroup != null && voters.size() > 0 ) {
						
						NotificationType notification = NotificationType.DEFAULT;
						// An unknown notification type name falls back to the default type instead
						// of failing the ballot.
						try {
							notification = NotificationType.forName(
									workflowGroup.getNotificationType() );
						}
						catch( ClassNotFoundException ignore ) {
						}
						
						Ballot ballot = createBallot( contextData, voters, ballotConfig, showAgreeOnly );
						ballotsList.add( ballot );
						
						List<Fileset> files = new ArrayList<>();
						// Charts are produced once per ballot for every auto-perform action. Only
						// valid results are attached, and each one adds a fileset to this ballot's
						// mail.
						if ( workflowConfig.getPerformChartInBallot() ) {
							WorkflowContainer workflowContainer = application.getComponentOfType( WorkflowContainer.class );
							WorkflowClass workflowClass = workflowContainer.getWorkflowClassById( ballot.getWorkflowId() );
							
							for ( Action action : workflowClass.getActions() ) {
								if ( action.getAutoPerform() ) {
									ChartResult chartResult = workflowClass.performChart( action, ballot, contextData );
									if ( chartResult != null && chartResult.getValid() ) {
										files.add( chartResult.getFiles() );
									}
								}
							}
						}
						
						collectedMails.add(
								contextData.getApplication(),
								voters,
								references,
								shortMessage,
								contextData.getApplication().getCaption( "Workflow", "Ballot" ) + " " + index,
								longMessage,
								notification,
								workflowConfig.getCreateVotingLinks(),
								ballot.getId(),
								files
						);
						
						// The index counts only ballots that were actually created, so mail
						// captions run "Ballot 1", "Ballot 2" and so on with no gaps from skipped
						// configs.
						++index;
					}
				}
				catch( IllegalArgumentException ex ) {
					// An invalid voter group aborts the whole creation. Ballots built earlier in
					// the loop are then neither sent nor stored.
					throw new WorkflowException(
							"Invalid voter group '" + workflowGroup.getMembers() + "'",
							ex
					);
				}
				catch( DataNotFoundException ex ) {
					// A ballot whose voters cannot be loaded is logged and skipped; the remaining
					// ballots are still created.
					BsmLogger.logger.error( "Cannot load voters for ballot '" + ballotConfig.getDescription() + "'" );
				}
			}
			
			// Mails for all ballots are queued first and then sent together in one call, after the
			// loop.
			collectedMails.send( application.getLocalTime() );
		}
		
		
		// Next-level notifications go out only for level 2 and above. Their failures are logged so
		// they cannot prevent the ballots from being stored below.
		if ( level == 2 ) {
			try {
				sendNextLevelNotifications(
						contextData,
						workflowConfig.getNotificationsOnInit2(),
						contextData.getApplication().getCaption( "Workflow", "Application" )
				);
			}
			catch( Exception ex ) {
				BsmLogger.logger.error( "Error while notifying", ex );
			}
		} else if ( level > 2 ) {
			try {
				sendNextLevelNotifications(
						contextData,
						workflowConfig.getNotificationsOnInit3(),
						contextData.getApplication().getCaption( "Workflow", "Application" )
				);
			}
			catch( Exception ex ) {
				BsmLogger.logger.error( "Error while notifying", ex );
			}
		}
		
		
		// Ballots are stored only when the voter check passes. Otherwise the ballots built above
		// are dropped, even though their mails were already queued and sent.
		if ( OsWorkflowUtils.hasVoters( contextData, level, workflowConfig, ballotConfigs ) ) {
			
			BallotManager ballotManager = contextData.getContext().getBallotManager();
			for ( Iterator<Ballot> iterator = ballotsList.iterator(); iterator.hasNext(); ) {
				try {
					ballotManager.store( iterator.next() );
				}
				catch( com.cyteto.v20.workflow.WorkflowException ex ) {
					throw new AdapterWorkflowException( ex );
				}
			}
			
		}
		
		return true;
	}
	
	
	
	/**
	 * Generates a message (using the workflow properties) which explains the
	 * process start.
	 * @param contextData Context information about the workflow process
	 * @param ballotConfig Configuration of the ballot the message is for
	 * @return a message
	 * @throws WorkflowException
	 */
	public static String createWorkflowLongMessage(
			ContextData contextData,
			BallotConfig ballotConfig
	)
		throws WorkflowException
	{
		Application application = contextData.getApplication();
		StringBuffer result = new StringBuffer();
		
		boolean useStandardMessage = true;
		WorkflowClass workflowClass = contextData.getWorkflowClass();
		// Only state workflows with a long-message pattern bypass the standard text. Any other
		// case builds the caption lines from the workflow properties.
		if ( workflowClass instanceof StateWorkflow ) {
			Map<?,?> transientVars = contextData.getTransientVars();
			
			StateFlow stateFlow = (StateFlow)transientVars.get( "stateFlowConfig" );
			if ( stateFlow != null && stateFlow.getLongMessagePattern() != null ) {
				useStandardMessage = false;
				
				String message = stateFlow.getLongMessagePattern()
						.toString( application );
				
				DocumentLink link = (DocumentLink)transientVars.get( "genericDocument" );
				
				Document document = null;
				try {
					// If the state flow document cannot be loaded, the error is logged and the
					// pattern is used with its placeholders left unreplaced.
					document = application.load( link );
				}
				catch( DataNotFoundException e ) {
					application.log( e, "Error loading StateFlow document" );
				}
				
				// Each document field name is treated as a regex after "$". A shorter name can
				// therefore replace the start of a longer placeholder; "$a" also matches inside
				// "$amount". Fields are applied in document order.
				for ( int i = 0; document != null && i < document.size(); i++ ) {
					String name = document.getName( i );
					String value = document.getLocalizedValue( i );
					
					Matcher matcher = Pattern.compile( "\\$" + name ).matcher(
							message
					);
					// quoteReplacement keeps "$" and "\" in field values from being read as group
					// references by replaceAll.
					message = matcher.replaceAll( value == null ? "" : Matcher.quoteReplacement( value ) );
				}
				
				result.append( message );
			}
		}
		
		if ( useStandardMessage ) {
			result.append(
					application.getCaption( "Workflow", "Workflow" ) +
							": " + application.getCaption(
							"Event",
							contextData.getWorkflowConfig().getDescription()
					)
			);
			result.append( "\n" );
			result.append(
					application.getCaption( "Workflow", "Ballot" ) +
							": " + application.getCaption( "Workflow", ballotConfig.getDescription() )
			);
			
			for ( int i = 0; i < workflowClass.getWorkflowProperties().size(); i++ ) {
				WorkflowField field = workflowClass.getWorkflowProperties().get( i );
				if ( field.getShowInLongMessage() ) {
					Value value = contextData.unpersist( field.getPropertyName() );
					result.append(
							"\n" +
									field.getDocumentField().getCaption().toString( application ) +
									": " + field.getDocumentField().formatAndLocalize(
									application, value
							)
					);
				}
			}
			
			// show comment if it is not empty
			Value comment = contextData.unpersist( "comments" );
			// A comment made only of whitespace is left out of the message.
			if ( comment != null && comment.stringValue().trim().length() > 0 ) {
				result.append( "\n" + application.getCaption( "Document", "Comment" ) + ": " + comment );
			}
		}
		
		return result.toString();
	}
	
	
	
	/**
	 * Generates a message (using the workflow properties) which explains the
	 * process start.
	 * @param contextData Context information about the workflow process
	 * @param addWorkflowDescription Flag for using workflow description
	 * @return a message
	 * @throws WorkflowException
	 */
	public static String createLongMessage(
			ContextData contextData,
			boolean addWorkflowDescription
	)
			throws WorkflowException
	{
		Application application = contextData.getApplication();
		StringBuffer result = new StringBuffer();
		
		if ( addWorkflowDescription ) {
			result.append(
					application.getCaption( "Workflow", "Workflow" ) +
							": " + application.getCaption(
							"Event",
							contextData.getWorkflowConfig().getDescription()
					)
			);
			result.append( "\n" );
		}
		
		for ( int i = 0; i < contextData.getWorkflowClass().getWorkflowProperties().size(); i++ ) {
			WorkflowField field =
					contextData.getWorkflowClass().getWorkflowProperties().get( i );
			if ( field.getShowInLongMessage() ) {
				Value value = contextData.unpersist( field.getPropertyName() );
				result.append(
						"\n" +
								field.getDocumentField().getCaption().toString( application ) +
								": " + field.getDocumentField().formatAndLocalize(
								application, value
						)
				);
			}
		}
		
		// show comment if it is not empty
		String comment = null;
		Value value = contextData.unpersist( "comments" );
		if ( value != null ) {
			comment = value.stringValue();
		}
		// The comment is appended only when it holds non-whitespace text. A missing comments value
		// is treated the same as an empty one.
		if ( comment != null && comment.trim().length() > 0 ) {
			result.append( "\n" + application.getCaption( "Document", "Comment" ) + ": " + comment );
		}
		
		return result.toString();
	}
	
	
	
	/**
	 * Generates a short message about the workflow process.
	 * @param contextData Context information about the workflow process
	 * @param addWorkflowDescription Flag which indicates whether to add the
	 * workflow description at the beginning of the message or not
	 * @return a short message about the workflow process
	 * @throws WorkflowException
	 */
	public static String createWorkflowShortMessage(
			ContextData contextData,
			boolean addWorkflowDescription
	)
			throws WorkflowException
	{
		Application application = contextData.getApplication();
		StringBuffer result = new StringBuffer();
		
		boolean useStandardMessage = true;
		WorkflowClass workflowClass = contextData.getWorkflowClass();
		if ( workflowClass instanceof StateWorkflow ) {
			Map<?,?> transientVars = contextData.getTransientVars();
			
			StateFlow stateFlow = (StateFlow)transientVars.get( "stateFlowConfig" );
			// A state flow's short-message pattern replaces the standard short message entirely,
			// so the workflow description flag has no effect on this path.
			if ( stateFlow != null && stateFlow.getShortMessagePattern() != null ) {
				useStandardMessage = false;
				
				String message = stateFlow.getShortMessagePattern()
						.toString( application );
				
				DocumentLink link = (DocumentLink)transientVars.get( "genericDocument" );
				
				Document document = null;
				try {
					document = application.load( link );
				}
				catch( DataNotFoundException e ) {
					application.log( e, "Error loading StateFlow document" );
				}
				
				for ( int i = 0; document != null && i < document.size(); i++ ) {
					String name = document.getName( i );
					String value = document.getLocalizedValue( i );
					
					Matcher matcher = Pattern.compile( "\\$" + name ).matcher(
							message
					);
					message = matcher.replaceAll( value == null ? "" : Matcher.quoteReplacement( value ) );
				}
				
				result.append( message );
			}
		}
		
		if ( useStandardMessage ) {
		
			// The separator stays empty until something has been written, so the message never
			// begins with a space.
			String sep = "";
			
			if ( addWorkflowDescription ) {
				result.append( HtmlUtils.singleLine( application.getCaption(
						"Event",
						contextData.getWorkflowConfig().getDescription()
				) ) );
				sep = " ";
			}
			
			LocalizedString messagePattern = contextData.getWorkflowClass().getMessagePattern();
			String message = messagePattern == null ? null : messagePattern.toString( application );
			Map<String, String> values = new HashMap<String, String>();
			
			for ( int i = 0; i < contextData.getWorkflowClass().getWorkflowProperties().size(); i++ ) {
				WorkflowField field = contextData.getWorkflowClass().getWorkflowProperties().get( i );
				Value value = contextData.unpersist( field.getPropertyName() );
				String stringValue = field.getDocumentField().formatAndLocalize( application, value );
				
				// When the class has a message pattern, every property is available for
				// substitution regardless of its short-message flag. Without a pattern, only
				// flagged properties are appended, in property order.
				if ( message != null ) {
					values.put( field.getPropertyName(), stringValue );
				} else {
					if ( field.getShowInShortMessage() ) {
						result.append( sep + stringValue );
						sep = " ";
					}
				}
			}
			
			if ( message != null ) {
				// Values come from a HashMap, so substitution order is not defined. That order
				// matters when one property name is a prefix of another.
				for ( Map.Entry<String, String> entry : values.entrySet() ) {
					String name = entry.getKey();
					String value = entry.getValue();
					
					Matcher matcher = Pattern.compile( "\\$" + name ).matcher(
							message
					);
					message = matcher.replaceAll( value == null ? "" : Matcher.quoteReplacement( value ) );
				}
				
				// The filled pattern follows the workflow description and a space, for example
				// "Travel request Paris 3 days".
				result.append( sep + message );
				sep = " ";
			}
		}
		return result.toString();
	}
	
	
	
	/**
	 * This merges the text as a Velocity template. It sees "application", the related document as
	 * "document", and each workflow property by its name as formatted, localized text.
	 */
	private static String mergeText(
			ContextData contextData,
			String text
	)
			throws WorkflowException
	{
		Application application = contextData.getApplication();
		WorkflowProperties workflowProperties = contextData.getWorkflowClass().getWorkflowProperties();
		Map<String, Object> data = new HashMap<String, Object>();
		
		data.put( "application", application );
		
		data.put(
				"document",
				contextData.getWorkflowClass().loadRelatedDocument( contextData )
		);
		
		for ( int i = 0; i < workflowProperties.size(); i++ ) {
			WorkflowField field = workflowProperties.get( i );
			String name = field.getPropertyName();
			Value value = contextData.unpersist( name );
			
			String localizedValue = field.getDocumentField().formatAndLocalize( application, value );
			// Values are stored already formatted for the user's locale, so templates receive
			// strings rather than raw values.
			data.put( name, localizedValue );
		}
		return VelocityUtils.mergeString( application, text, data );
	}
	
	
	
	/**
	 * Returns true if all or some ballots in the given list are 'won'. The
	 * ballots which are not finished are not considered.
	 * @param ballots The ballots to consider
	 * @param agreementsCombined defines how to combine ballots. 'AND' means
	 * all ballots must be 'won'; 'OR' indicates that some of them are won.
	 * @param disagreementsCombined not used here
	 * @return boolean Success flag
	 */
	public static boolean isWon(
			Collection<Ballot> ballots,
			BinaryBooleanOperator agreementsCombined,
			BinaryBooleanOperator disagreementsCombined
	)
			throws com.cyteto.v20.workflow.WorkflowException
	{
		// The disagreement operator is ignored here; only the agreement operator decides how won
		// ballots combine.
		return isWonOrLost( ballots, agreementsCombined, true );
	}
	
	
	
	/**
	 * Returns true if all or some ballots in the given list are 'lost'. The
	 * ballots which are not finished are not considered.
	 * @param ballots The ballots to consider
	 * @param agreementsCombined not used here
	 * @param disagreementsCombined defines how to combine ballot disagreements.
	 * 'AND' means all ballots must be lost; 'OR' indicates that some of them
	 * are lost
	 * @return boolean Success flag
	 * @throws com.cyteto.v20.workflow.WorkflowException
	 */
	public static boolean isLost(
			Collection<Ballot> ballots,
			BinaryBooleanOperator agreementsCombined,
			BinaryBooleanOperator disagreementsCombined
	)
			throws com.cyteto.v20.workflow.WorkflowException
	{
		// The agreement operator is ignored here; only the disagreement operator decides how lost
		// ballots combine.
		return isWonOrLost( ballots, disagreementsCombined, false );
	}
	
	
	
	/**
	 * Returns true if the ballots are won (or if they are lost, if won is false).
	 * @param ballots Collection of ballots
	 * @param ballotsCombined Binary operator to combine the ballot results
	 * @param won Indicates whether to check for 'won' ballots (true) or 'lost'
	 * ballots (false).
	 * @throws com.cyteto.v20.workflow.WorkflowException
	 */
	public static boolean isWonOrLost(
			Collection<Ballot> ballots,
			BinaryBooleanOperator ballotsCombined,
			boolean won
	)
			throws com.cyteto.v20.workflow.WorkflowException
	{
		for ( Iterator<Ballot> iterator = ballots.iterator(); iterator.hasNext(); ) {
			Ballot ballot = iterator.next();
			// A ballot without a result never counts toward won or lost. For example, with
			// won=true and two ballots, one won and one still open, AND returns false and OR
			// returns true.
			boolean wonOrLost = ballot.hasResult() ?
					won == ballot.isWon() : false;
			
			// Under AND the first ballot that is not won (or not lost) decides the result, so
			// later ballots are not examined.
			if ( ballotsCombined == BinaryBooleanOperator.AND && ( wonOrLost == false ) ) {
				return false;
			}
			else if ( ( ballotsCombined != BinaryBooleanOperator.AND ) ) {
				if ( ballotsCombined != BinaryBooleanOperator.OR ) {
					// unknown operators are treated like OR
					logger.warn(
							"Binary operator '" +
									ballotsCombined.getName() +
									"' is not supported. Continue with 'OR'"
					);
				}
				
				// Under OR, or an unsupported operator, the first matching ballot returns true.
				// The warning is logged once per ballot checked before that point.
				if ( wonOrLost == true ) {
					return true;
				}
			}
		}
		
		// With no ballots, AND yields true and OR (or any other operator) yields false, so an
		// empty collection counts as won or lost only under AND.
		return ballotsCombined == BinaryBooleanOperator.AND;
	}
	
	
	
	/**
	 * The method generates a new Ballot according to the given config.
	 */
	private static Ballot createBallot(
			ContextData contextData,
			Set<Voter> voters,
			BallotConfig ballotConfig,
			boolean showAgreeOnly
	)
			throws WorkflowException
	{
		Ballot ballot = null;
		
		WorkflowAction postVoteAction = null;
		try {
			// A missing or unreadable "post_vote_action" value leaves the ballot with no post-vote
			// action. Any exception here is swallowed.
			postVoteAction = new SimpleWorkflowAction(
					contextData.unpersist( "post_vote_action" ).intValue(),
					"noname"
			);
		}
		catch( Exception ignore ) {
			// obviously, action was not set
		}
		
		BallotManager ballotManager = contextData.getContext().getBallotManager();
		WorkflowUser initiator = contextData.getInitiator();
		
		BallotMode proMode = null;
		BallotMode contraMode = null;
		// An unknown pro or contra mode name stops ballot creation with a WorkflowException that
		// names the bad mode.
		try {
			proMode = BallotMode.forName( ballotConfig.getProMode() );
		}
		catch( ClassNotFoundException ex ) {
			throw new WorkflowException(
					"Invalid ballot pro mode '" + ballotConfig.getProMode() + "'",
					ex
			);
		}
		try {
			contraMode = BallotMode.forName( ballotConfig.getContraMode() );
		}
		catch( ClassNotFoundException ex ) {
			throw new WorkflowException(
					"Invalid ballot contra mode '" + ballotConfig.getContraMode() + "'",
					ex
			);
		}
		String name = ballotConfig.getName();
		
		// This check comes after mode parsing, so an invalid mode is reported before missing
		// voters.
		if ( voters == null )
			throw new WorkflowException(
					"No voters found in transientVars for name '" + name + "'"
			);
		
		Date now = contextData.getApplication().getLocalTime().now().getTime();
		boolean logOnVote = ballotConfig.getLogOnVote();
		
		// Minimum agree and disagree counts are passed only in SOME pro mode. Other modes use the
		// constructor without thresholds.
		if ( proMode == BallotMode.SOME ) {
			ballot = new Ballot(
					ballotManager,
					contextData.getWorkflowId(),
					name,
					ballotConfig.getDescription(),
					voters,
					proMode,
					contraMode,
					initiator,
					postVoteAction,
					ballotConfig.getMinAgree(),
					ballotConfig.getMinDisagree(),
					now,
					logOnVote,
					showAgreeOnly
			);
		} else {
			ballot = new Ballot(
					ballotManager,
					contextData.getWorkflowId(),
					name,
					ballotConfig.getDescription(),
					voters,
					proMode,
					contraMode,
					initiator,
					postVoteAction,
					now,
					logOnVote,
					showAgreeOnly
			);
		}
		
		return ballot;
	}
	
	
	
	/**
	 * Send mails according to the given recipient list.
	 * @param contextData Context information about the workflow process
	 * @param notifications The list of the recipients which may be a static
	 * list, a container list, document fields or any other object
	 * @param subject Notification subject
	 * @throws WorkflowException
	 * @throws ClassNotFoundException
	 */
	public static void sendInitNotifications(
			ContextData contextData,
			Collection<WorkflowGroup> notifications,
			String subject
	)
			throws WorkflowException, ClassNotFoundException
	{
		Application application = contextData.getApplication();
		String mainSubject = createWorkflowShortMessage( contextData, true );
		String message = createLongMessage( contextData, true );
		User initiator = (User) contextData.getInitiator().getRealUser();
		
		sendNotifications(
				application,
				notifications,
				mainSubject,
				subject,
				message,
				contextData.getWorkflowClass(),
				initiator,
				contextData,
				null
		);
	}
	
	
	
	/**
	 * Send mails according to the given recipient list.
	 * @param contextData Context information about the workflow process
	 * @param notifications The list of the recipients which may be a static
	 * list, a container list, document fields or any other object
	 * @param subject Notification subject
	 * @throws WorkflowException
	 * @throws ClassNotFoundException
	 */
	public static void sendApprovalRejectionNotifications(
			ContextData contextData,
			Collection<WorkflowGroup> notifications,
			String subject
	)
			throws WorkflowException, ClassNotFoundException
	{
		Application application = contextData.getApplication();
		// The caption passed in prefixes the generated short message in the mail subject.
		String mainSubject = subject + ": " + createWorkflowShortMessage( contextData, true );
		String message = createLongMessage( contextData, true );
		User initiator = (User) contextData.getInitiator().getRealUser();
		
		sendNotifications(
				application,
				notifications,
				mainSubject,
				subject,
				message,
				contextData.getWorkflowClass(),
				initiator,
				contextData,
				null
		);
	}
	
	
	
	/**
	 * Send mails according to the given recipient list.
	 * @param contextData Context information about the workflow process
	 * @param notifications The list of the recipients which may be a static
	 * list, a container list, document fields or any other object
	 * @param approve Whether the approval or the rejection notification is sent
	 * @throws WorkflowException
	 * @throws ClassNotFoundException
	 */
	public static void sendApprovalRejectionNotifications(
			ContextData contextData,
			Collection<WorkflowGroup> notifications,
			boolean approve
	)
			throws WorkflowException, ClassNotFoundException
	{
		Application application = contextData.getApplication();
		String subject = application.getCaption( "Workflow", approve ? "Approved" : "Rejected" );
		
		WorkflowConfig config = contextData.getWorkflowConfig();
		
		String approvalSubject =
				config.getApprovalNotificationSubject();
		String rejectionSubject =
				config.getRejectionNotificationSubject();
		String approvalMessage =
				config.getApprovalNotificationMessage();
		String rejectionMessage =
				config.getRejectionNotificationMessage();
		boolean performChartInApprovalNotification =
				config.getPerformChartInApprovalNotification();
		boolean performChartInRejectionNotification =
				config.getPerformChartInRejectionNotification();
		
		String mainSubject;
		mainSubject = approve ? approvalSubject : rejectionSubject;
		// A configured approval or rejection subject is merged as a template. When none is
		// configured, the subject becomes the caption plus the short message, for example
		// "Approved: Travel request Paris".
		if ( ( approve && ( approvalSubject == null ) ) ||
				( !approve && ( rejectionSubject == null ) ) )
		{
			mainSubject = subject + ": " +
					createWorkflowShortMessage( contextData, true );
		} else {
			mainSubject = mergeText( contextData, mainSubject );
		}
		
		String message = approve ? approvalMessage : rejectionMessage;
		// The body follows the same rule as the subject: a configured message is merged, otherwise
		// the standard long message is built.
		if ( ( approve && ( approvalMessage == null ) ) ||
				( !approve && ( rejectionMessage == null ) ) )
		{
			message = createLongMessage( contextData, true );
		} else {
			message = mergeText( contextData, message );
		}
		
		List<Fileset> files = new ArrayList<>();
		if ( ( approve && performChartInApprovalNotification ) ||
				( !approve && performChartInRejectionNotification )
		) {
			WorkflowClass workflowClass = contextData.getWorkflowClass();
			
			for ( Action action : contextData.getWorkflowClass().getActions() ) {
				if ( action.getAutoPerform() ) {
					// Charts for approval or rejection run without a ballot, unlike the charts
					// attached to ballot mails.
					ChartResult chartResult = workflowClass.performChart( action, null, contextData );
					if ( chartResult != null && chartResult.getValid() ) {
						files.add( chartResult.getFiles() );
					}
				}
			}
		}
		
		User initiator = (User) contextData.getInitiator().getRealUser();
		sendNotifications(
				application,
				notifications,
				mainSubject,
				subject,
				message,
				contextData.getWorkflowClass(),
				initiator,
				contextData,
				files
		);
	}
	
	
	
	/**
	 * Send mails according to the given recipient list.
	 * @param contextData Context information about the workflow process
	 * @param notifications The list of the recipients which may be a static
	 * list, a container list, document fields or any other object
	 * @param subject Notification subject
	 * @throws WorkflowException
	 * @throws ClassNotFoundException
	 */
	public static void sendNextLevelNotifications(
			ContextData contextData,
			Collection<WorkflowGroup> notifications,
			String subject
	)
			throws WorkflowException, ClassNotFoundException
	{
		Application application = contextData.getApplication();
		// The subject reads like "Application Round 2: <short message>", using the persisted
		// "level" value as it is stored.
		String mainSubject =
				subject + " " +
				application.getCaption( "Document", "Round" ) + " " +
				contextData.unpersist( "level" ) +
				": " +
				createWorkflowShortMessage( contextData, true );
		String message = createLongMessage( contextData, true );
		User initiator = (User) contextData.getInitiator().getRealUser();
		
		sendNotifications(
				application,
				notifications,
				mainSubject,
				subject,
				message,
				contextData.getWorkflowClass(),
				initiator,
				contextData,
				null
		);
	}
	
	
	
	/**
	 * Send notifications to the given voters.
	 * @param application The current application component
	 * @param notifications The list of the recipients which may be a static
	 * list, a container list, document fields or any other object
	 * @param mainSubject Notification subject
	 * @param subSubject Optional subject amendment (e.g. 'Approved', 'Rejected')
	 * @param message Message body
	 * @param voterResolver The component required to resolve the recipients
	 * list (this is typically (and usually) the currently executing workflow
	 * class)
	 * @param initiator The initiating user
	 * @param context The execution context
	 * @param files Optional attachments
	 * @throws WorkflowException
	 * @throws ClassNotFoundException
	 */
	public static void sendNotifications(
			Application application,
			Collection<WorkflowGroup> notifications,
			String mainSubject,
			String subSubject,
			String message,
			VoterResolver voterResolver,
			User initiator,
			ExecutionContext context,
			List<Fileset> files
	)
			throws WorkflowException, ClassNotFoundException
	{
		// Without a sub-subject, the main subject is also used as the mail caption.
		if ( subSubject == null )
			subSubject = mainSubject;
		
		Collection<Value> references = new ArrayList<Value>();
		if ( context instanceof ContextData ) {
			ContextData contextData = (ContextData)context;
			if ( contextData.getWorkflowConfig().getAddRelatedDocumentLink() ) {
				Value link = new Value( contextData.getWorkflowClass().getRelatedDocument(contextData) );
				references.add( link );
			}
		}
		
		// A document context item adds a link to itself, in addition to the related document link
		// when that is configured.
		DataItem contextItem = context.getContextItem();
		if ( contextItem != null ) {
			if ( contextItem instanceof Document ) {
				references.add( new Value( ((Document)contextItem).createDocumentLink() ) );
			}
		}
		
		CollectedWorkflowMails collectedMails =
				application.getComponentOfType(
				CollectedWorkflowMails.class
		);
		
		// Each group is resolved and queued separately. Recipients are collected per group only,
		// so a person in two groups can be queued twice.
		for ( Iterator<WorkflowGroup> iterator = notifications.iterator(); iterator.hasNext(); ) {
			WorkflowGroup group = iterator.next();
			
			Set<Voter> recipients = new HashSet<Voter>();
			recipients.addAll(
					voterResolver.getVoters(
							group,
							application,
							initiator,
							context
					)
			);
			
			NotificationType notification = NotificationType.DEFAULT;
			try {
				notification = NotificationType.forName(
						group.getNotificationType()
				);
			}
			catch( ClassNotFoundException ignore ) {
			}
			
			collectedMails.add(
					application,
					recipients,
					references,
					mainSubject,
					subSubject,
					message,
					notification,
					false,
					null,
					files
			);
		}
		
		// All queued mails are sent once, after every group has been added.
		collectedMails.send( application.getLocalTime() );
	}
	
	
	
	/**
	 * Creates a workflow log entry.
	 * @param type Type, e.g. 'income'
	 * @param firstDetail a detail
	 * @param secondDetail another detail
	 * @param contextData Workflow context information where to get details
	 * from
	 */
	public static void workflowLogEntry(
			String type,
			String firstDetail,
			String secondDetail,
			ContextData contextData
	)
	{
		// With no document link given, the workflow's related document is looked up instead.
		workflowLogEntry( null, type, firstDetail, secondDetail, contextData );
	}
	
	
	
	/**
	 * Creates a workflow log entry.
	 * @param type Type, e.g. 'income'
	 * @param firstDetail a detail
	 * @param secondDetail another detail
	 * @param context Workflow context information where to get details
	 * from
	 */
	public static void workflowLogEntry(
			DocumentLink relatedDocumentLink,
			String type,
			String firstDetail,
			String secondDetail,
			ContextData context
	)
	{
		Application application = context.getApplication();
		try {
			String name = context.getWorkflowConfig().getDescription();
			String description = createWorkflowShortMessage( context, false );
			EventLog eventLog =
					application.getComponentOfType( EventLog.class );
			User user = (User) context.getContext().getCallingUser().getRealUser();
			
			if ( relatedDocumentLink == null )
				relatedDocumentLink = context.getWorkflowClass().getRelatedDocument(context);
			
			IndividualAccessRights accessRights = null;
			if ( relatedDocumentLink != null ) {
				// Failing to read access rights does not block the log entry; it is written
				// without those rights.
				try {
					Document relatedDocument = application.getDocument( relatedDocumentLink );
					accessRights = relatedDocument.getAccessRights();
				}
				catch( Exception ignore ) {
					// do not fail ...
				}
			}
			
			eventLog.log(
					user,
					user.getDescription(),
					type,
					name,
					description,
					firstDetail,
					secondDetail,
					relatedDocumentLink,
					accessRights
			);
		}
		catch( Exception ex ) {
			logger.error( "Error generating log entry after", ex );
		}
	}
	
	
	
	/**
	 * Returns the voter group members of the first ballot config matching
	 * the given ballot's name
	 * @param application The current application component
	 * @param ballot The ballot to find the voter group for
	 * @return The voter group members or null if no ballot config was found
	 * @throws WorkflowException
	 * @throws DataNotFoundException
	 */
	public static String getVoterGroup(
			Application application,
			Ballot ballot
	)
			throws WorkflowException, DataNotFoundException
	{
		String votingGroup = null;
		WorkflowContainer workflowContainer =
				application.getComponentOfType( WorkflowContainer.class );
		String workflowName =
				workflowContainer.getWorkflowName( ballot.getWorkflowId() );
		if ( workflowName != null ) {
			
			WorkflowConfig workflowConfig =
					workflowContainer.getWorkflowConfig(
							application.getClientId(), workflowName
					);
			
			if ( workflowConfig != null ) {
				
				// The sets are searched in level order 1, 2, 3, and the first config whose name
				// matches wins. Two configs with the same name at different levels resolve to the
				// level-1 group.
				for ( BallotConfig ballotConfig : workflowConfig.getBallots1() ) {
					if ( ballotConfig.getName().equals( ballot.getName() ) ) {
						return ballotConfig.getVoters().getMembers();
					}
				}
				for ( BallotConfig ballotConfig : workflowConfig.getBallots2() ) {
					if ( ballotConfig.getName().equals( ballot.getName() ) ) {
						return ballotConfig.getVoters().getMembers();
					}
				}
				for ( BallotConfig ballotConfig : workflowConfig.getBallots3() ) {
					if ( ballotConfig.getName().equals( ballot.getName() ) ) {
						return ballotConfig.getVoters().getMembers();
					}
				}
			}
		}
		
		// The result is null when the workflow name or config is unknown, or when no config
		// matches the ballot name.
		return votingGroup;
	}
	
	
	
	/**
	 * Returns all documents which are considered for field lookup in
	 * getAdditionalFields.
	 * @param contextData Workflow context data
	 * @return Collection of documents which were found
	 */
	public static Collection<Document> getAvailableDocuments(
			ContextData contextData
	)
	{
		Application application = contextData.getApplication();
		
		Collection<Document> documents = new ArrayList<Document>();
		
		WorkflowProperties workflowProperties = contextData.getWorkflowClass().getWorkflowProperties();
		for ( int i = 0; i < workflowProperties.size(); i++ ) {
			WorkflowField field = workflowProperties.get( i );
			// only fields holding document links
			if ( field.getDocumentField().getType() == Value.DOCUMENT_LINK ) {
				// Links that are empty or cannot be loaded are skipped, so the result can hold
				// fewer documents than there are link fields.
				try {
					Value link = contextData.unpersist( field.getPropertyName() );
					if ( link != null ) {
						documents.add( application.load( link.documentLinkValue() ) );
					}
				}
				catch( DataNotFoundException ignore ) {
				}
				catch(WorkflowException ignore) {
				}
			}
		}
		
		return documents;
	}
	
	
	
	/**
	 * Returns additional fields with values from other documents in the workflow.
	 * @param contextData Workflow context data
	 * @return Map of field/value pairs
	 * @throws Exception
	 */
	public static Map<DocumentField, Value> getAdditionalFields(
			ContextData contextData
	)
			throws Exception
	{
		Map<DocumentField, Value> fields = new LinkedHashMap<DocumentField, Value>();
		
		Collection<Value> linkedAdditionalFields =
				contextData.getWorkflowConfig().getLinkedAdditionalFields();
		
		if ( linkedAdditionalFields.size() > 0 ) {
			Collection<Document> documents = getAvailableDocuments( contextData );
			
			FigureAgeDefinition maxAge = new FigureAgeDefinition( FigureAgeMode.VIEW_DISPLAY );
			
			for ( Value linkedField : linkedAdditionalFields ) {
				Value value = null;
				DocumentField field = null;
				
				// A linked field is written as "Type.path.field". For
				// "Order.customer.address.city" the document type is "Order", the path is
				// "customer.address.city" and the field name is "city".
				String documentName = StringUtils.beforeFirst( linkedField.stringValue(), "." );
				String path = StringUtils.afterFirst( linkedField.stringValue(), "." );
				String fieldName = StringUtils.afterLast( linkedField.stringValue(), "." );
				
				// An entry without a dot has no type or path and adds nothing to the map.
				if ( ( documentName != null ) && ( path != null ) && ( fieldName != null ) ) {
					for ( Document document : documents ) {
						// Only the first document of a matching type is used. The loop stops there
						// even when that document yields no value.
						if ( document.getType().equals( documentName ) ) {
							Document linkedDoc = document.followLinks( path, false, false, false, false );
							if ( linkedDoc != null ) {
								if ( linkedDoc.hasValue( fieldName ) ) {
									field = linkedDoc.getField( fieldName );
									FigureParam figureParam = BasicParam.total( linkedDoc, false );
									DatedValue result = document.getLinkedValue(
											null,
											path,
											false,
											false,
											figureParam,
											maxAge,
											true
									);
									if ( result != null ) {
										value = result.getValue();
									}
								}
							}
							break;
						}
					}
				}
				
				// Fields without a resolved value are left out. The LinkedHashMap keeps the
				// configured order of the entries that remain.
				if ( field != null && value != null ) {
					fields.put( field, value );
				}
			}
		}
		
		return fields;
	}
}
