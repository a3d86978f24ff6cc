/*
 * Combines sub-conditions with AND, OR or XOR. Every sub-condition is evaluated in list order with
 * no short-circuit. Their descriptions are joined with the localized operator name, and their
 * field messages are merged into one map. A sub-result that decides the outcome (Undecided, False
 * under AND, True under OR) is remembered, and a later one overwrites an earlier one. When no
 * sub-result decides it, AND gives True, OR gives False, and XOR gives True only if exactly one
 * sub-condition was true. Negation is applied last, and the message is then prefixed with "It is
 * not valid".
 */
package com.cyteto.v20.condition.condition;

import com.cyteto.v20.common.constants.BinaryBooleanOperator;
import com.cyteto.v20.condition.Condition;
import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.locale.LocalizeableChain;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.SimpleLocalizeableChain;
import com.cyteto.v20.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompoundCondition extends AbstractCondition {

   private BinaryBooleanOperator operator;

   /**
    * List order sets the evaluation order and the order of the message parts.
    */
   private List<Condition> conditions = new ArrayList<Condition>();


   /**
    * Despite its name, the parameter "and" is the operator and can be any of AND, OR or XOR.
    */
   public CompoundCondition(
         String name,
         BinaryBooleanOperator and,
         LocalizeableObject description,
         boolean negate ) {

      super( name, description, negate );
      this.operator = and;
   }


   public CompoundCondition(
         String name,
         BinaryBooleanOperator and,
         Condition condition1,
         Condition condition2,
         LocalizeableObject description,
         boolean negate ) {

      super( name, description, negate );
      this.operator = and;
      add( condition1 );
      add( condition2 );
   }


   public void add( Condition condition ) {

      conditions.add( condition );
   }


   @Override
   protected EvaluationResult evaluateImpl(
         ConditionContext context,
         boolean negate,
         ShowMessage.If showMessageIf ) {

      EvaluationResult evaluate = null;
      LocalizeableChain genericDescription = null;

      Map<String, LocalizeableObject> fieldsInvolved = new HashMap<>();

      // Counts true sub-results, used only for XOR.
      int xorTrue = 0;

      if ( operator == BinaryBooleanOperator.XOR ) {

         // For XOR this header already exists before the first sub-description, so the operator
         // name is inserted even before the first part.
         genericDescription = new SimpleLocalizeableChain(
               new LocalizedString( "Condition", "Only one of these is valid" ) );
      }

      for ( Condition condition : conditions ) {

         // XOR asks every sub-condition for a message, so that all alternatives can be listed;
         // other operators pass the caller's setting through.
         EvaluationResult subResult = condition.evaluate( context,
               operator == BinaryBooleanOperator.XOR ? ShowMessage.If.Always : showMessageIf );
         
         // The last deciding sub-result wins. For example, AND over [False, Undecided] ends
         // Undecided, while AND over [Undecided, False] ends False. An Undecided sub-result also
         // makes XOR Undecided.
         if ( subResult.getResult() == ConditionResult.Type.Undecided ) {
            evaluate = subResult;
         } else if ( operator == BinaryBooleanOperator.AND
               && subResult.getResult() == ConditionResult.Type.False ) {

            evaluate = subResult;
         } else if ( operator == BinaryBooleanOperator.OR
               && subResult.getResult() == ConditionResult.Type.True ) {

            evaluate = subResult;
         } else if ( operator == BinaryBooleanOperator.XOR
               && subResult.getResult() == ConditionResult.Type.True ) {

            ++xorTrue;
         }

         LocalizeableObject subDescription = subResult.getDescription();

         if ( subDescription != null ) {

            if ( genericDescription == null ) {

               genericDescription = new SimpleLocalizeableChain( subDescription );
            } else {

               // The localized operator name separates the descriptions, for example: A, AND, B.
               genericDescription.append( new LocalizedString( "Value.BinaryBooleanOperator",
                     operator.getName() ) );

               genericDescription.append( subDescription );
            }
         }
         
         Map<String, LocalizeableObject> subFields = subResult.getFieldsInvolved();
         if ( subFields != null && subFields.size() > 0 ) {
            for ( String subField : subFields.keySet() ) {
               LocalizeableObject subFieldDescription = subFields.get( subField );
               if ( fieldsInvolved.containsKey(subField) ) {
                  // only the first message for a field is kept
                  LocalizeableChain existingDescription = new SimpleLocalizeableChain( fieldsInvolved.get(subField) );
                  existingDescription.append( subFieldDescription );
               } else {
                  fieldsInvolved.put( subField, subFieldDescription );
               }
            }
         }
      }

      ConditionResult.Type result = null;
      boolean alreadyNegated = false;

      // No sub-result decided the outcome, so the operator's default applies. With an empty list,
      // AND gives True and both OR and XOR give False.
      if ( evaluate == null ) {

         if ( operator == BinaryBooleanOperator.AND ) {

            result = ConditionResult.Type.True;
         } else if ( operator == BinaryBooleanOperator.OR ) {

            result = ConditionResult.Type.False;
         } else if ( operator == BinaryBooleanOperator.XOR ) {

            // xor is true only if exactly one sub condition was true
            result = xorTrue == 1 ? ConditionResult.Type.True : ConditionResult.Type.False;
            // XOR negates early because the message check below needs the final result;
            // alreadyNegated stops a second negation later.
            if ( negate ) {
               result = ConditionResult.negate( result );
               alreadyNegated = true;
            }
            if ( !willShowMessage( result, showMessageIf ) ) {
               // all or nothing
               fieldsInvolved.clear();
               genericDescription = null;
            }
         }
      } else {

         // The result of the deciding sub-result is taken unchanged, for example False for an AND
         // stopped by a false sub-condition.
         result = evaluate.getResult();
      }

      if ( negate ) {

         if ( !alreadyNegated ) {
            result = ConditionResult.negate( result );
         }

         // The prefix is added only when there is some text to negate.
         if ( genericDescription != null && !genericDescription.isEmpty() ) {

            genericDescription
                  .prepend( new LocalizedString( "Condition", "It is not valid" ) );
         }
      }

      // createResult filters the message again using the final result; the field map may be empty
      // here, but it is never null.
      return createResult( result, genericDescription, fixedDescription, fieldsInvolved, showMessageIf );
   }


   /**
    * Returns the live list without a copy, typed as a raw Collection.
    */
   public Collection getConditions() {

      return conditions;
   }


   @Override
   public String toString() {

      // The list is joined using the operator name with a space on each side.
      return CollectionUtils.toString( conditions, " " + operator.getName() + " " );
   }
}
