/*
 * Checks a document's fields against its template and against stored data, and gathers every
 * problem into one DocumentValidity that is created on the first problem; it returns null when
 * nothing is found. The two-argument validate makes one pass over the fields. That pass runs the
 * mandatory, limit, length, size, date, back-link and wrong-type checks and collects the fields
 * flagged "Unique" or "FieldUnique". After the pass it queries the document's datastore for
 * documents holding the same unique values, then evaluates the document's ValidCondition and
 * WarnCondition. getValidity, compare and checkCondition are the shared helpers behind these
 * steps.
 */
package com.cyteto.v20.document;

import com.cyteto.bsm.api.document.ValueType;
import com.cyteto.v20.BSM;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.condition.Condition;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.properties.FieldProperties;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.document.util.CollectionReturnCode;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.autonumber.AutoNumbers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds no fields, so one instance can validate any number of documents; the unqualified INVALID
 * and WARNINGS severity constants come from the implemented interface.
 */
public class DocumentValidator implements DocumentValidityTypes {

	/**
	 * Validate a document.
	 * 
	 * @param document
	 *            Document
	 * @return A DocumentValidity or null, if the document is valid.
	 */
	public DocumentValidity validate( Document document ) {
		// With no template attached, one is built from the document itself and named after its
		// datastore, or "Default" when there is none.
		if( document.getTemplate() == null ) {
			return validate( document, new DocumentBasedTemplate( document,
					document.getDatastore() == null ? "Default" : document.getDatastore().getName(),
					false ) );
		} else {
			return validate( document, document.getTemplate() );
		}
	}

