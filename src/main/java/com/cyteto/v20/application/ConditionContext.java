/*
 * Context whose result comes from a named condition, looked up through the application's condition
 * manager for that application's client.
 */
package com.cyteto.v20.application;

import com.cyteto.v20.condition.Condition;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.util.lang.SimpleObjectAdapter;

public class ConditionContext extends Context
  {
  private String conditionName;
  private SimpleObjectAdapter<Condition> conditionAdapter;
  
  public ConditionContext( String name, String conditionName )
    {
    super( name );
    this.conditionName = conditionName;
    }
  
  @Override
  public boolean evaluate( Application application )
    {
    // The lookup happens only on the first evaluate call and is cached in the adapter, so later
    // calls reuse it even when given another application. A lookup that found nothing is cached as
    // well, and every call then returns false.
    if( conditionAdapter == null )
      {
      Condition condition = application.getConditionManager().get( application.getClientId(), conditionName );
      conditionAdapter = new SimpleObjectAdapter<Condition>( condition );
      }
    Condition condition = conditionAdapter.get();
    if( condition != null )
      {
      // The condition is evaluated without showing messages. Only a True result counts; any other
      // result type yields false.
      EvaluationResult result = condition.evaluate( 
          new com.cyteto.v20.condition.base.SimpleContext( 
              application, 
              null, 
              null 
              ), 
          ShowMessage.If.Never 
          );
      return result.getResult() == ConditionResult.Type.True;
      }
    else return false;
    }
  }
