/*
 * Compares the value of one field of the context item with an operand. The operand is either a
 * fixed value or, when the flag is set, the name of another field whose value is read from the
 * item. The outcome is True or False, or Undecided when there is no item or the field cannot be
 * found, and it is negated when not is set. It also builds a readable message, using the field
 * caption and the operand's localized value for documents. That message, or the fixed description,
 * is stored under the field name so it can be shown next to that field.
 */
package com.cyteto.v20.condition.condition;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.TemplateFactory;
import com.cyteto.v20.document.util.ValueUtils;
import com.cyteto.v20.locale.DocumentCaptionPathProcessor;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizationException;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.SimpleLocalizeableChain;
import com.cyteto.v20.locale.SimpleTranslator;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class FieldValueCondition extends AbstractCondition {

    public FieldValueCondition(
        String name,
        String fieldName,
        Comparator.Type operator,
        Value operand,
        boolean caseSensitive,
        LocalizeableObject description,
        boolean not ) {
    	// Delegates with isOperandFieldName false, so this form treats the operand as a literal
    	// value.
    	this(name, fieldName, operator, operand, caseSensitive, false, description, not);
    }

	// this constructor is more general: it can be used if the operand is also a field name (if isOperandFieldName is true)
	public FieldValueCondition(
        String name,
        String fieldName,
        Comparator.Type operator,
        Value operand,
        boolean caseSensitive,
        boolean isOperandFieldName,
        LocalizeableObject description,
        boolean not ) {

        super( name, description, not );
        this.fieldName = fieldName;
        this.comparator = operator;
        this.operand = operand;
        this.caseSensitive = caseSensitive;
        this.valueIsFieldName = isOperandFieldName;

    }


    @Override
    protected EvaluationResult evaluateImpl(
        ConditionContext context, boolean not, ShowMessage.If showMessageIf ) {

        // Stays Undecided, with an empty description, when the item is missing or the field is
        // found neither directly nor through a link.
        ConditionResult.Type result = ConditionResult.Type.Undecided;
        LocalizeableObject description = SimpleLocalizeableChain.empty();
        DataItem item = context.getItem();

        if( item != null ) {

            Value value = null;

            // A direct field of that name takes precedence over a linked one.
            if( item.has( fieldName ) ) {
                value = item.get( fieldName );
            } else if( item.hasLinked( fieldName ) ) {
                value = item.getLinked( fieldName );
            }

			// if valueIsFieldName is true, get field content and compare with field
			
			Value operandValue = new Value( operand );
			// Only when the operand names a field is the literal replaced by that field's value;
			// if no such field exists, the operand's own value is compared. For example, operand
			// "endDate" with the flag set compares against item.get("endDate").
			if(valueIsFieldName && operand != null) {
				if(item.has(operand.stringValue())) {
					operandValue = item.get( operand.stringValue() );
				} else if(item.hasLinked(operand.stringValue())) {
					operandValue = item.getLinked( operand.stringValue() );
				}
			}
			
            if( value != null ) {

                // ValueUtils.matchCondition applies the configured comparator and case sensitivity
                // to the field value and the resolved operand.
                if( ValueUtils.matchCondition( value, comparator, operandValue, caseSensitive ) ) {
                    result = ConditionResult.Type.True;
                } else {
                    result = ConditionResult.Type.False;
                }

                // by default the caption is simply the name of the field

                LocalizedString fieldCaption = new LocalizedString( "Document", fieldName );
				// The operand's string form is the fallback caption, used when the item is not a
				// document or the plain field is not in it.
				String operandCaption = "" + operandValue;

                // for documents, translate fieldName to caption:

                if( context != null && context.getItem() != null ) {

                    if( context.getItem() instanceof Document ) {

                        Document document = (Document) context.getItem();

                        Application application = document.getApplication();
						// A name without a dot is a plain field of the document. A dotted name is
						// a path through linked documents, and its captions need the path
						// processor and the linked document.
						if(fieldName.indexOf(".") == -1) {
							if(document.has(fieldName)) {
								fieldCaption = new LocalizedString( null, document.getCaption( fieldName ) );
								operandCaption = document.getLocalizedValue( fieldName, operandValue );
							}
						} else {
							// A document without a datastore passes a null template container to
							// the path processor.
							Datastore datastore = document.getDatastore();
							TemplateFactory templateContainer = datastore != null ? datastore.getTemplateContainer() : null;
							DocumentCaptionPathProcessor pathProcessor = new DocumentCaptionPathProcessor(
								document.getType(),
								new SimpleTranslator(application),
								templateContainer );
							// If translating the path fails, the failure is logged and the field
							// name under the Document bundle stays as the caption.
							try{
								String pathCaption = pathProcessor.translate(application, fieldName);
								fieldCaption = Loc.untranslated( pathCaption );
							} catch (LocalizationException e){
								application.log(e);
							}
							try{
								// Any failure while following links or reading the linked value is
								// logged, and the plain operand text is kept as its caption.
								Document linkedDocument = document.followLinks( fieldName, false, false, false, false );
								int linkedIndex = document.getLinkedIndex(linkedDocument, fieldName, false, false);
								operandCaption = linkedDocument.getLocalizedValue( linkedIndex, operandValue );
							}catch (Exception e){
								application.log(e);
							}
						}
                        
                    }
                }

                // An Equal comparison with an empty operand is worded as an emptiness check ("is
                // empty", or "is not empty" when negated). The NotEqual branch below mirrors this
                // with the wording swapped.
                if( (operandValue == null || operandValue.isNull() ) && comparator == Comparator.Type.Equal ) {
                    if( not ) {
                        description = new LocalizedString(
                            "Condition",
                            "Field \"$0\" is not empty",
                            fieldCaption );
                    } else {
                        description = new LocalizedString(
                            "Condition",
                            "Field \"$0\" is empty",
                            fieldCaption );
                    }
                } else if( (operandValue == null || operandValue.isNull() ) && comparator == Comparator.Type.NotEqual ) {
                    if( not ) {
                        description = new LocalizedString(
                            "Condition",
                            "Field \"$0\" is empty",
                            fieldCaption );
                    } else {
                        description = new LocalizedString(
                            "Condition",
                            "Field \"$0\" is not empty",
                            fieldCaption );
                    }
                } else {

                    // Other comparisons name the field caption, the localized comparator name and
                    // the operand caption.
                    if( not ) {
                        description = new LocalizedString(
                            "Condition",
                            "Value of field \"$0\" is not $1 '$2'",
                            fieldCaption,
                            new LocalizedString( "Value.FieldComparator", comparator.name() ),
                            operandCaption );
                    } else {
                        description = new LocalizedString(
                            "Condition",
                            "Value of field \"$0\" $1 '$2'",
                            fieldCaption,
                            new LocalizedString( "Value.FieldComparator", comparator.name() ),
                            operandCaption );
                    }
                }


            }

        }

        // The per-field message prefers the fixed description, so a configured text replaces the
        // generated one next to the field. The map is filled even when the result is Undecided,
        // with the empty description.
        Map<String,LocalizeableObject> fieldMessages = new HashMap<String,LocalizeableObject>();
        fieldMessages.put( fieldName, fixedDescription != null ? fixedDescription : description );

        // Negation is applied once here, after the wording choices, which have already taken not
        // into account.
        if( not ) {
            result = ConditionResult.negate( result );
        }

        return createResult( result, description, fixedDescription, fieldMessages, showMessageIf );

    }


    public String getFieldName() {
        return fieldName;
    }


    public String toString() {
        return fieldName + " " + comparator + " " + operand;
    }


    @Override
    protected Set<String> getFieldsInvolved() {
        return Collections.singleton( fieldName );
    }


    private String fieldName;
    private Comparator.Type comparator;
    private Value operand;
    private boolean caseSensitive;
	/**
	 * When true, operand holds the name of a field whose value is compared, not the value itself.
	 */
	private boolean valueIsFieldName;

}
