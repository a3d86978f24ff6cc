/*
 * A workflow configuration entity whose every property is read from and written to the inherited
 * data store by a string key. "Name" doubles as the entity id through getId and setId. The
 * constructors differ only in where that store comes from: a given NamedDataSupport, a Document
 * wrapped for the realm, a new empty store, or another entity's data. Most properties come as a
 * getter, a setter, a null test and a null setter. Accessors guarded by data.has treat an absent
 * key as a fixed default, and their setters do nothing in that case. Enum settings are stored as
 * constant names, parsed with valueOf, and a name that fails to parse is reported through
 * BSM.fatal.
 */
package com.cyteto.v20.workflow;

import com.cyteto.v20.BSM;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;

import java.util.Collection;

/**
 * All constructors except the merging one pass "Name" as the last superclass argument, the same
 * key that getName, setName and the id accessors use.
 */
public class WorkflowConfig extends AbstractEntityImpl {

  public WorkflowConfig( EntityRealm realm, NamedDataSupport data ) {
    super(
            realm,
            WorkflowConfigRealmType.WORKFLOW_CONFIG,
            data, 
            "Name" );
  }


  /**
   * The realm is cast to AbstractEntityRealm so the document can be wrapped, so passing any other
   * EntityRealm implementation throws ClassCastException here.
   */
  public WorkflowConfig(
          EntityRealm realm, 
          Document document ) {
    super( 
            realm,
            WorkflowConfigRealmType.WORKFLOW_CONFIG,
            new DocumentNamedDataSupport( (AbstractEntityRealm) realm, document ), "Name" );
  }


  /**
   * Starts from an empty SimpleNamedDataSupport, so every key stays unset until a setter writes
   * it.
   */
  public WorkflowConfig( EntityRealm realm ) {
    super( 
            realm, 
            WorkflowConfigRealmType.WORKFLOW_CONFIG, 
            new SimpleNamedDataSupport(), 
            "Name" );
  }
  
  
  /**
   * Builds the config over whatever entity.getData() returns, with this class's realm type and key
   * field, so the entity argument must be non-null.
   */
  public WorkflowConfig( EntityRealm realm, AbstractEntityImpl entity ) {
    super( 
            realm, 
            WorkflowConfigRealmType.WORKFLOW_CONFIG, 
            entity.getData(), 
            "Name" );
  }

  public WorkflowConfig( WorkflowConfig master, WorkflowConfig child ) {
    super( master, child );
  }


  public java.lang.String getName() {
    return data.stringValue( "Name" );
  }

  public void setName( java.lang.String value ) {
    data.setValue( "Name", value );
  }

  public boolean getNull_Name() {
    return data.getNull( "Name" );
  }

  public void setNull_Name() {
    data.setNull( "Name" );
  }




  public java.lang.String getDescription() {
    return data.stringValue( "Description" );
  }

  public void setDescription( java.lang.String value ) {
    data.setValue( "Description", value );
  }

  public boolean getNull_Description() {
    return data.getNull( "Description" );
  }

  public void setNull_Description() {
    data.setNull( "Description" );
  }

  /**
   * An absent key gives null, the same result a stored null would give, so callers cannot tell the
   * two apart from this method alone.
   */
  public String getAlternativeWorkflowClassName() {
    if( data.has( "AlternativeWorkflowClassName" ) )
      return data.stringValue( "AlternativeWorkflowClassName" );
    else
      return null;
  }
  
  
  /**
   * When the key is absent the call is silently ignored, so this setter can change an existing
   * value but can never add the key.
   */
  public void setAlternativeWorkflowClassName( String className ) {
    if( data.has( "AlternativeWorkflowClassName" ) )
      data.setValue( "AlternativeWorkflowClassName", className );
  }

  /**
   * An absent key counts as null, so this returns true both when the key is missing and when it
   * holds null.
   */
  public boolean getNull_AlternativeWorkflowClassName() {
    if( data.has( "AlternativeWorkflowClassName" ) )
      return data.getNull( "AlternativeWorkflowClassName" );
    else
      return true;
  }

