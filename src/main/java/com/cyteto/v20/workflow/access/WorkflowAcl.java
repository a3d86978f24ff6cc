/*
 * Defines the two base access-control keys for workflow: WORKFLOW sits directly under RootKey.ROOT
 * and BALLOT_ACTION beneath it, and the ballot key classes place their keys under these.
 */
package com.cyteto.v20.workflow.access;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.RootKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

public interface WorkflowAcl {

  public static AccessControlKey WORKFLOW
  = new SimpleKey( RootKey.ROOT, "workflow",
    new LocalizedString( "ACL",
    "Base for workflow functionality" ) );

  public static AccessControlKey BALLOT_ACTION
  = new SimpleKey( WORKFLOW, "ballotAction",
    new LocalizedString( "ACL",
    "Base for ballot actions" ) );

}
