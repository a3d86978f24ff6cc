/*
 * View for the ballot manager whose equality treats any two instances as equal; its update call
 * rebuilds the content through the owning BallotManagerView.
 */
package com.cyteto.v20.workflow.ballot.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Ref;

class SingletonBallotManagerView
    extends View {


  private BallotManagerView ballotManagerView;


  public SingletonBallotManagerView(
      Application application,
      BallotManagerView ballotManagerView ) {
    super( application, new Gui5Ref( SingletonBallotManagerView.class ) );

    this.ballotManagerView = ballotManagerView;
    // Replaces the ref passed to super with the shared BallotManagerView.REF.
    setRef( BallotManagerView.REF );

  }


  @Override
  public boolean equals( Object o ) {

    return o != null && o instanceof SingletonBallotManagerView;

  }


  public void update() {

    ballotManagerView.update();

  }


}
