/*
 * True when HypergridUtils reports that the given document type can be created in the context's
 * application. The condition is named "creatable:" followed by the type. It has no fixed
 * description and is never negated, because the constructor passes false. It supplies no generic
 * message, so any text comes only from a description set later through setDescription.
 */
package com.cyteto.v20.condition.condition;

import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.gui.cgi.hypergrid.impl.HypergridUtils;

import edu.emory.mathcs.backport.java.util.Collections;

public class CreatableDocumentTypeCondition extends AbstractCondition {

    private String documentType;

   public CreatableDocumentTypeCondition( String documentType ) {
        // For example, the type "invoice" gives the name "creatable:invoice", which also serves as
        // its cache key.
        super( "creatable:" + documentType, null, false );
        this.documentType = documentType;
    }

    @Override
    protected EvaluationResult evaluateImpl( ConditionContext context, boolean negate,
                                             ShowMessage.If showMessageIf ) {

        boolean creatable = HypergridUtils.creatable( context.getApplication(), documentType );

        // negate is always false for this class, because the constructor fixes it.
        if ( negate ) {
            creatable = !creatable;
        }

        // An empty field map from the backport Collections is passed instead of null, and no
        // lifetime is given, so this result is never cached.
        return createResult( creatable ? ConditionResult.Type.True : ConditionResult.Type.False, null,
                fixedDescription, Collections.emptyMap(), showMessageIf );
    }
}
