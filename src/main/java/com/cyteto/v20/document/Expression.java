package com.cyteto.v20.document;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.base.SimpleDatedValue;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureParam;
import com.cyteto.v20.figures.constants.FigureAgeMode;
import com.cyteto.v20.locale.DocumentCaptionPathProcessor;
import com.cyteto.v20.locale.LocalizationException;
import com.cyteto.v20.parser.report.ExpressionParser;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.NumberUtils;

import java.io.Serializable;
import java.io.StringReader;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A node in an expression tree; type selects which fields are used: constant for CONSTANT,
 * fieldNamePath for FIELD and VARIABLE, operator with sub1 for UNARY, operator with sub1 and sub2
 * for BINARY.
 */
public class Expression implements Serializable {


	private static final long serialVersionUID = 1L;


	public final static byte LOCALIZATION_ACTION_NOTHING = 0;
	public final static byte LOCALIZATION_ACTION_TO_SYSTEM = 1;
	public final static byte LOCALIZATION_ACTION_TO_LOCAL = 2;

	/**
	 * These type codes are mutable statics although they are compared like constants; reassigning
	 * one changes the meaning of every stored type byte.
	 */
	public static byte CONSTANT = 0;
	public static byte FIELD = 1;
	public static byte UNARY = 2;
	public static byte BINARY = 3;
	public static byte VARIABLE = 4;


	private Value constant;
	private String fieldNamePath;
	
	private ExpressionOperator operator;

	// sub1 is the left value
	private Expression sub1;

	// sub2 is the right value
	private Expression sub2;

	private byte type;


	public Expression( Value constant ) {
		this.constant = constant;
		this.type = CONSTANT;
	}


	public Expression( String fieldNamePath ) {
		this.fieldNamePath = fieldNamePath;
		// A leading "$" marks a variable; the stored path drops it, so "$rate" looks up the key
		// "rate" in the variables map.
		if( fieldNamePath.startsWith( "$" )) {
			this.type = VARIABLE;
			this.fieldNamePath = fieldNamePath.substring( 1 );
		} else {
			this.type = FIELD;
		}
	}


	public Expression( String operatorName, Expression sub1 ) {
		this( operator( operatorName ), sub1 );
	}

	public Expression( byte operator, Expression sub1 ) {

		// isUnary also accepts SUB, so "-" can be a negation as well as a subtraction.
		if( !isUnary( operator )) {
			throw new NullPointerException( "Assertion failed: operator " 
					+ Expression.operatorName( operator )
					+ " is not unary" );
		}

		// The enum is stored rather than the byte; forLegacy throws IllegalArgumentException for
		// an unknown code, and that happens before the unary check can report it.
		this.operator = ExpressionOperator.forLegacy( operator );
		this.sub1 = sub1;
		this.type = UNARY;
	}
	
	
	public Expression( Expression sub1, 
			String operatorName, 
			Expression sub2 ) {
		this( sub1, operator( operatorName ), sub2);
	}
	

	public Expression( Expression sub1, 
			byte operator, 
			Expression sub2 ) {

		if( !isBinary( operator )) {
			throw new NullPointerException( "Assertion failed: operator " 
					+ Expression.operatorName( operator )
					+ " is not binary" );
		}

		this.sub1 = sub1;
		this.operator = ExpressionOperator.forLegacy( operator );
		this.sub2 = sub2;

		this.type = BINARY;
	}


	/**
	 * Parses a string and returns a tree of expressions.
	 */
	public static Expression parse( String source ) 
			throws ParseException  {

		// Null or blank source yields a constant node instead of a parser error, so callers always
		// get a tree back.
		if( source == null || source.trim().length() == 0 ) {
			return new Expression( new Value( Value.STRING ));
		}
		return new ExpressionParser( new StringReader( source )).parseLine();
	}


