/*
 * Wraps a Condition under a name and client id so it can be used as a NamedCondition. Evaluation
 * and every setter for if and unless conditions, description and the multi-client flag are passed
 * straight to the wrapped condition, so the adapter keeps no evaluation state of its own. Only the
 * name and client id belong to the adapter. Changes made through it are therefore seen by every
 * other holder of the same wrapped condition.
 */
package com.cyteto.v20.condition.base;

import com.cyteto.v20.condition.Condition;
import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.condition.NamedCondition;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.locale.LocalizeableObject;

import java.util.List;

public class ConditionAdapter
      implements NamedCondition {

   private String name;
   private String clientId;
   private Condition condition;


   /**
    * The client id comes before the name here, which is the reverse of the field order, so callers
    * must pass the arguments in this order.
    */
   public ConditionAdapter( String clientId, String name,
         Condition condition ) {

      this.name = name;
      this.clientId = clientId;
      this.condition = condition;
   }


   @Override
   public EvaluationResult evaluate( ConditionContext context, ShowMessage.If showMessageIf ) {

      return condition.evaluate( context, showMessageIf );
   }


   @Override
   public String getName() {

      return name;
   }


   @Override
   public String getClientId() {

      return clientId;
   }


   @Override
   public Condition getCondition() {

      return condition;
   }


   @Override
   public String toString() {

      // The name is joined by one space to the wrapped condition's own text form.
      return name + " " + condition;
   }


   @Override
   public void setIfConditions( List<Condition> ifConditions ) {

      condition.setIfConditions( ifConditions );
   }


   @Override
   public void setUnlessConditions( List<Condition> unlessConditions ) {

      condition.setUnlessConditions( unlessConditions );
   }


   @Override
   public void setDescription( LocalizeableObject description ) {

      condition.setDescription( description );
   }


   @Override
   public boolean getMultiClient() {

      // The flag is read from the wrapped condition, so it reflects any earlier setMultiClient
      // call on it, whether or not that call went through this adapter.
      return condition.getMultiClient();
   }


   @Override
   public void setMultiClient( boolean multiClient ) {

      condition.setMultiClient( multiClient );
   }
}