  public void setNull_AlternativeWorkflowClassName() {
    if( data.has( "AlternativeWorkflowClassName" ) )
      data.setNull( "AlternativeWorkflowClassName" );
  }
  

  /**
   * Unlike the has-guarded flags further down, this reads the key even when it is absent and
   * returns whatever data.booleanValue yields for a missing key.
   */
  public boolean getCommentOnInit() {
    return data.booleanValue( "CommentOnInit" );
  }

  public void setCommentOnInit( boolean value ) {
    data.setValue( "CommentOnInit", value );
  }
  public boolean getNull_CommentOnInit() {
    return data.getNull( "CommentOnInit" );
  }

  public void setNull_CommentOnInit() {
    data.setNull( "CommentOnInit" );
  }

  /**
   * @return
   *     List&lt;BallotConfig&gt;
   */		
  public Collection<BallotConfig>  getBallots1() { 
    // The raw cast does not check the elements, so a non-BallotConfig element only fails with
    // ClassCastException when a caller uses it as one.
    return (Collection) data.collectionValue( "Ballots1" );
  }

  /**
   * @param value
   *     List&lt;Entity|BallotConfig&gt;
   */		
  public void setBallots1( Collection<?> value ) {
    // This accepts any element type, per the javadoc entities or BallotConfigs, and stores the
    // collection as given under "Ballots1".
    data.setValue( "Ballots1", value );
  }
  
  public boolean getNull_Ballots1() {
    return data.getNull( "Ballots1" );
  }

  public void setNull_Ballots1() {
    data.setNull( "Ballots1" );
  }


  /**
   * Ballots, agreements-combined and disagreements-combined form a numbered set, repeated below
   * with suffixes 2 and 3 under separate keys.
   */
  public java.lang.String getAgreements1Combined() {
    return data.stringValue( "Agreements1Combined" );
  }

  public void setAgreements1Combined( java.lang.String value ) {
    data.setValue( "Agreements1Combined", value );
  }

  public boolean getNull_Agreements1Combined() {
    return data.getNull( "Agreements1Combined" );
  }

  public void setNull_Agreements1Combined() {
    data.setNull( "Agreements1Combined" );
  }


  public java.lang.String getDisagreements1Combined() {
    return data.stringValue( "Disagreements1Combined" );
  }

  public void setDisagreements1Combined( java.lang.String value ) {
    data.setValue( "Disagreements1Combined", value );
  }

  public boolean getNull_Disagreements1Combined() {
    return data.getNull( "Disagreements1Combined" );
  }

  public void setNull_Disagreements1Combined() {
    data.setNull( "Disagreements1Combined" );
  }




  /**
   * @return
   *     List&lt;BallotConfig&gt;
   */		
  public Collection<BallotConfig>  getBallots2() { 
    return (Collection) data.collectionValue( "Ballots2" );
  }

  /**
   * @param value
   *     List&lt;Entity|BallotConfig&gt;
   */		
  public void setBallots2( Collection<?> value ) {
    data.setValue( "Ballots2", value );
  }
  
  public boolean getNull_Ballots2() {
    return data.getNull( "Ballots2" );
  }

  public void setNull_Ballots2() {
    data.setNull( "Ballots2" );
  }


  public java.lang.String getAgreements2Combined() {
    return data.stringValue( "Agreements2Combined" );
  }

  public void setAgreements2Combined( java.lang.String value ) {
    data.setValue( "Agreements2Combined", value );
  }

  public boolean getNull_Agreements2Combined() {
    return data.getNull( "Agreements2Combined" );
  }

  public void setNull_Agreements2Combined() {
    data.setNull( "Agreements2Combined" );
  }


  public java.lang.String getDisagreements2Combined() {
    return data.stringValue( "Disagreements2Combined" );
  }

  public void setDisagreements2Combined( java.lang.String value ) {
    data.setValue( "Disagreements2Combined", value );
  }

  public boolean getNull_Disagreements2Combined() {
    return data.getNull( "Disagreements2Combined" );
  }

  public void setNull_Disagreements2Combined() {
    data.setNull( "Disagreements2Combined" );
  }

  /**
   * @return
   *     List&lt;BallotConfig&gt;
   */		
  public Collection<BallotConfig> getBallots3() { 
    return (Collection) data.collectionValue( "Ballots3" );
  }
  