	public DatedValue eval( EvaluationContext ctx, 
			FigureParam figureParam, 
			boolean useAccessControls, 
			FigureAgeDefinition maxAge,
			Map<String, Value> variables )
			throws AccessException {

		return eval( ctx, figureParam, useAccessControls, maxAge, variables, false );
	}
	
	
	/**
	 * Evaluates the expression for a given document. The value is 
	 * calculated recursively from the outmost sub expressions to 
	 * the constants in the leafs. The timestamp will be the smallest
	 * (oldest) timestamp.
	 */
	public DatedValue eval( EvaluationContext ctx, 
			FigureParam figureParam, 
			boolean useAccessControls, 
			FigureAgeDefinition maxAge,
			Map<String, Value> variables,
			boolean localize )
			throws AccessException {

		if( type == CONSTANT ) {
			// The constant is wrapped in a new Value, so operators applied to the result further
			// up the tree leave the stored constant unchanged.
			return new SimpleDatedValue( new Value( constant ), null );
		}

		if( type == VARIABLE ) {
			Value v = null;
			if( variables != null ) {
				v = variables.get( fieldNamePath );
				if( v != null ) {
					// The value is wrapped in a new Value so that operators applied later do not
					// change the caller's map entry. A missing map or key gives a dated value
					// holding null.
					v = new Value( v );
				}
			}
			return new SimpleDatedValue( v, null );
		}

		if( type == FIELD ) {

			if( figureParam == null ) {
				throw new NullPointerException( "Cannot evaluate expression " + // NOI18N
						"for 'null' document." ); // NOI18N
			}

			// Handle links - EvaluationContext may contain a document
			try {
				Document d = figureParam.getDocument();
				DatedValue returnValue = null;
				// Scan for links in the fieldNamePath. 
				// Try to resolve the links using the context. In the end there will 
				// be a document and a remaining path
				Document resolvedDocument = null;
				String remainingFieldNamePath = fieldNamePath;
				if( ctx != null ) {
					// Link resolution is tried only with a context and a dotted path. The path is
					// shortened to the part after the last dot only when the context already holds
					// the linked document; otherwise the full path goes to getLinkedValue.
					int linkIndex = remainingFieldNamePath.lastIndexOf( "." );
					if( linkIndex != -1 ) {
						resolvedDocument = d.followLinks( remainingFieldNamePath, false, 
								localize, false, useAccessControls );
						if( resolvedDocument != null ) {
							DocumentLink newDoclink = resolvedDocument.createDocumentLink();
							if( ctx.hasDocument( newDoclink )) {
								resolvedDocument = ctx.getDocument( newDoclink );
								remainingFieldNamePath = remainingFieldNamePath.substring( linkIndex+1 );
							}
						}
					}
				}
				returnValue = d.getLinkedValue( resolvedDocument, remainingFieldNamePath,
						false, localize, figureParam, maxAge, useAccessControls );
				if( returnValue != null ) {
					return new SimpleDatedValue( returnValue );
				}
				// A field with no value gives a dated value around a null Value, not a Java null.
				// Only DataNotFoundException gives a Java null.
				return new SimpleDatedValue( new Value( (Value)null ), null );
			} catch( DataNotFoundException e ) {
				return null;
			}
		}

		if( type == UNARY ) {

			DatedValue dv = sub1 == null ? null : sub1.eval( ctx, figureParam, useAccessControls, maxAge, variables, localize );
			if( dv != null && dv.getValue() != null ) {
				Value v = dv.getValue();
				// apply changes the child's Value in place; that is safe only because every leaf
				// returns a fresh Value.
				v.apply( operator );
				return new SimpleDatedValue( v, dv.getTimestamp() );
			}
			return null;
		}

		if( type == BINARY ) {

			DatedValue dv1 = sub1 == null ? null : sub1.eval( ctx, figureParam, useAccessControls, maxAge, variables, localize );
			DatedValue dv2 = sub2 == null ? null : sub2.eval( ctx, figureParam, useAccessControls, maxAge, variables, localize );

			// One null side is enough to evaluate; with both sides null the result is null.
			if( dv1 != null && dv1.getValue() != null 
					||
					dv2 != null && dv2.getValue() != null ) {

				Value v1 = null;
				if( dv1 != null ) v1 = dv1.getValue();
				Value v2 = null;
				if( dv2 != null ) v2 = dv2.getValue();

				// In case dv1 and dv2 are dates, subtracting them leads to
				// the number of hours between thoses dates.
				if( operator == ExpressionOperator.SUB && v1 != null && v2 != null 
						&& Value.isDate( v1 ) && Value.isDate( v2 )) {

					if( J.isNull( v1 ) || J.isNull( v2 )) {
						// If either date is null, the result is a new Value of type 2 rather than
						// a number of hours.
						v1 = new Value( Value.FLOAT );
					}
					else  {
						long l1 = v1.dateTimeValue().getTime().getTime();
						long l2 = v2.dateTimeValue().getTime().getTime();
						long l3 = (l1 - l2);
						// Integer division truncates toward zero, so 90 minutes gives 1 and -90
						// minutes gives -1.
						long hours = l3 / (1000*60*60);
						v1 = new Value( hours );
					}
				} else {
					// When one side is missing, the other side's dated value is returned unchanged
					// and the operator is skipped.
					if( v1 == null ) return dv2;
					if( v2 == null ) return dv1;
					// Type 1 is widened to type 2 when the right side is type 2. This lines up
					// with toString, which formats 1 as an int and 2 as a number.
					if( v1.getType() == Value.INTEGER 
							&& v2.getType() == Value.FLOAT ) {
						v1.convertTo( Value.FLOAT );
					}
					v1.apply( operator, v2 );
				}

				// Both dated values must be non-null to reach this line. The older of the two
				// timestamps is kept, matching the method comment.
				Date timestamp = DateUtils.getMin( dv1.getTimestamp(), dv2.getTimestamp() );
				return new SimpleDatedValue( v1, timestamp );
			}
			return null;
		}

		return null;
	}


