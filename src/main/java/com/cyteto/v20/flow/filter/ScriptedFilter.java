/*
 * Hands each flow item to a configured action command, together with a map that holds the item
 * under "source" and the flow context under "context". The filter's result is whatever the script
 * stores under "target" in that map. If the script stores nothing there, null is returned, the
 * same result other filters here use to drop an item.
 */
package com.cyteto.v20.flow.filter;

import bsh.EvalError;

import com.cyteto.v20.BSM;
import com.cyteto.v20.action.ActionCommand;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.FlowItem;
import com.cyteto.v20.flow.Target;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * A filter that executes a given action command with a flowItem!
 */
public class ScriptedFilter extends AbstractFilter {

    private ActionCommand actionCommand;


    public ScriptedFilter(Target target, ActionCommand actionCommand) {
        super( target );
        this.actionCommand = actionCommand;
    }



    @Override
    public FlowItem filter(FlowItem source, FlowContext context) {

        Application application = context.getApplication();

        Map<String,Object> executionContext = new HashMap<>();
        executionContext.put( "source", source );
        executionContext.put( "context", context );

        try {
            actionCommand.execute( application, source, executionContext );

        } catch ( FileNotFoundException | ClassNotFoundException | InstantiationException | IllegalAccessException ex ) {
            // Load failures and script errors both go to BSM.fatal, with the command named in the
            // message.
            BSM.fatal(ex, "Cannot load filter script " + actionCommand );

        } catch ( EvalError ex ) {
            BSM.fatal(ex, "Error while executing filter script " + actionCommand );
        }

        return (FlowItem)executionContext.get( "target");
    }

}
