package com.cyteto.v20.sql.query.helper;

import com.cyteto.v20.J;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.sql.Relation;
import com.cyteto.v20.sql.query.ExpressionContext;
import com.cyteto.v20.sql.query.lang.Column;
import com.cyteto.v20.sql.query.lang.Delete;
import com.cyteto.v20.sql.query.lang.Literal;
import com.cyteto.v20.sql.query.lang.Operand;
import com.cyteto.v20.sql.query.lang.Table;

import java.util.List;

/**
 * A wrapper around QueryExpression
 */
public class ExpressionWrapper {

    private QueryExpression expression;
    private Relation relation;
    private DocumentTemplate template;
    private QueryWrapper query;
    private ExpressionContext expressionContext;

    /**
     * Constructs the expression wrapper
     *
     * @param query the wrapped query
     * @param expression the expression
     * @param expressionContext The expression context
     */
    public ExpressionWrapper( QueryWrapper query, QueryExpression expression, ExpressionContext expressionContext ) {
        this.query = query;
        this.expression = expression;
        this.expressionContext = expressionContext;
    }

    public boolean isNegate() {
        return expression.negate;
    }

    public Comparator.Type getComparator() {
        return expression.getComparator();
    }

    /**
     * Computed lazily from the template and field name, then cached for later calls.
     */
    public Relation getRelation() {

        if( relation == null ) {
            relation = Relation.determine( getTemplate(), getFieldName() );
        }

        return relation;
    }

    /**
     * Returns the document template
     *
     * @return Template of the document referenced by the expression field
     */
    public DocumentTemplate getTemplate() {

        // Cached after the first call; a null or empty document type falls back to the query's
        // main template.
        if( template == null ) {

            String documentType = getDocumentType();
            if( J.isNull( documentType ) ) {
                template = query.getTemplate();
            } else {
                template = query.getTemplate( documentType );
            }
        }

        return template;
    }

    public String getFieldName() {
        return expression.getFieldName();
    }

    public boolean isSimpleExpression() {
        return expression.isSimpleExpression;
    }

    public boolean isAnd() {
        return expression.and;
    }

    /**
     * Returns all sub expressions of this expression
     *
     * @return sub expressions
     */
    public List<QueryExpression> getSubExpressions() {
        return expression.subExpressions;
    }

    /**
     * Returns the relation table (for LinksTo relations)
     *
     * @param select Containing SELECT
     * @param mainJoinColumn main join column
     * @param localJoinColumn local join column
     * @return Relation table
     */
    public Table getRelationTable( Delete select, Column mainJoinColumn, String localJoinColumn ) {

        // The table is obtained through the expression context, which may share or alias it within
        // the given statement.
        String relationTableName = query.getRelationTableName( getRelation() );
        return expressionContext.getTable( select, relationTableName, mainJoinColumn, localJoinColumn );
    }

    /**
     * Returns the corresponding left table for this expression
     *
     * @param select The containing SELECT
     * @return Table
     */
    public Table getLeftTable( Delete select ) {

        String documentType = getDocumentType();

        Table leftTable;
        // Only null is tested here, while getTemplate also treats other values accepted by
        // J.isNull as absent.
        if( documentType == null ) {
            leftTable = select.getStandardTable();
        } else {
            String tableName = query.getTableName( documentType );
            leftTable = expressionContext.getTable( select, tableName, null, null );
        }

        return leftTable;
    }

    /**
     * Returns the document type of the left side
     *
     * @return Document type of the left side
     */
    public String getDocumentType() {
        return expression.getDocumentType();
    }

    public byte getLiteralValueType() {
        return expression.getValueType();
    }