	/**
	 * This is an instance method, unlike isBinary, because the constructor calls it before the
	 * object is set up.
	 */
	public boolean isUnary( byte operator ) {
		ExpressionOperator o = ExpressionOperator.forLegacy( operator );
		return o.isUnary();
	}


	public static boolean isBinary( byte operator ) {
		ExpressionOperator o = ExpressionOperator.forLegacy( operator );
		return o.isBinary();
	}
	
	
	public static byte operator( String name ) {
		ExpressionOperator o = ExpressionOperator.forText( name );
		return o.getLegacy();
	}

	
	public static String operatorName( byte operator ) {
		ExpressionOperator o = ExpressionOperator.forLegacy( operator );
		return o.getText();
	}
	

	/**
	 * Returns a String with a human readable representation of the expression.
	 * Field names are replaced with the labels in the system's language.
	 */
	public String toSystemString( Application application, DocumentCaptionPathProcessor resolver ) 
			throws LocalizationException {
		return toString( application, LOCALIZATION_ACTION_TO_SYSTEM, resolver, true, false );
	}


	public String toLocalizedString( Application application, DocumentCaptionPathProcessor resolver ) 
			throws LocalizationException {
		return toString( application, LOCALIZATION_ACTION_TO_LOCAL, resolver, true, false );
	}


