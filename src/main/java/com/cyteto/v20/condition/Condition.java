/*
 * Declares a condition that evaluates against a ConditionContext to an EvaluationResult. It also
 * carries a name, a description and a multi-client flag, and accepts lists of if and unless
 * sub-conditions.
 */
package com.cyteto.v20.condition;

import com.cyteto.v20.locale.LocalizeableObject;

import java.util.List;

public interface Condition {
	
	EvaluationResult evaluate( ConditionContext context,
			ShowMessage.If showMessageIf );
	
    String getName();

    void setDescription( LocalizeableObject description );
    
    void setIfConditions( List<Condition> ifConditions );
    
    void setUnlessConditions( List<Condition> unlessConditions );
    
    
    /**
     * @return true, if the condition is part of a multi-client configuration
     */
    public boolean getMultiClient();
    
    
    public void setMultiClient( boolean defaultMultiClient );
    
	
}