  /**
   * Unlike setBallots1 and setBallots2, this setter accepts only Collection<BallotConfig>.
   */
  public void setBallots3( Collection<BallotConfig> value ) {
    data.setValue( "Ballots3", value );
  }
  
  public boolean getNull_Ballots3() {
    return data.getNull( "Ballots3" );
  }

  public void setNull_Ballots3() {
    data.setNull( "Ballots3" );
  }


  public java.lang.String getAgreements3Combined() {
    return data.stringValue( "Agreements3Combined" );
  }

  public void setAgreements3Combined( java.lang.String value ) {
    data.setValue( "Agreements3Combined", value );
  }

  public boolean getNull_Agreements3Combined() {
    return data.getNull( "Agreements3Combined" );
  }

  public void setNull_Agreements3Combined() {
    data.setNull( "Agreements3Combined" );
  }


  public java.lang.String getDisagreements3Combined() {
    return data.stringValue( "Disagreements3Combined" );
  }

  public void setDisagreements3Combined( java.lang.String value ) {
    data.setValue( "Disagreements3Combined", value );
  }

  public boolean getNull_Disagreements3Combined() {
    return data.getNull( "Disagreements3Combined" );
  }

  public void setNull_Disagreements3Combined() {
    data.setNull( "Disagreements3Combined" );
  }

  /**
   * @return
   *     List&lt;WorkflowGroup&gt;
   */		
  public Collection<WorkflowGroup> getNotificationsOnInit() { 
    return (Collection) data.collectionValue( "NotificationsOnInit" );
  }

  /**
   * @param value
   *     List&lt;Entity|WorkflowGroup&gt;
   */		
  public void setNotificationsOnInit( Collection<WorkflowGroup> value ) {
    data.setValue( "NotificationsOnInit", value );
  }
  
  public boolean getNull_NotificationsOnInit() {
    return data.getNull( "NotificationsOnInit" );
  }

  public void setNull_NotificationsOnInit() {
    data.setNull( "NotificationsOnInit" );
  }

  /**
   * @return
   *     List&lt;WorkflowGroup&gt;
   */		
  public Collection<WorkflowGroup>  getNotificationsOnInit2() {
    // Unlike NotificationsOnInit, this key is optional: an absent key gives null rather than a
    // collection, and there are no null-test or null-setter methods for it.
    return data.has( "NotificationsOnInit2" ) ? (Collection) data.collectionValue( "NotificationsOnInit2" ) : null;
  }

  /**
   * @param value
   *     List&lt;Entity|WorkflowGroup&gt;
   */		
  public void setNotificationsOnInit2( Collection<WorkflowGroup> value ) {
    // Writes only if the key already exists, so setting a value on a config that lacks the key has
    // no effect.
    if( data.has( "NotificationsOnInit2" ) )
      data.setValue( "NotificationsOnInit2", value );
  }
  

  /**
   * @return
   *     List&lt;WorkflowGroup&gt;
   */		
  public Collection<WorkflowGroup>  getNotificationsOnInit3() {
    // The same optional-key rules as NotificationsOnInit2 apply here.
    return data.has( "NotificationsOnInit3" ) ? (Collection) data.collectionValue( "NotificationsOnInit3" ) : null;
  }

  /**
   * @param value
   *     List&lt;Entity|WorkflowGroup&gt;
   */		
  public void setNotificationsOnInit3( Collection<WorkflowGroup> value ) {
    if( data.has( "NotificationsOnInit3" ) )
      data.setValue( "NotificationsOnInit3", value );
  }
  

  public boolean getLogOnInit() {
    return data.booleanValue( "LogOnInit" );
  }

  public void setLogOnInit( boolean value ) {
    data.setValue( "LogOnInit", value );
  }
  public boolean getNull_LogOnInit() {
    return data.getNull( "LogOnInit" );
  }

  public void setNull_LogOnInit() {
    data.setNull( "LogOnInit" );
  }

  /**
   * @return
   *     List&lt;WorkflowGroup&gt;
   */		
  public Collection<WorkflowGroup>  getNotificationsOnApproval() { 
    return (Collection) data.collectionValue( "NotificationsOnApproval" );
  }