	private String toString( 
			Application application, 
			byte replaceFieldNames, 
			DocumentCaptionPathProcessor resolver, 
			boolean mayReset,
			boolean showPresedenceAdjustBrackets ) 
					throws LocalizationException {

		String result = ""; // NOI18N

		if( type == CONSTANT ) {


			if( constant != null && !constant.isNull() ) {
				byte t = constant.getType();

				if( t == Value.STRING ) {
					result += "\""; // NOI18N
				}

				if( t == Value.INTEGER ) {
					result += NumberUtils.formatInt( constant.intValue() );
				} else if( t == Value.FLOAT ) {
					result += NumberUtils.formatNumber( constant.doubleValue() );
				} else {
					result += constant.toString();
				}

				if( t == Value.STRING ) {
					result += "\""; // NOI18N
				}
			}
			else  result += "null";
		}


		else if( type == FIELD ) {

			//	do replace field names in the result string by names in the user selected language
			//	or: in the system default language
			String replacedFieldName = "";
			switch( replaceFieldNames ) {
			case LOCALIZATION_ACTION_NOTHING:
				replacedFieldName = fieldNamePath;
				break;
			case LOCALIZATION_ACTION_TO_SYSTEM:
				replacedFieldName = resolver.retranslate( application, fieldNamePath );
				break;
			case LOCALIZATION_ACTION_TO_LOCAL:
				replacedFieldName = resolver.translate( application, fieldNamePath );
				break;
			}
			result += replacedFieldName;

			// Collecting labels through the resolver is what makes getFieldNamePaths work. The
			// added name is the translated one unless the action is NOTHING.
			if( resolver != null ) {
				resolver.getFieldNamePaths().add( replacedFieldName );
			}
		}


		else if( type == UNARY ) {

			if( showPresedenceAdjustBrackets  || manualBrackets ) {
				result += "(";
			}

			if( sub1 == null ) {
				result += " ";
			}
			else {
				String leftStr = sub1.toString( application, replaceFieldNames, resolver, 
						false, showPresedenceAdjustBrackets );

				// operator is printed through ExpressionOperator.toString, so for example NEG
				// prints as "!".
				result += " " + operator + " " + leftStr;
			}

			if( showPresedenceAdjustBrackets || manualBrackets ) {
				result += " )"; // NOI18N
			}
		}


		else if( type == BINARY ) {


			// Brackets are added for + and - only when nested (mayReset false). For example,
			// a*(b+c) prints with its brackets, while a top-level b+c prints without them.
			boolean onlyAddOrSubSign = operator == ExpressionOperator.ADD || operator == ExpressionOperator.SUB; 
			// Brackets are good for explicity and for not showing other persons what presidence rules
			// apply. Nevertheless they are ugly. So in order to make the brackets just good enough, 
			// they are only shown in case the operators...
			// ... are operators of kind '+' or '-', AND
			// ... that time's expression not complete, but instead an intermediate result as from expression al-gebra.
			// The latter is the case when mayReset is false, i.e. for nested expressions.
			
			if( showPresedenceAdjustBrackets  || ( onlyAddOrSubSign && !mayReset ) 
					|| manualBrackets ) {
				result += "(";
			}

			if( sub1 == null && sub2 == null ) {
				result += " ";
			}
			else if( sub1 == null ) {
				String rightStr = sub2.toString( application, replaceFieldNames, resolver, 
						false, showPresedenceAdjustBrackets );
				result += " " + rightStr;
			}
			else if( sub2 == null ) {
				String leftStr = sub1.toString( application, replaceFieldNames, resolver, 
						false, showPresedenceAdjustBrackets );
				result += " " + leftStr;
			}
			else  {
				String leftStr = sub1.toString( application, replaceFieldNames, resolver, 
						false, showPresedenceAdjustBrackets );
				String rightStr = sub2.toString( application, replaceFieldNames, resolver, 
						false, showPresedenceAdjustBrackets );

				result += " " + leftStr + " " + operator + " " + rightStr;
			}

			if( showPresedenceAdjustBrackets || ( onlyAddOrSubSign && !mayReset ) 
					|| manualBrackets ) {
				result += " )"; // NOI18N
			}
		}

		else if( type == VARIABLE ) {
			result += "$" + fieldNamePath;
		}

		// Only the outermost call trims, so inner results keep the spaces that separate the
		// tokens.
		return mayReset ? result.trim() : result;
	}

