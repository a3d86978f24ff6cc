/*
 * Base for conditions decided only by the application's GUI level. evaluate reads the level from
 * the context and turns the subclass's boolean into a True or False result with no description and
 * no fields, whatever showMessageIf asks for. The description, if, unless and multi-client setters
 * do nothing, so guards set on these conditions are never used, and getMultiClient always reports
 * true.
 */
package com.cyteto.v20.condition.bsm;

import com.cyteto.v20.application.GuiLevel;
import com.cyteto.v20.condition.Condition;
import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.locale.LocalizeableObject;

import java.util.List;

public abstract class AbstractGuiLevelCondition
        implements Condition {

    @Override
    public EvaluationResult evaluate( ConditionContext context, ShowMessage.If showMessageIf ) {

        // The context must carry an application, because the level is read from it directly.
        GuiLevel guiLevel = context.getApplication().getGuiLevel();
        if ( evaluate( guiLevel ) ) {
            return new EvaluationResult( ConditionResult.Type.True, null, null );
        } else {
            return new EvaluationResult( ConditionResult.Type.False, null, null );
        }
    }


    /**
     * Subclass hook that gets the current level and decides the result.
     */
    protected abstract boolean evaluate( GuiLevel guiLevel );


   @Override
   public abstract String getName();


   @Override
   public void setDescription( LocalizeableObject description ) {

   }


   @Override
   public void setIfConditions( List<Condition> ifConditions ) {

   }


   @Override
   public void setUnlessConditions( List<Condition> unlessConditions ) {

   }


    @Override
    public boolean getMultiClient() {

        return true;
    }


    @Override
    public void setMultiClient( boolean multiClient ) {

    }
}
