/*
 * String constants naming workflow variables, such as entry, initiator, caller and vote. Interface
 * fields are implicitly public static final, so any class can use them as shared keys.
 */
package com.cyteto.v20.workflow;

/**
 * Standard names, for example for step variables.
 */
public interface WorkflowStandards {

	String ENTRY_VAR = "entry";
	String CLIENT_ID_VAR = "client_id";
	String INITIATOR_VAR = "initiator";
	String INITIATION_DATE_VAR = "initiation_date";
	String CALLER_VAR = "employee";
	String POST_VOTE_ACTION_VAR = "post_vote_action";
	String CONTEXT_VAR = "context";
	String COMMENT_VAR = "comment";
	String VOTE_VAR = "vote";
	String AGREE_VAR = "agree";
	String BALLOT_VAR = "ballot";
	String INIT_COMMENT_VAR = "init_comment";
	String COMMENTS_VAR = "comments";
	String LEVEL_VAR = "level";

}