	/**
	 * Validate a document.
	 * 
	 * @param document
	 *            Document
	 * @param template
	 *            Template describing the fields of the document
	 * @return A DocumentValidity or null, if the document is valid.
	 */
	public DocumentValidity validate( Document document, DocumentTemplate template ) {
		// Stays null until the first problem; every check passes it through getValidity so all
		// messages end up on one object.
		DocumentValidity validity = null;
		
		// "Unique" fields are grouped by the property's string value so that each group is checked
		// as one combined key after the loop; "FieldUnique" fields go to the set below and are
		// checked one by one.
		Map<String, Set<DocumentField>> uniqueFields = new HashMap<>();
		Set<DocumentField> uniqueSingleFields = new HashSet<>();

		Application application = document.getApplication();
		ValidationContext context = null;
		// Only a web application supplies a validation context, which can make a field mandatory
		// even when the template allows null.
		if( application instanceof WebBasedApplication ) {
			context = ( ( WebBasedApplication )application ).findValidationContext( document );
		}

		// Year bounds are read from system properties on each call, with defaults of 80 and 20 for
		// warnings and 150 and 50 for errors.
		int warningYearPast = Value.toInt( System.getProperty( "WarningYearPast", "80" ) );
		int warningYearFuture = Value.toInt( System.getProperty( "WarningYearFuture", "20" ) );
		int errorYearPast = Value.toInt( System.getProperty( "ErrorYearPast", "150" ) );
		int errorYearFuture = Value.toInt( System.getProperty( "ErrorYearFuture", "50" ) );

		for( int i = 0; i < document.size(); i++ ) {

			String fieldName = document.getName( i );
			// Fields missing from the template skip all template checks but still reach the
			// wrong-type check at the end of the loop body.
			if( !template.hasValue( fieldName ) ) {
				// check type below
			} else {

				Value value = document.getValue( i );
				// The field is fetched by position, so the template's field order must match the
				// document's.
				DocumentField field = template.getField( i );
				byte type = field.getType();

				// A collection field counts as empty when null or of size zero, so an empty list
				// fails the mandatory check just like an empty string.
				boolean invalidCollection = type == Value.COLLECTION
						&& ( value.isNull() || value.collectionValue() == null || value.collectionValue().size() == 0 );

				// empty field which is a key, not nullable or required by the validation context
				if( ( invalidCollection || value == null || value.isNull() || value.stringValue() == null
						|| value.stringValue().length() == 0 )
						&& ( field.isKey() || !field.getNullAllowed()
								|| context != null && !context.getNullAllowed( field.getName() ) ) ) {
					// With a mandatory condition, an empty value is an error only when that
					// condition evaluates True, and the condition's description is appended after
					// the "Reason" caption. Without a condition, the empty field is invalid
					// outright.
					String mandatoryCondition = field.getMandatoryCondition();
					if( mandatoryCondition != null ) {
						Condition condition = application.getConditionManager().get( document
								.getApplication().getClientId(), mandatoryCondition );
						if( condition != null ) {
							EvaluationResult result = condition.evaluate( document, ShowMessage.If.True );
							if( result.getResult() == ConditionResult.Type.True ) {
								validity = getValidity( validity, document, INVALID );
								String message = document.getApplication().getCaption( "System", "NotNull" );
								LocalizeableObject reason = result.getDescription();
								if( reason != null ) {
									message = message + " "
											+ application.getCaption( "System", "Reason" )
											+ ": " + reason.toString( application );
								}
								validity.invalidateField( document.getName( i ), INVALID, message );
							}
						}
					} else {
						validity = getValidity( validity, document, INVALID );
						validity.invalidateField( document.getName( i ), INVALID,
								document.getApplication().getCaption( "System", "NotNull" ) );
					}
				}

				// Each limit property is paired with the comparison that breaks it, e.g.
				// MinExclusive 5 uses LESS_OR_EQUAL, so 5 is rejected and 6 passes, while Min 5
				// accepts 5.
				validity = compare( document, i, template, "Min", Value.LESS, validity );
				validity = compare( document, i, template, "MinExclusive", Value.LESS_OR_EQUAL, validity );
				validity = compare( document, i, template, "Max", Value.GREATER, validity );
				validity = compare( document, i, template, "MaxExclusive", Value.GREATER_OR_EQUAL, validity );

				Value compare = field.getProperty( "MinLength" );
				if( compare != null ) {
					// A null string counts as length 0, so MinLength 1 also rejects a missing
					// value.
					int len = 0;
					if( value.stringValue() != null ) {
						len = value.stringValue().length();
					}
					if( len < compare.intValue() ) {
						validity = getValidity( validity, document, INVALID );
						validity.invalidateField( document.getName( i ), INVALID,
								document.getApplication().getCaption( "System", "MinLength" ) + " "
										+ compare.stringValue() );
					}
				}

				compare = field.getProperty( "MaxLength" );
				if( compare != null ) {
					int len = 0;
					if( value.stringValue() != null ) {
						len = value.stringValue().length();
					}
					if( len > compare.intValue() ) {
						validity = getValidity( validity, document, INVALID );
						validity.invalidateField( document.getName( i ), INVALID,
								document.getApplication().getCaption( "System", "MaxLength" ) + " "
										+ compare.stringValue() );
					}
				}

				// An overlong string only warns. For an SQL datastore the value is also cut in
				// place to the field size, e.g. size 3 turns "abcde" into "abc", so validation
				// changes the document.
				if( type == Value.STRING && field.getSize() != null && value.stringValue() != null
						&& value.stringValue().length() > field.getSize().intValue() ) {
					validity = getValidity( validity, document, WARNINGS );
					validity.invalidateField( document.getName( i ), WARNINGS,
							document.getApplication().getCaption( "System", "Size" ) + " " + field.getSize() );
					
					// truncate value, if datastore is sql datastore:
					if( document.getDatastore() != null && document.getDatastore() instanceof SQLDatastore ) {
						value.setValue( value.stringValue().substring( 0, field.getSize().intValue() ) );
					}
				}

				if( ( type == Value.DATE || type == Value.DATETIME ) && !value.isNull() ) {

					// The error range is tested first so that a date failing both ranges reports
					// one error rather than a warning as well; a date that fails only the narrower
					// warning range gets a warning.
					if( !DateUtils.isYearValid( value.dateTimeValue(), errorYearPast, errorYearFuture ) ) {
						validity = getValidity( validity, document, INVALID );
						validity.invalidateField( document.getName( i ), INVALID,
								document.getApplication().getCaption( "System",
										"Date likely to be incorrect" ) + " " + value.dateTimeValue().getDateString() );
					} else if( !DateUtils.isYearValid( value.dateTimeValue(), warningYearPast, warningYearFuture ) ) {
						validity = getValidity( validity, document, WARNINGS );
						validity.invalidateField( document.getName( i ), WARNINGS,
								document.getApplication().getCaption( "System",
										"Date likely to be incorrect" ) + " " + value.dateTimeValue().getDateString() );
					}

				}

				// Runs only for a non-null link on a persisted document, and only when the field
				// has a "BackLink" property naming the field in the linked document that should
				// hold a link back.
				if( type == Value.DOCUMENT_LINK && !value.isNull() && document.getChangeState().isPersistent() ) { 

					Value backLink =
							field.getProperty( "BackLink" );
					if( backLink != null ) {

						// A linked document that cannot be found or accessed is ignored, so the
						// back-link check is skipped instead of failing validation.
						try {

							Document parent = document.followLink( i, false );

							String backLinkFieldName = backLink.stringValue();
							int backLinkFieldIndex = parent.getIndex( backLinkFieldName );

							FieldProperties fieldProperties = parent.getFieldProperties( backLinkFieldIndex );

							if( parent.getType( backLinkFieldIndex ) == Value.COLLECTION ) {

								ValueList collection = parent.collectionValue( backLinkFieldIndex );
								Value addableValue = Value.create( document.createDocumentLink() );

								// When this document's link is already in the linked document's
								// collection nothing more is checked. Otherwise checkAdd decides
								// whether it could be added, and any code other than OK becomes an
								// error that uses that code's own message.
								if( !collection.contains( addableValue ) ) {

									CollectionReturnCode returnCode =
											DocumentUtils.checkAdd( collection, // backLinkCollection, 
													parent, // backLinkParent,
													backLinkFieldIndex, // backLinkIndex,
													addableValue, // value,
													false, 
													fieldProperties );

									if( returnCode != CollectionReturnCode.OK ) {

										validity = getValidity( validity, document, INVALID );
										validity.invalidateField( document.getName( i ), INVALID,
												returnCode.createMessage( fieldProperties ) );

									}
								}
							}

						} catch( DataNotFoundException e ) {
							// ignore
						} catch( AccessException e ) {
							// ignore
						}

					}
				}

				Value unique = field.getProperty( "Unique" );
				if( unique != null && unique.booleanValue() ) {
					// Only persistent fields are collected, because uniqueness is checked by
					// querying stored documents; other fields are just logged.
					if( field.isPersistent() ) {

						// The same property value serves both as the boolean flag and, through its
						// string form, as the group key.
						Set<DocumentField> fields = uniqueFields.get( unique.stringValue() );
						if( fields == null ) {
							fields = new HashSet<>();
							uniqueFields.put( unique.stringValue(), fields );
						}
						fields.add( field );
					} else {
						document.getApplication()
							.log( "Warning: non persistent field '" + field.getName() + "' may not be declared uniqe." +
								" Only persistent fields may be declared unique" );
					}
				}
				
				Value uniqueSingle = field.getProperty( "FieldUnique" );
				if( uniqueSingle != null && uniqueSingle.booleanValue() ) {
					if( field.isPersistent() ) {
						uniqueSingleFields.add( field );
					} else {
						document.getApplication()
							.log( "Warning: non persistent field '" + field.getName() + "' may not be declared uniqe." +
								" Only persistent fields may be declared unique" );
					}
					// Read only for FieldUnique fields. It lists comma-separated "Type.Field"
					// entries, e.g. "Order.Number, Invoice.Ref", and each entry is queried for a
					// document holding this value. The first match adds one error and stops the
					// scan. An entry that does not split into exactly two parts is logged and
					// skipped.
					Value uniqueRemote = field.getProperty( "RemoteUnique" );
					if( uniqueRemote != null && value != null && !value.isNull() ) {
						
						String[] fields = uniqueRemote.stringValue().split( "," );
						for( int j=0; j<fields.length; j++ ) {
							String[] parts = fields[ j ].trim().split( "\\." );
							if( parts.length == 2 ) {
								Query query = Query.create( false, parts[ 0 ] );
								query.add( Query.exp( parts[ 1 ], "=", value ) );
								if( document.getApplication().perform( query ).getDocumentCount() > 0 ) {
									LocalizedString message = new LocalizedString( "Error", 
										"There are already other documents with the same unique field value" );
									validity = getValidity( validity, document, INVALID );
									validity.invalidateField( field.getName(), INVALID, message );
									break;
								}
								
							} else {
								document.getApplication().log( "Warning: RemoteUnique property requires DocumentType.FieldName" );
							}
						}
					}
					
				}
				
			}
			// Runs for every field, whether or not it is in the template, and reports the expected
			// and found types by name whenever the document kept a value of the wrong type for
			// that field.
			Value wrongTypedValue = document.getWrongTypeValue( fieldName );
			if( wrongTypedValue != null ) {
				ValueType expected = ValueType.forLegacy( document.getType( fieldName ) );
				ValueType found = ValueType.forLegacy( wrongTypedValue.getType() ); 
				validity = getValidity( validity, document, INVALID );
				validity.invalidateField( document.getName( i ), INVALID,
					Phrase.wrong( Loc.name( "Type" ),
					new LocalizedString( "Value.ValueType", expected.name() ), 
					new LocalizedString( "Value.ValueType", found.name() ) ) );
			}

		}
		
		// One query is built per unique group; without a datastore the group is only logged.
		for( Set<DocumentField> fields : uniqueFields.values() ) {

			if( document.getDatastore() == null ) {
				document.getApplication().log( 
						"Warning: cannot check unique fields for documents without a datastore" );
				continue;
			}
			
			Query query = Query.create( false, document.getType() );
			
			// Equalities on the document's own key values are combined here and added to the query
			// beside the unique values.
			List<QueryExpression> expressions = new ArrayList<QueryExpression>();
			for( int i=0; i<document.size(); i++ ) {
				String fieldName = document.getName( i );
				if( !template.hasValue( fieldName ) ) {
					continue;
				}
				if( !document.isKey( fieldName ) ) {
					continue;
				}
				Value value = document.getValue( i );
				DocumentField field = template.getField( i );
				expressions.add( Query.exp( field.getName(), "=", value ) );
			}

			QueryExpression notKeyExpression = new QueryExpression( true,
				expressions.toArray( new QueryExpression[ expressions.size() ] ), true );
			
			// A null member skips the whole group unless that field's UniqueAlsoForNull is true,
			// e.g. a Name+City group with City null is not queried at all.
			boolean allUniquesNotNull = true;
			expressions = new ArrayList<QueryExpression>();
			for( DocumentField field : fields ) {
				Value fieldValue = document.getValue( field.getName() );
				boolean uniqueAlsoForNull = document.getProperty( field.getName(), 
					"UniqueAlsoForNull", new Value( false ) ).booleanValue();
				if( !uniqueAlsoForNull && fieldValue.isNull() ) {
					allUniquesNotNull = false;
					break;
				}
				expressions.add( Query.exp( field.getName(), "=", fieldValue ) );
			}
			if( allUniquesNotNull ) {
				QueryExpression uniqueExpression = new QueryExpression( true, 
					expressions.toArray( new QueryExpression[ expressions.size() ] ) );
				query.add( notKeyExpression );
				query.add( uniqueExpression );
				// A match flags every field in the group. An auto-numbered field gets a warning
				// and a fresh number generated in place; if generation throws, the field becomes
				// invalid and the exception goes to BSM.fatal. Any other field in the group is
				// invalid.
				if( document.getApplication().perform( query, document.getDatastore() ).getDocumentCount() > 0 ) {
					for( DocumentField field : fields ) {
						Value autoNumberProperty = field.getProperty( "AutoNumber" );
						LocalizedString message = new LocalizedString( "Error", 
							"There are already other documents with the same unique field value" );
						if( autoNumberProperty != null ) {
							message.append( " ", new LocalizedString( "Warning", "New auto number was generated" ) );
							validity = getValidity( validity, document, WARNINGS );
							validity.invalidateField( field.getName(), WARNINGS, message );
							AutoNumbers autoNumbers = application.getComponentOfType( AutoNumbers.class );
							try {
								autoNumbers.generateNumber( document, 
									autoNumberProperty.stringValue(), field.getName(), true, null );
							} catch( Exception ex ) {
								validity = getValidity( validity, document, INVALID );
								validity.invalidateField( field.getName(), INVALID, ex.getMessage() );
								BSM.fatal( ex, ex.getMessage() );
							}
						} else {
							validity = getValidity( validity, document, INVALID );
							validity.invalidateField( field.getName(), INVALID, message );
						}
					}
				}
			}

		}

		if( document.getDatastore() == null ) {
			document.getApplication().log( 
					"Warning: cannot check single unique fields for documents without a datastore" );
		} else {
			
			// Single unique fields share one query; the key-value expression is built the same way
			// as for the groups.
			Query query = Query.create( false, document.getType() );
			
			List<QueryExpression> expressions = new ArrayList<QueryExpression>();
			for( int i=0; i<document.size(); i++ ) {
				String fieldName = document.getName( i );
				if( !template.hasValue( fieldName ) ) {
					continue;
				}
				if( !document.isKey( fieldName ) ) {
					continue;
				}
				Value value = document.getValue( i );
				DocumentField field = template.getField( i );
				expressions.add( Query.exp( field.getName(), "=", value ) );
			}

			QueryExpression notKeyExpression = new QueryExpression( true,
				expressions.toArray( new QueryExpression[ expressions.size() ] ), true );
			
			expressions = new ArrayList<QueryExpression>();
			// Null values are left out, and if every value is null no query runs.
			for( DocumentField field : uniqueSingleFields ) {
				Value fieldValue = document.getValue( field.getName() );
				if( !fieldValue.isNull() ) {
					expressions.add( Query.exp( field.getName(), "=", fieldValue ) );
				}
			}
			if( expressions.size() > 0 ) {
				// Unlike the group expression, the first argument here is false, and the comment
				// below treats a hit as a duplicate in at least one of the fields.
				QueryExpression uniqueExpression = new QueryExpression( false, 
					expressions.toArray( new QueryExpression[ expressions.size() ] ) );
				query.add( notKeyExpression );
				query.add( uniqueExpression );
				CollectionDocument duplicates = document.getApplication().perform( query, document.getDatastore() );
				if( duplicates.getDocumentCount() > 0 ) { // at least one of the unique fields
				// has a duplicate value
					DocumentValidity docValidity = null;
					// A hit does not say which field clashed, so each returned document is
					// compared field by field. A field already marked INVALID is skipped, so its
					// message is added only once even if many documents clash.
					for( Document dupDoc : duplicates ) {
						for( DocumentField field : uniqueSingleFields ) {
							Value fieldValue = document.getValue( field.getName() );
							if( !fieldValue.isNull() 
								&& ( docValidity==null || docValidity.getValidity( field.getName() )<INVALID ) ) { 
								// avoid adding the same error multiple times
								if( fieldValue.compareTo( Value.EQUAL, dupDoc.getValue( field.getName() ), false ) ) {
									LocalizedString message = new LocalizedString( "Error", 
										"There are already other documents with the same unique field value" );
									docValidity = getValidity( validity, document, INVALID );
									docValidity.invalidateField( field.getName(), INVALID, message );
								}
							}
						}
					}
					// The single-field results are merged into the main validity, or become it if
					// no earlier check reported anything.
					if( validity==null ) {
						validity = docValidity;
					} else {
						validity.add( docValidity );
					}
				}

			}
		}
		
		// These run after all field checks, so they see truncated strings and any new auto
		// numbers. A failed ValidCondition invalidates the document, and a failed WarnCondition
		// only warns.
		Value validCondition = document.getProperty( "ValidCondition" );
		if( validCondition != null ) {
			validity = checkCondition( document, validity, validCondition, INVALID );
		}
		
		Value warnCondition = document.getProperty( "WarnCondition" );
		if( warnCondition != null ) {
			validity = checkCondition( document, validity, warnCondition, WARNINGS );
		}

		return validity;
	}

