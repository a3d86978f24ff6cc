/*
 * An action that shows a report of the workflows started by a user, reusing
 * DocumentRunningWorkflows.showReport. The no-argument constructor only describes the action
 * (name, caption, icon, all access rights) with a "pico:" command naming this class. The
 * constructor that takes an Application builds that description and then immediately shows the
 * report for the application's current user.
 */
package com.cyteto.v20.workflow.gui;

import com.cyteto.v20.access.Access;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.InstantiatingComponent;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.ballot.BallotManager;

import java.util.Collection;

public class UserInitiatedWorkflows
    extends Action
    implements InstantiatingComponent, ApplicationComponent {

    public UserInitiatedWorkflows() {
        super( "InitiatedWorkflows",
        new LocalizedString( "Action", "ShowInitiatedWorkflows" ),
        "pico:" + UserInitiatedWorkflows.class.getName(), true, true, null,
        null, null, null,
        "workflow_i1_16.gif", null, Access.ALL_RIGHTS );
    }

    public UserInitiatedWorkflows( Application application ) {
        this();
        show( application, application.getUser() );
    }

    /**
     * Ballots come from BallotManager.getInitiated for the given user, so a user who started no
     * workflows gets the "No ballots found" message instead of a report.
     */
    public static void show( Application application, User user ) {
        BallotManager ballotManager = application.getComponentOfType( BallotManager.class );
        Collection< Ballot > ballots = ballotManager.getInitiated( application, user );
        DocumentRunningWorkflows.showReport( ballots, application );
    }

}
