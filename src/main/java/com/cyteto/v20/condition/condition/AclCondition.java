/*
 * Decides a condition from the application's access control list. It looks up the entry for the
 * key, creating it when the create flag is set, and compares the entry's access value with the
 * numeric constant for the required level. It also builds the message "Access rights for: <key>
 * are (not) at least: <level>", which goes through createResult, so a fixed description or
 * showMessageIf can replace or drop it.
 */
package com.cyteto.v20.condition.condition;

import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.access.acl.AccessControlEntry;
import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.constants.AccessLevel;
import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;

public class AclCondition
      extends AbstractCondition {

   private AccessControlKey aclKey;
   private AccessLevel rightsAtLeast;
   /**
    * Passed to the ACL lookup to say whether a missing entry should be created.
    */
   private boolean create;


   public AclCondition(
         String name,
         AccessControlKey aclKey,
         AccessLevel rightsAtLeast,
         boolean create,
         LocalizeableObject description,
         boolean negate ) {

      super( name, description, negate );

      this.aclKey = aclKey;
      this.rightsAtLeast = rightsAtLeast;
      this.create = create;
   }


   @Override
   protected EvaluationResult evaluateImpl(
         ConditionContext context,
         boolean negate,
         ShowMessage.If showMessageIf ) {

      // When no entry is found, the result stays False and negate is not applied, so a negated
      // condition also gives False in that case.
      ConditionResult.Type result = ConditionResult.Type.False;

      AccessControlEntry entry = context.getApplication().getAcl().get( aclKey, create );

      if ( entry != null ) {
         // The comparison is inclusive: an access value of 4 against a required constant of 4
         // gives True, and against 5 gives False.
         result = entry.getAccess() >= AccessUtils.accessConstant( rightsAtLeast )
               ? ConditionResult.Type.True
               : ConditionResult.Type.False;
         if ( negate ) {
            result = ConditionResult.negate( result );
         }
      }

      LocalizedString genericDescription = new LocalizedString( "Condition", "Access rights for:" );
      genericDescription.append( aclKey.getDescription() );
      // The wording follows negate, so the message describes the condition as it was configured.
      if ( negate ) {
         genericDescription.append( new LocalizedString( "Condition", "are not at least:" ) );
      } else {
         genericDescription.append( new LocalizedString( "Condition", "are at least:" ) );
      }
      genericDescription
            .append( new LocalizedString( "Value.RightsAtLeast", rightsAtLeast.getName() ) );

      // No field map and no lifetime are passed, so this result is never cached.
      return createResult( result, genericDescription, fixedDescription, null, showMessageIf );
   }
}
