/*
 * Access-control key for one ballot status under WORKFLOW; for example, status "Open" gives the
 * key name "BallotStatus_Open", captioned through Loc.name.
 */
package com.cyteto.v20.workflow.access;

import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.Loc;

public class BallotStatusKey extends SimpleKey implements WorkflowAcl {

  public BallotStatusKey( String name ) {

    super( WORKFLOW, "BallotStatus_" + name, Loc.name( name ) );

  }

}