	/**
	 * Looks up the named condition and, when it exists, treats any result other than True as
	 * failure. Each involved field that the document has gets a "Condition reads" message with
	 * that field's text. If none match, the condition's description is attached at document level.
	 * An unknown condition name leaves the validity unchanged.
	 */
	private DocumentValidity checkCondition( Document document, DocumentValidity validity, Value conditionName, byte invalid ) {
		
		Application application = document.getApplication();
		
		Condition condition = application.getConditionManager().get( document.getApplication().getClientId(),
			conditionName.stringValue() );
		if( condition != null ) {

			EvaluationResult result = condition.evaluate( document, ShowMessage.If.NotTrue );
			if( result.getResult() != ConditionResult.Type.True ) {
				validity = getValidity( validity, document, invalid );

				int validitiesSent = 0;
				Map<String, LocalizeableObject> fieldsInvolved = result.getFieldsInvolved();
				LocalizeableObject description = result.getDescription();
				if( description == null ) {
					description = result.getDescription();
				}
				if( fieldsInvolved != null ) {
					for( Map.Entry<String, LocalizeableObject> entry : fieldsInvolved.entrySet() ) {
						String field = entry.getKey();
						if( document.hasValue( field ) ) {
							LocalizedString fieldMessage = new LocalizedString( "Condition", "Condition reads" );
							fieldMessage.append( ": ", entry.getValue() );
							validity.invalidateField( field, invalid, fieldMessage );
							validitiesSent++;
						}
					}
				}
				if( validitiesSent==0 ) {
					validity.add( new DocumentValidity( document, invalid, null ) );
					validity.invalidateDocument( invalid, description );
				}
			}

		}
		return validity;
	}