  /**
   * @param value
   *     List&lt;Entity|WorkflowGroup&gt;
   */		
  public void setNotificationsOnApproval( Collection<WorkflowGroup> value ) {
    data.setValue( "NotificationsOnApproval", value );
  }
  
  public boolean getNull_NotificationsOnApproval() {
    return data.getNull( "NotificationsOnApproval" );
  }

  public void setNull_NotificationsOnApproval() {
    data.setNull( "NotificationsOnApproval" );
  }

  public boolean getLogOnApproval() {
    return data.booleanValue( "LogOnApproval" );
  }

  public void setLogOnApproval( boolean value ) {
    data.setValue( "LogOnApproval", value );
  }
  public boolean getNull_LogOnApproval() {
    return data.getNull( "LogOnApproval" );
  }

  public void setNull_LogOnApproval() {
    data.setNull( "LogOnApproval" );
  }

  /**
   * @return
   *     List&lt;WorkflowGroup&gt;
   */		
  public Collection<WorkflowGroup> getNotificationsOnRejection() { 
    return (Collection) data.collectionValue( "NotificationsOnRejection" );
  }

  /**
   * @param value
   *     List&lt;Entity|WorkflowGroup&gt;
   */		
  public void setNotificationsOnRejection( Collection<WorkflowGroup> value ) {
    data.setValue( "NotificationsOnRejection", value );
  }
  
  public boolean getNull_NotificationsOnRejection() {
    return data.getNull( "NotificationsOnRejection" );
  }

  public void setNull_NotificationsOnRejection() {
    data.setNull( "NotificationsOnRejection" );
  }

  public boolean getLogOnRejection() {
    return data.booleanValue( "LogOnRejection" );
  }

  public void setLogOnRejection( boolean value ) {
    data.setValue( "LogOnRejection", value );
  }
  public boolean getNull_LogOnRejection() {
    return data.getNull( "LogOnRejection" );
  }

  public void setNull_LogOnRejection() {
    data.setNull( "LogOnRejection" );
  }

	/**
	 * The id is the Name value itself, so renaming a config changes the id used to look it up.
	 */
	@Override
	public String getId() {
		return getName();
	}

	@Override
	public void setId( String value ) {
		// Writes through setName, so setId and setName are interchangeable.
		setName( value );
	}

	  
  /**
   * Returns null in three cases: the key is absent, the stored name is null, or the name matches
   * no constant. valueOf needs an exact, case-sensitive constant name, so a stored "X" that is not
   * a constant throws IllegalArgumentException, is passed to BSM.fatal, and the method still
   * returns null.
   */
  public ActionOnNoVoters.Action getActionOnNoVoters1() {
	if( data.has( "ActionOnNoVoters1" ) ) {  
	  String actionName = data.stringValue( "ActionOnNoVoters1" );
	  if( actionName!=null ) {
		try {
		  return ActionOnNoVoters.Action.valueOf(actionName);
		} catch( Exception ex ) {
		  BSM.fatal(ex, "Error parsing ActionOnNoVoters1 of "+this);
		  return null;
		}
	  } else
		return null;
	} else
	  return null;
  }
  
  /**
   * Same parsing and null rules as getActionOnNoVoters1, applied to the second numbered key.
   */
  public ActionOnNoVoters.Action getActionOnNoVoters2() {
	if( data.has( "ActionOnNoVoters2" ) ) {
	  String actionName = data.stringValue( "ActionOnNoVoters2" );
	  if( actionName!=null ) {
	    try {
		  return ActionOnNoVoters.Action.valueOf(actionName);
		} catch( Exception ex ) {
		  BSM.fatal(ex, "Error parsing ActionOnNoVoters2 of "+this );
		  return null;
	    }
      } else
		return null;	  
	} else
	  return null;
  }

