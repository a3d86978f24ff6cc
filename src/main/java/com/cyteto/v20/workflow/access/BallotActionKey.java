/*
 * Access-control key for one application action, filed under BALLOT_ACTION and named and captioned
 * after that action.
 */
package com.cyteto.v20.workflow.access;

import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.application.Action;

public class BallotActionKey extends SimpleKey implements WorkflowAcl {

  public BallotActionKey( Action action ) {

    super( BALLOT_ACTION, action.getName(), action.getCaption() );

  }

}
