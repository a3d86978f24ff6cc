/*
 * Evaluates a condition by running a BeanShell script file. It builds ContextParameters from the
 * current document, or from the application when there is no document. The script returns either a
 * plain boolean or a full EvaluationResult, and may override the negate flag and the cache
 * lifetime. A script error is reported, and the condition then yields Undecided.
 */
package com.cyteto.v20.condition.condition;

import com.cyteto.v20.BSM;
import com.cyteto.v20.cache.Lifetime;
import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.scripting.bsh.BshUtils;
import com.cyteto.v20.scripting.bsh.ContextParameters;

import edu.emory.mathcs.backport.java.util.Collections;

import java.io.File;

public class ScriptedCondition extends AbstractCondition {

  private File file;

  public ScriptedCondition( String name, File file,
      LocalizeableObject description, boolean negate ) {

    super( name, description, negate );
    this.file = file;
  }

  protected EvaluationResult evaluateImpl( ConditionContext context,
      boolean negate, ShowMessage.If showMessageIf ) {

    // The script receives a document context when the item is a Document, and otherwise an
    // application context.
    ContextParameters contextParameters = null;

    DataItem item = context.getItem();
    if ( item != null && item instanceof Document ) {
      contextParameters = new ContextParameters( (Document) item );
    } else {
      contextParameters = new ContextParameters( context.getApplication() );
    }

    // This lets the script reach the whole evaluation context, not just the item.
    contextParameters.setConditionContext( context );

    try {

      // The script can see which condition object invoked it.
      contextParameters.setSource( this );
      // The script writes its outcome into contextParameters, and the lines below read those
      // values back.
      BshUtils.runAsClass( file, contextParameters );

      // Get lifetime to be applied
      Lifetime lifetime = contextParameters.getLifetime();

      // Get modified negate from script
      if ( contextParameters.get( "Negate" ) != null ) {
        // A "Negate" value set by the script replaces the negate argument before the result is
        // inverted. It is parsed through Value, so it must be a String.
        String negateStr = (String) contextParameters.get( "Negate" );
        negate = new Value( negateStr ).booleanValue();
      }

      // Special result if using EvaluationResult
      EvaluationResult evalResult = contextParameters.getEvaluationResult();

      // When the script sets no EvaluationResult, the boolean condition result is used, and the
      // lifetime the script chose goes to createResult.
      if ( evalResult == null ) {

        // Use a getter
        boolean result = contextParameters.getConditionResult();

        if ( negate )
          result = !result;

        return createResult( result ? ConditionResult.Type.True
            : ConditionResult.Type.False, null, fixedDescription,
            Collections.emptyMap(), showMessageIf, lifetime );
      }

      // Use EvaluationResult return
      else {
        // The script's own result object is inverted in place rather than copied.
        if ( negate )
          evalResult.setResult( ConditionResult.negate( evalResult.getResult() ) );

        // When no message will be shown for this result, the description and involved fields are
        // dropped.
        if ( !willShowMessage( evalResult.getResult(), showMessageIf ) ) {
          evalResult.setDescription( null );
          evalResult.setFieldsInvolved( null );
        }

        return evalResult;
      }
    } catch ( Exception ex ) {
      // Failures from the script or from reading its outputs end here. If control returns,
      // execution falls through to the Undecided result.
      BSM.fatal( ex, "Error evaluating dynamic condition script: " + file );
    }

    return createResult( ConditionResult.Type.Undecided, null, fixedDescription,
        Collections.emptyMap(), showMessageIf );
  }

}