    /**
     * Returns a literal for this expression
     *
     * @param relation The relation
     * @param convertToTargetType whether the value is converted to the field type
     * @return Literal representing the right hand side of this expression
     */
    public Literal getLiteral(Relation relation, boolean convertToTargetType) {

        Literal literal;

        String fieldName = getFieldName();
        // The field must exist in the template, or the calls below fail with a
        // NullPointerException.
        DocumentField field = getTemplate().getField( fieldName );

        if( relation == null ) {

            byte targetType = field.getType();
            Value value = expression.getValue( targetType ); // Convert value right away

            // convertTo is applied after getValue has already taken the target type, so it only
            // matters when getValue returned a value of another type.
            if (convertToTargetType)
                value.convertTo(targetType);

            // For type 8 fields with no allowed document type, the value is compared as a plain
            // string.
            if( field.getType() == Value.DOCUMENT_LINK && J.isNull( field.getAllowedDocumentType() ) ) {
                value = new Value( value.stringValue() );
            }

            literal = new Literal( value );
        }
        else if( relation.hasStringValues() ) {

            byte targetType = field.getType();
            Value value = null;
            // For type 7 fields, the field's default type is used in place of the field type.
            if( targetType == Value.COLLECTION ) {
                targetType = field.getDefaultType();
                value = expression.getValue( targetType ); // Convert right away
                value.convertTo( targetType );
            } else {
                value = expression.getValue( targetType ); // Convert right away
            }

            // Relations backed by string values always compare as string literals.
            literal = new Literal( new Value( value.stringValue() ) );
        }
        else {

            // Raw document id
            DocumentLink link = expression.getValue( Value.DOCUMENT_LINK ).documentLinkValue();
            // A missing link is given a value built from byte 0 in place of a primary key.
            if( link == null ) {
                literal = new Literal( new Value( Value.STRING ) );
            } else {
                literal = new Literal( new Value( link.getPrimaryKey() ) );
            }
        }

        return literal;
    }

    /**
     * Returns the back link column
     *
     * @param select The containing SELECT
     * @return Back link column
     */
    public Column getBackLinkColumn( Delete select ) {

        Table relatedTable = getRelatedTable( select );
        // Reads the cached relation field directly, so getRelation must have run first or this
        // throws a NullPointerException.
        String backLinkColumnName = query.getColumnName( relation.getBackLinkField() );
        return new Column( relatedTable, backLinkColumnName, false );
    }

    /**
     * Returns the related table, based on the value of the expression
     *
     * @param select The SELECT
     * @return Table to which the expression LinksTo
     */
    public Table getRelatedTable(Delete select ) {
        return getRelatedTable( select, null, null );
    }

    /**
     * Returns the related table, based on the value of the expression
     *
     * @param select The SELECT
     * @param mainJoinColumn main join column
     * @param localJoinColumn local join column
     * @return Table to which the expression LinksTo
     */
    public Table getRelatedTable( Delete select, Column mainJoinColumn, String localJoinColumn ) {

        String relatedDocumentType = getRelatedDocumentType();

        String relatedTableName = query.getTableName( relatedDocumentType );
        return expressionContext.getTable( select, relatedTableName, mainJoinColumn, localJoinColumn );
    }

    /**
     * Returns the related document type
     *
     * @return the related document type
     */
    public String getRelatedDocumentType() {

        // A null result from getAllowedDocumentType is passed straight on to the table name
        // lookup.
        return getTemplate().getField( getFieldName() ).getAllowedDocumentType();
    }

    /**
     * Returns the column on the left side
     *
     * @param select The containing SELECT
     * @return Left column
     */
    public Column getLeftColumn(Delete select ) {

        String columnName = query.getColumnName( getFieldName() );
        return new Column( getLeftTable(select), columnName, false );
    }

    /**
     * Returns the primary key column of the related table
     *
     * @param select The containing SELECT
     * @return Primary key column of the related table
     */
    public Column getRightColumnPrimaryKey(Delete select ) {

        // The primary key column name is fixed; every related table is assumed to have it.
        return new Column( getRelatedTable(select), "BSMID", false );
    }

    /**
     * The expressionContext parameter overrides the field for this call only.
     */
    public Column getRightColumn(Delete select, ExpressionContext expressionContext ) {

        String tableName = null;
        String documentType2 = expression.getDocumentType2();
        String field2 = expression.getFieldName2();

        if( J.notNull( documentType2 ) ) {
            tableName = query.getTableName( documentType2 );
        }

        Table table = null;
        if( tableName == null ) {
            table = select.getStandardTable();
        } else {
            table = expressionContext.getTable( select, tableName, null, null );
        }

        return new Column( table, query.getColumnName( field2 ), false );
    }

    /**
     * Returns the comparator operand
     *
     * @param select The containing select
     * @param relation The relation this expression leads to
     * @param convertToTargetType whether a literal value is converted to the field type
     * @return Comparator operand
     */
    public Operand getRightOperand(Delete select, Relation relation, boolean convertToTargetType) {

        String field2 = expression.getFieldName2();

        Operand rightOperand;
        // A second field name makes this a column-to-column comparison; otherwise the right side
        // is a bound literal.
        if( J.notEmpty( field2 ) ) {
            rightOperand = getRightColumn( select, expressionContext );
        } else {
            rightOperand = getLiteral( relation, convertToTargetType );
        }

        return rightOperand;
    }

    public String toString() {
        return expression.toString();
    }
}