	/**
	 * The type argument only sets the level of a newly created object; an existing one is returned
	 * as is, so reaching INVALID after an earlier warning depends on invalidateField.
	 */
	private DocumentValidity getValidity( DocumentValidity validity, Document document,
			byte validityType ) {
		if( validity == null ) {
			validity = new DocumentValidity( document, validityType, null );
		}
		return validity;
	}

	/**
	 * Checks one limit property of the field at index against its value, and skips the check when
	 * the property is missing or the value is null. The message is the caption looked up under the
	 * property's own name followed by the limit, e.g. the "Max" caption and 10.
	 */
	private DocumentValidity compare( Document document, int index, DocumentTemplate template,
			String comparatorProperty, byte comparator, DocumentValidity validity ) {
		Value value = document.getValue( index );
		Value compare = template.getField( index ).getProperty( comparatorProperty );

		if( compare != null && !value.isNull() ) {

			// convert the limit to the field's type so dates and times can be compared too
			compare.convertTo( value.getType() );

			if( value.compareTo( comparator, compare ) ) {

				validity = getValidity( validity, document, INVALID );

				validity.invalidateField( document.getName( index ), INVALID,
						document.getApplication().getCaption( "System", comparatorProperty )
								+ " " + compare.stringValue() );
			}

		}
		return validity;
	}

}
