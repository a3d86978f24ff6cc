/*
 * Contract for an action run against an Application, with link and unlink hooks.
 */
package com.cyteto.v20.queue;

import com.cyteto.v20.application.Application;

public interface AfterExecutionAction {


    void perform( Application application );

    void unlink();

    void link( Application application );


}
