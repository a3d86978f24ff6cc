/*
 * Checks that each listed field of the context item holds a value, or, with not set, that each is
 * empty, and collects a message for every field that breaks the rule. A dotted name may point into
 * a linked document; an inner helper follows the link once per field to learn whether it resolves
 * and which captions to use. With uncheckedIsEmpty, a false boolean counts as empty. Failures set
 * the result to False, are joined with commas into one description, and are stored per field under
 * the first path segment.
 */
package com.cyteto.v20.condition.condition;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizeableChain;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.SimpleLocalizeableChain;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MandatoryFieldsCondition extends AbstractCondition {

    public MandatoryFieldsCondition(
        String name,
        Set<String> mandatoryFields,
        boolean uncheckedIsEmpty,
        LocalizeableObject description,
        boolean not ) {

        super( name, description, not );
        this.mandatoryFields = mandatoryFields;
        this.uncheckedIsEmpty = uncheckedIsEmpty;

    }


    @Override
    protected EvaluationResult evaluateImpl(
        ConditionContext context, boolean not, ShowMessage.If showMessageIf ) {

        // Starts True. A field that is absent, or whose value cannot be read, is skipped and never
        // makes the result False.
        ConditionResult.Type result = ConditionResult.Type.True;
        LocalizeableChain genericDescription = SimpleLocalizeableChain.empty();
        Map<String,LocalizeableObject> fieldsInvolved = new HashMap<String,LocalizeableObject>();
        DataItem item = context.getItem();

        // With no item or no field set, the result stays True with an empty description.
        if( item != null && mandatoryFields != null ) {

            for( String field : mandatoryFields ) {

                // Resolving the link information first decides whether a dotted name is read
                // through the link or as a plain field.
                ConditionInformation info = new ConditionInformation( item, field );

                if( item.has( field ) || info.isLinkedField ) {

                    Value value = null;
                    // A null value is skipped rather than counted as empty.
                    if( (value = getValue( item, field, info.isLinkedField ) ) == null ) {
                    	continue;
                    }

                    boolean isNull = value.isNull();
                    // type 3: boolean value
                    if( value.getType() == Value.BOOLEAN && uncheckedIsEmpty ) {
                        // With uncheckedIsEmpty, a boolean false counts as empty and true as
                        // filled; for example, an unchecked box fails a mandatory check.
                        isNull = !value.booleanValue();
                    }

                    // not is applied per field instead of by negating the overall result, so each
                    // message names the rule that was broken.
                    if( not ) {
                        if( !isNull ) {
                            result = ConditionResult.Type.False;
                            LocalizedString fieldCaption = getCaption( item, field, info );
                            LocalizedString fieldMessage = new LocalizedString( "Condition", "Field \"$0\" must be empty", fieldCaption );
                            if( info.isLinkedField ) {
                                fieldMessage = new LocalizedString( "Condition", "Field \"$0\" in \"$1\" must be empty", fieldCaption, info.documentCaption );
                                // Linked messages are keyed by the first path segment; for
                                // example, "customer.name" is stored under "customer". Several
                                // linked fields reached through the same segment share one key, so
                                // a later message replaces an earlier one in the map, though both
                                // stay in the joined description.
                                field = field.substring( 0, field.indexOf( "." ) );
                            }
                            genericDescription.append( ", ", fieldMessage );
                            fieldsInvolved.put( field, fieldMessage );
                        }
                    } else {
                        if( isNull ) {
                            result = ConditionResult.Type.False;
                            LocalizedString fieldCaption = getCaption( item, field, info );
                            LocalizedString fieldMessage = new LocalizedString( "Condition", "$0 is a mandatory field", fieldCaption );
                            if( info.isLinkedField ) {
                                fieldMessage = new LocalizedString( "Condition", "$0 in $1 is a mandatory field", fieldCaption, info.documentCaption );
                                field = field.substring( 0, field.indexOf( "." ) );
                            }
                            genericDescription.append( ", ", fieldMessage );
                            fieldsInvolved.put( field, fieldMessage );
                        }
                    }

                }

            }

        }

        return createResult( result, genericDescription, fixedDescription, fieldsInvolved, showMessageIf );

    }


    /**
     * Linked fields are read through getLinked. A plain field is read only if present; otherwise
     * null is returned and the caller skips the field.
     */
    private Value getValue( DataItem item, String field, boolean isLinkedField ) {
    	Value value = null;
        if( isLinkedField ) {
            value = item.getLinked( field );
        } else if( item.has( field ) ) {
            value = item.get( field );
        }
    	return value;
    }


    /**
     * Plain fields take their caption from the document, linked ones from the linked field. A
     * non-document item falls back to the raw field name under the Document bundle.
     */
    private LocalizedString getCaption( DataItem item, String field, MandatoryFieldsCondition.ConditionInformation info ) {
        if( item instanceof Document ) {
            if( info.isLinkedField ) {
                return info.fieldCaption;
            } else {
                return new LocalizedString( null, ( (Document) item ).getCaption( field ) );
            }
        } else {
            return new LocalizedString( "Document", field );
        }
    }

    public String toString() {
        return "mandatory: " + mandatoryFields;
    }


    @Override
    protected Set<String> getFieldsInvolved() {
        return mandatoryFields;
    }


    /**
     * Records what following a dotted name found: whether it resolved to a field in a linked
     * document, plus that document's caption and the field's caption.
     */
    private class ConditionInformation {

        public ConditionInformation( DataItem item, String fieldName ) {
            // a field name containing a dot refers to a field in a linked document
            if( fieldName.indexOf( "." ) != -1 && item instanceof Document ) {
                // A linked document and a valid field index are both needed. If either lookup
                // fails or finds nothing, the name is treated as a plain field and both captions
                // stay null.
                try {
                    Document document = ( (Document) item ).followLinks( fieldName, false, false, false, false );
                    int index = ( (Document) item ).getLinkedIndex( null, fieldName, false, false );
                    if( document != null && index != -1 ) {
                        isLinkedField = true;
                        documentCaption = document.getCaption();
                        fieldCaption = document.getField( index ).getCaption();
                    }
                } catch( DataNotFoundException | AccessException e ) {
                    // not a linked field
                }
            }
        }


        /**
         * False by default, so a name without a dot, or any name on a non-document item, is read
         * as a plain field.
         */
        boolean isLinkedField = false;
        String documentCaption;
        LocalizedString fieldCaption;

    }


    private Set<String> mandatoryFields;
    private boolean uncheckedIsEmpty;

}