	/**
	 * Returns a list of all FieldNamePaths which are part of this expression.
	 * The fieldNamePaths are not translated.
	 * This list is NOT unique, it may contain strings more than once. 
	 */
	public List<String> getFieldNamePaths( Application application, DocumentCaptionPathProcessor resolver ) 
		throws LocalizationException {
		// The resolver's list is shared, so it is cleared first; a later call on the same resolver
		// replaces the earlier result.
		resolver.getFieldNamePaths().clear();
		toString( application, LOCALIZATION_ACTION_NOTHING, resolver, true, false );
		return resolver.getFieldNamePaths();
	}
	
	
	public String getFirstField() {

		if( type == CONSTANT ) return null;
		
		else if( type == FIELD ) return fieldNamePath;
		
		else if( type == UNARY ) {
			if( sub1 == null ) return null;
			return sub1.getFirstField();
		}
		
		else if( type == BINARY ) {
			if( sub1 == null && sub2 == null ) return null;
			String s1 = null;
			if( sub1 != null ) {
				s1 = sub1.getFirstField();
			}
			// The left side wins; the right side is searched only when the left has no field.
			if( s1 != null ) {
				return s1;
			}
			if( sub2 != null ) {
				return sub2.getFirstField();
			}
		}
		
		else if( type == VARIABLE ) return null;
		
		// Reached for unknown types, and also for a BINARY whose two children have no fields,
		// since that branch falls through.
		throw new NullPointerException( "Assertion failed: " + // NOI18N
				"Expression is inconsistent. Type " + type + // NOI18N
				" is not a valid expression type." );	// NOI18N
	}

	
	public String toString() {
		return toString( null, false );
	}
	
	public String toString( Application application, boolean showPresedenceAdjustBrackets ) {
		try {
			return toString( application, LOCALIZATION_ACTION_NOTHING, 
				null, true, showPresedenceAdjustBrackets );
		} catch( LocalizationException ex ) {
			return "Error in toString(): " + ex.toString();
		}
	}

	
	public byte getType() {
		return type;
	}


	public boolean usesFields() {

		if( type == FIELD ) {
			return true;
		}

		else if( type == UNARY || type == BINARY ) {

			if( sub1 != null ) {
				if( sub1.usesFields() ) {
					return true;
				}
			}
			if( sub2 != null ) {
				if( sub2.usesFields() ) {
					return true;
				}
			}
		}
		return false;
	}


	public Set<String> getVariables() {

		Set<String> result = new HashSet<String>();

		if( type == VARIABLE ) {
			result.add( fieldNamePath );
		}
		else if( type == UNARY ) {
			// sub1 and sub2 are dereferenced without null checks here, unlike the other tree
			// walks.
			return sub1.getVariables();
		}
		else if( type == BINARY ) {
			result.addAll( sub1.getVariables() );
			result.addAll( sub2.getVariables() );
		}
		
		return result;
	}
	
	
	/**
	 * Shows the internal form of the expression, 
	 * with bracket levels human readable.
	 */
	public String showBrackets() {
		return toString( null, true );
	}


	/**
	 * Evaluates only such expressions that do not need fields. 
	 */
	public Value eval( Map<String,Value> variables )
			throws AccessException {
		
		EvaluationContext ctx = null;
		FigureParam figureParam = null;
		boolean useAccessControls = false;
		FigureAgeDefinition maxAge = new FigureAgeDefinition( FigureAgeMode.DEFAULT );
		// figureParam is null, so any FIELD node throws a NullPointerException. A tree whose root
		// yields null gives a null value.
		DatedValue dv = eval( ctx, figureParam, useAccessControls, maxAge, variables );
		return dv == null ? null : dv.getValue();
	}

	
	private boolean manualBrackets = false;
	
	/**
	 * Returns, whether this expression contains manually added brackets
	 */
	public boolean getManualBrackets() {
		return manualBrackets;
	}
	

	/**
	 * Sets, whether this expression contains manually added brackets
	 */
	public void setManualBrackets( boolean manualBrackets ){
		this.manualBrackets = manualBrackets;
	}
	

	
	public Collection<String> getFields() {
		
		Set<String> fields = new HashSet<String>();
		getFields( fields );
		return fields;
	}
	
	private void getFields( Set<String> fields ) {

		if( type == FIELD ) {
			fields.add( fieldNamePath );
		}

		else if( type == UNARY || type == BINARY ) {

			if( sub1 != null ) {
				// usesFields is checked before each descent, which walks each subtree twice.
				if( sub1.usesFields() ) {
					sub1.getFields(fields);
				}
			}
			if( sub2 != null ) {
				if( sub2.usesFields() ) {
					sub2.getFields(fields);
				}
			}
		}
	}
}
