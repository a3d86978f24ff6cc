/*
 * Reads the superuser's User document from the Rights datastore and wraps it in a SimpleContext.
 * Three field conditions on Login and Active are evaluated alone and then combined with AND and
 * OR, with and without the negating flag. The condition manager is asked about one name it
 * resolves and one it does not know. The last argument of evaluate decides whether a result
 * carries its description and the fields involved.
 */
package com.cyteto.v20.condition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.RunningServer;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.common.constants.BinaryBooleanOperator;
import com.cyteto.v20.condition.base.SimpleContext;
import com.cyteto.v20.condition.condition.CompoundCondition;
import com.cyteto.v20.condition.condition.FieldValueCondition;
import com.cyteto.v20.condition.condition.TrueCondition;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import org.junit.Test;

/**
 * Evaluates field and compound conditions, and one the condition manager resolves by name, on the
 * superuser's document.
 */
public class ConditionTest {

	@Test
	public void evaluatesConditionsOnTheSuperuserDocument() throws Exception {
		Server server = RunningServer.start();
		// Finds su by the numeric superuser Id; getDocument(0) takes the first row of the result.
		Query query = Query.create( false, "User" );
		query.add( Query.exp( "Id", "=", new Value( User.SUPERUSER.intValue() ) ) );
		Document superuser = server.perform( query, "Rights" ).getDocument( 0 );
		SimpleContext context = new SimpleContext( superuser );

		// Login equals su; all three conditions leave the remaining constructor arguments at false
		// and null.
		Condition isSu = new FieldValueCondition( "test.isSu", "Login", Comparator.Type.Equal, new Value( "su" ), false, null, false );
		Condition startsWithX = new FieldValueCondition( "test.x", "Login", Comparator.Type.StartsWith, new Value( "x" ), false, null, false );
		Condition active = new FieldValueCondition( "test.active", "Active", Comparator.Type.Equal, new Value( true ), false, null, false );
		// the message, with the fields involved, comes only with the result it is asked for
		EvaluationResult su = isSu.evaluate( context, ShowMessage.If.False );
		assertEquals( ConditionResult.Type.True, su.getResult() );
		// A True result under ShowMessage.If.False brings no fields involved.
		assertNull( su.getFieldsInvolved() );
		EvaluationResult x = startsWithX.evaluate( context, ShowMessage.If.False );
		assertEquals( ConditionResult.Type.False, x.getResult() );
		// The False result does bring them, and Login is among them.
		assertTrue( x.getFieldsInvolved().containsKey( "Login" ) );

		// Login is su and the user is Active, so AND is True.
		assertEquals( ConditionResult.Type.True, new CompoundCondition( "test.and", BinaryBooleanOperator.AND, isSu, active, null, false ).evaluate( context, ShowMessage.If.Never ).getResult() );
		// The same AND with its last flag set gives False, the negation of True.
		assertEquals( ConditionResult.Type.False, new CompoundCondition( "test.nand", BinaryBooleanOperator.AND, isSu, active, null, true ).evaluate( context, ShowMessage.If.Never ).getResult() );
		// OR is True because isSu holds even though startsWithX does not.
		assertEquals( ConditionResult.Type.True, new CompoundCondition( "test.or", BinaryBooleanOperator.OR, startsWithX, isSu, null, false ).evaluate( context, ShowMessage.If.Never ).getResult() );

		// types are creatable through groups, and none of su's groups names Daemon
		assertTrue( server.getConditionManager().isFalse( "creatable:Daemon", superuser, server ) );
		// An unknown name does not count as false.
		assertFalse( server.getConditionManager().isFalse( "test.unknown", superuser, server ) );

		// a result kept for the runtime still brings the message a later caller asks for
		Condition always = new TrueCondition( "test.always" + System.nanoTime(), null, false );
		assertNull( always.evaluate( context, ShowMessage.If.Never ).getDescription() );
		// The second evaluation, now with If.Always, must bring the description even though a
		// result for this condition was kept from the first.
		assertNotNull( always.evaluate( context, ShowMessage.If.Always ).getDescription() );
	}

}