  /**
   * Same parsing and null rules as getActionOnNoVoters1, applied to the third numbered key.
   */
  public ActionOnNoVoters.Action getActionOnNoVoters3() {
	if( data.has( "ActionOnNoVoters3" ) ) {
	  String actionName = data.stringValue( "ActionOnNoVoters3" );
	  if( actionName!=null ) {
		try {
		  return ActionOnNoVoters.Action.valueOf(actionName);
		} catch( Exception ex ) {
		  BSM.fatal( ex, "Error parsing ActionOnNoVoters3 of "+this );
		  return null;
		}
	  } else
		return null;	  
	} else
	  return null;
  }
  
  public boolean getShowStartingMessage() {
	// Starts as false, so an absent key leaves the default unchanged.
	boolean showMessage = false;
	if( data.has( "ShowStartingMessage" ) )
	  showMessage = data.booleanValue( "ShowStartingMessage" );
		
	return showMessage;
  }

  /**
   * Uses the same three null cases and BSM.fatal reporting as the ActionOnNoVoters getters, but
   * parses ActionOnRejection.Action.
   */
  public ActionOnRejection.Action getActionOnRejection1() {
	if( data.has( "ActionOnRejection1" ) ) {  
	  String actionName = data.stringValue( "ActionOnRejection1" );
	  if( actionName!=null ) {
		try {
		  return ActionOnRejection.Action.valueOf( actionName );
		} catch( Exception ex ) {
		  BSM.fatal(ex, "Error parsing ActionOnRejection1 of "+this);
		  return null;
		}
	  } else
		return null;
	} else
	  return null;  
  }
  public ActionOnRejection.Action getActionOnRejection2() {
	if( data.has( "ActionOnRejection2" ) ) {  
	  String actionName = data.stringValue( "ActionOnRejection2" );
	  if( actionName!=null ) {
		try {
		  return ActionOnRejection.Action.valueOf( actionName );
		} catch( Exception ex ) {
		  BSM.fatal(ex, "Error parsing ActionOnRejection2 of "+this);
		  return null;
		}
	  } else
		return null;
	} else
	  return null;  
  }

  public ActionOnRejection.Action getActionOnRejection3() {
	if( data.has( "ActionOnRejection3" ) ) {  
	  String actionName = data.stringValue( "ActionOnRejection3" );
	  if( actionName!=null ) {
		try {
		  return ActionOnRejection.Action.valueOf( actionName );
		} catch( Exception ex ) {
		  BSM.fatal(ex, "Error parsing ActionOnRejection3 of "+this);
		  return null;
		}
	  } else
		return null;
	} else
	  return null;  
  }
  
  /**
   * Reads the key "AgreeOnly1", not "ShowAgreeOnly1", and gives false when it is absent.
   */
  public boolean getShowAgreeOnly1() {
	if( data.has( "AgreeOnly1" ) )
	  return data.booleanValue( "AgreeOnly1" );
	else
	  return false;
  }
  
  
  public boolean getShowAgreeOnly2() {
	if( data.has( "AgreeOnly2" ) )
	  return data.booleanValue( "AgreeOnly2" );
	else
	  return false;
  }  

  public boolean getShowAgreeOnly3() {
	if( data.has( "AgreeOnly3" ) )
	  return data.booleanValue( "AgreeOnly3" );
	else
	  return false;
  }
  
  /**
   * Not guarded by data.has, unlike the other boolean getters near it.
   */
  public boolean getCreateVotingLinks() {
	return data.booleanValue( "CreateVotingLinks" );
  }

  /**
   * Never returns null. An absent key, a null name or a name that fails to parse all fall through
   * to Criteron.None; a parse failure is also reported via BSM.fatal.
   */
  public IsWorkflowConfigApplicable.Criteron getIsWorkflowConfigApplicable() {
	  if( data.has( "IsWorkflowConfigApplicable" ) ) {
		  String actionName = data.stringValue( "IsWorkflowConfigApplicable" );
		  if( actionName!=null ) {
			try {
			  return IsWorkflowConfigApplicable.Criteron.valueOf( actionName );
			} catch( Exception ex ) {
			  BSM.fatal(ex, "Error parsing IsWorkflowConfigApplicable of "+this);
			}
	    } 
	  } 
	  return IsWorkflowConfigApplicable.Criteron.None;
  }
  
