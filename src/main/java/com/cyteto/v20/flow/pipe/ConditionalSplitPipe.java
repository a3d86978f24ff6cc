package com.cyteto.v20.flow.pipe;

import com.cyteto.v20.condition.Condition;
import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.base.SimpleContext;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.FlowItem;
import com.cyteto.v20.flow.Target;
import com.cyteto.v20.flow.base.NullTarget;

/**
 * A pipe that pushes a flow item to its true, false or undecided target,
 * depending on the result of evaluating the condition associated with the
 * pipe.
 */
public class ConditionalSplitPipe extends SplitPipe {

	
	private Condition condition;
	
	
	/**
	 * Create conditional split pipe with given three targets that may be
	 * <code>null</code>, in which case they will be replaced by a null
	 * target.
	 */
	public ConditionalSplitPipe( Condition condition, Target trueTarget,
			Target falseTarget, Target undecidedTarget ) {
		
		// Nulls are swapped for the null target before reaching SplitPipe, which would drop them
		// and break the fixed true/false/undecided positions.
		super(
			trueTarget == null ? NullTarget.NULL_TARGET : trueTarget,
			falseTarget == null ? NullTarget.NULL_TARGET : falseTarget,
			undecidedTarget == null ? NullTarget.NULL_TARGET : undecidedTarget
		);
		
		this.condition = condition;
		
	}
	
	
	@Override
	public void push( FlowItem item, FlowContext context ) {
		
		// The condition sees the application and the current item; the third context argument is
		// always null here.
		ConditionContext conditionContext = new SimpleContext(
			context.getApplication(), item, null );
		
		// Evaluated silently; the condition never shows a message while routing flow items.
		ConditionResult.Type result = condition.evaluate( conditionContext,
			ShowMessage.If.Never ).getResult();
		
		// Exactly one of the three pushes fires, chosen by the result. Indices 0, 1 and 2 rely on
		// the constructor always passing three non-null targets, because SplitPipe drops null
		// targets and would otherwise shift the indices.
		push( result == ConditionResult.Type.True, getTarget( 0 ), item, context );
		push( result == ConditionResult.Type.False, getTarget( 1 ), item, context );
		push( result == ConditionResult.Type.Undecided, getTarget( 2 ), item, context );
		
	}
	
	
	private void push( boolean doPush, Target target, FlowItem item,
			FlowContext context ) {
		
		if( doPush ) {
			target.push( item, context );
		}
		
	}
	
	
	public Condition getCondition() {
		return condition;
	}
	
	
}
