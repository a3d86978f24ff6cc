/*
 * Checks that a document defines every field in a given set, or, with not set, that it defines
 * none of them. Presence is judged by whether the document has the field, not by its value. Each
 * offending field makes the result False and adds a message; the messages are joined with commas
 * into one description and also stored per field.
 */
package com.cyteto.v20.condition.condition;

import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizeableChain;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.SimpleLocalizeableChain;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class HasFieldsCondition extends AbstractCondition {

    public HasFieldsCondition(
        String name,
        Set<String> mandatoryFields,
        LocalizeableObject description,
        boolean not ) {

        super( name, description, not );
        fields = mandatoryFields;

    }


    @Override
    protected EvaluationResult evaluateImpl(
        ConditionContext context, boolean not, ShowMessage.If showMessageIf ) {

        ConditionResult.Type result = ConditionResult.Type.True;
        LocalizeableChain genericDescription = SimpleLocalizeableChain.empty();
        Map<String,LocalizeableObject> fieldsInvolved = new HashMap<String,LocalizeableObject>();
        // The cast requires the context item to be a Document or null.
        Document item = (Document) context.getItem();

        // With no item or no field set, the result stays True with an empty description.
        if( item != null && fields != null ) {

            for( String field : fields ) {

                // The not flag is handled inside the loop rather than by negating the result,
                // because each field needs its own message. The result never goes through negate.
                if( not ) {
                    if( item.has( field ) ) {
                        result = ConditionResult.Type.False;
                        // Only an existing field has a document caption to look up. A missing
                        // field in the other branch falls back to its name under the Document
                        // bundle.
                        LocalizedString fieldCaption = new LocalizedString( null, item.getCaption( field ) );
                        LocalizedString fieldMessage = new LocalizedString( "Condition", "Field \"$0\" must not exist", fieldCaption );
                        genericDescription.append( ", ", fieldMessage );
                        fieldsInvolved.put( field, fieldMessage );
                    }
                } else {
                    if( !item.has( field ) ) {
                        result = ConditionResult.Type.False;
                        LocalizedString fieldCaption = new LocalizedString( "Document", field );
                        LocalizedString fieldMessage = new LocalizedString( "Condition", "Field \"$0\" must exist", fieldCaption );
                        genericDescription.append( ", ", fieldMessage );
                        fieldsInvolved.put( field, fieldMessage );
                    }
                }

            }

        }

        return createResult( result, genericDescription, fixedDescription, fieldsInvolved, showMessageIf );

    }


    public String toString() {
        return "has fields: " + fields;
    }


    @Override
    protected Set<String> getFieldsInvolved() {
        return Collections.<String> emptySet();
    }


    private Set<String> fields;

}