  public boolean getStateFlow() {
    if( data.has( "StateFlow" ) )
      return data.booleanValue( "StateFlow" );
    else
      return false;
  }
  
  
  /**
   * An absent key gives null, not an empty collection, so callers iterating the result must check
   * for null first.
   */
  @SuppressWarnings("unchecked")
  public Collection<Value> getAdditionalFields() {
	  if( data.has( "AdditionalFields" ) )
		  return (Collection) data.collectionValue( "AdditionalFields" );
	  else
		  return null;
  }

  @SuppressWarnings("unchecked")
  public Collection<Value> getLinkedAdditionalFields() {
    if( data.has( "LinkedAdditionalFields" ) )
      return (Collection) data.collectionValue( "LinkedAdditionalFields" );
    else
      return null;
  }

  /**
   * The subject and message getters below all give null when their key is absent, and none of them
   * has a setter here.
   */
  public String getApprovalNotificationSubject() {
	  if( data.has( "ApprovalNotificationSubject" ) )
		  return data.stringValue( "ApprovalNotificationSubject" );
	  else
		  return null;
  }

  public String getApprovalNotificationMessage() {
	  if( data.has( "ApprovalNotificationMessage" ) )
		  return data.stringValue( "ApprovalNotificationMessage" );
	  else
		  return null;
  }

  public String getRejectionNotificationSubject() {
    if( data.has( "RejectionNotificationSubject" ) )
      return data.stringValue( "RejectionNotificationSubject" );
    else
      return null;
  }

  public String getRejectionNotificationMessage() {
    if( data.has( "RejectionNotificationMessage" ) )
      return data.stringValue( "RejectionNotificationMessage" );
    else
      return null;
  }

  
  public String getInitNotificationSubject() {
	  if( data.has( "InitNotificationSubject" ) )
		  return data.stringValue( "InitNotificationSubject" );
	  else
		  return null;
  }
  
  /**
   * The chart flags default to false when their key is absent.
   */
  public boolean getPerformChartInBallot() {
	  if( data.has( "PerformChartInBallot" ) )
		  return data.booleanValue( "PerformChartInBallot" );
	  else
		  return false;
  }

  public boolean getPerformChartInApprovalNotification() {
    if( data.has( "PerformChartInApprovalNotification" ) )
      return data.booleanValue( "PerformChartInApprovalNotification" );
    else
      return false;
  }

  public boolean getPerformChartInRejectionNotification() {
    if( data.has( "PerformChartInRejectionNotification" ) )
      return data.booleanValue( "PerformChartInRejectionNotification" );
    else
      return false;
  }

  public boolean getVoteByBallotManager() {
	  if( data.has( "VoteByBallotManager" ) )
		  return data.booleanValue( "VoteByBallotManager" );
	  else
		  return false;
  }
  
  /**
   * The general, approval and rejection comment requirements are separate keys, and each defaults
   * to false when absent.
   */
  public boolean getCommentRequired() {
	  if( data.has( "CommentRequired" ) )
		  return data.booleanValue( "CommentRequired" );
	  else
		  return false;
  }

  
  public boolean getCommentRequiredApproval() {
	  if( data.has( "CommentRequiredApproval" ) )
		  return data.booleanValue( "CommentRequiredApproval" );
	  else
		  return false;
  }

  public boolean getCommentRequiredRejection() {
	  if( data.has( "CommentRequiredRejection" ) )
		  return data.booleanValue( "CommentRequiredRejection" );
	  else
		  return false;
  }

  /**
   * This is the only has-guarded flag that defaults to true, so comments are shown unless the key
   * exists and holds false.
   */
  public boolean getShowComments() {
	  if( data.has( "ShowComments" ) )
		  return data.booleanValue( "ShowComments" );
	  else
		  return true;
  }
  
  
  public String getVotingHint() {
	  if( data.has( "VotingHint" ) )
		  return data.stringValue( "VotingHint" );
	  else
		  return null;
  }

  /**
   * Defaults to false when the key is absent.
   */
  public boolean getAddRelatedDocumentLink() {
    if( data.has( "AddRelatedDocumentLink" ) )
      return data.booleanValue( "AddRelatedDocumentLink" );
    else
      return false;
}  
}
