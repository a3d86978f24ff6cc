/*
 * Translates a SingleQuery into a Select or Delete tree. createStatement sets the standard table,
 * builds a client filter, a filter on marked documents and a recursive where tree from the query's
 * expressions, then ANDs them together, and for selects adds ordering. Every table reference made
 * while building goes through one root ExpressionContext, which adds joined tables to the
 * statement's FROM. createDeleteRelationsStatement reuses the select as an EXISTS subquery
 * correlated with a relation table.
 */
package com.cyteto.v20.sql.query;

import com.cyteto.v20.J;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.datastore.SingleQuery;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.flag.Flags;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.multiclient.ClientAccess;
import com.cyteto.v20.multiclient.impl.SimpleClientAccess;
import com.cyteto.v20.sql.MappingService;
import com.cyteto.v20.sql.Relation;
import com.cyteto.v20.sql.query.helper.ExpressionWrapper;
import com.cyteto.v20.sql.query.helper.QueryWrapper;
import com.cyteto.v20.sql.query.lang.And;
import com.cyteto.v20.sql.query.lang.Column;
import com.cyteto.v20.sql.query.lang.Compare;
import com.cyteto.v20.sql.query.lang.Compound;
import com.cyteto.v20.sql.query.lang.Delete;
import com.cyteto.v20.sql.query.lang.Exists;
import com.cyteto.v20.sql.query.lang.Exp;
import com.cyteto.v20.sql.query.lang.Literal;
import com.cyteto.v20.sql.query.lang.Not;
import com.cyteto.v20.sql.query.lang.Operand;
import com.cyteto.v20.sql.query.lang.Or;
import com.cyteto.v20.sql.query.lang.Order;
import com.cyteto.v20.sql.query.lang.Select;
import com.cyteto.v20.sql.query.lang.Table;

import java.util.List;

/**
 * Creates SQL query statements.
 *
 * @internal
 */
public class Factory {
    
    
    /**
     * Creates a select statement from an bsm query.
     *
     * @param bsmQuery
     * @param homeClient
     * @return
     */
    public static Select createSelectStatement( SingleQuery bsmQuery, String homeClient, MappingService mappingService, String datastoreName ) {

        // The cast holds because with true createStatement builds a Select.
        return ( Select ) createStatement( true, bsmQuery, homeClient, mappingService, datastoreName );
    }



    /**
     * Creates a delete statement from an bsm query.
     *
     * @param bsmQuery
     * @param homeClient
     * @return
     */
    public static Delete createDeleteStatement( SingleQuery bsmQuery, String homeClient, MappingService mappingService, String datastoreName ) {

        return createStatement( false, bsmQuery, homeClient, mappingService, datastoreName );
    }



    /**
     * Creates either a select or a delete statement for the bsm query.
     *
     * @param selectStatement if true, a select is created, otherwise a delete
     * @param bsmQuery
     * @param homeClient
     * @return
     */
    private static Delete createStatement( boolean selectStatement, SingleQuery bsmQuery, String homeClient, MappingService mappingService, String datastoreName ) {

        QueryWrapper query = new QueryWrapper( bsmQuery, datastoreName, mappingService );
        Delete select = null;
        if ( selectStatement ) {
            // Select is assigned to a Delete variable, so the shared building steps below work for
            // both statement kinds.
            select = new Select();
            (( Select ) select ).setDistinct( bsmQuery.getDistinct() );
        } else {
            select = new Delete();
        }

        String standardDocumentType = bsmQuery.getDocumentType();
        String standardTableName = query.getTableName( standardDocumentType );

        // One root context per statement: every table joined while building expressions and orders
        // is registered through it, so a table name is joined once per statement.
        ExpressionContext rootContext = new ExpressionContext ( );
        
        // Establish first standard table:
        select.setStandardTable( rootContext, standardTableName );

        Exp clientExpression;
        ClientAccess clientAccess = bsmQuery.getClientAccess();

        // Without client access on the query, access falls back to a SimpleClientAccess for
        // homeClient.
        if ( clientAccess == null ) {
            clientAccess = new SimpleClientAccess( homeClient );
        }

        // Both filters target the standard table, and either may be null.
        clientExpression = createClientExpression( clientAccess, select.getStandardTable() );
        Exp flagExpression = createFlagExpression( bsmQuery, query, select.getStandardTable() );

        // Create expressions:
        Exp where = null;
        List<QueryExpression> expressions = bsmQuery.getExpressions();
        // Top-level expressions are combined with AND, without negation, in the root context.
        if ( expressions.size() > 0 ) {
            where = createCompound( select, expressions, false, true, query, rootContext );
        }

        // Combine statements:
        if ( clientExpression != null ) {
            if ( where != null ) {
                And and = new And ( false );
                and.add( clientExpression );
                and.add( where );
                where = and;
            } else {
                where = clientExpression;
            }
        }

        // The final nesting is flag AND (client AND where), each level built only when both sides
        // exist; with all three present the result is AND(flag, AND(client, where)).
        if ( flagExpression != null ) {
            if ( where != null ) {
                And and = new And( false );
                and.add( flagExpression );
                and.add( where );
                where = and;
            } else {
                where = flagExpression;
            }
        }

        // When no filter applies, no WHERE clause is set.
        if ( where != null ) {
            select.setWhere( where );
        }

        // Deletes get no ordering.
        if ( select instanceof Select ) {
            createOrder( bsmQuery, (Select) select, mappingService, rootContext, datastoreName );
        }

        return select;
    }



    private static void createOrder( SingleQuery query, Select select, MappingService mappingService, ExpressionContext rootContext, String datastoreName ) {

        Sorting sorting = query.getSorting();

        // Returns without ordering when there is no sorting, or when the sorting is not
        // descriptive and has no entries.
        if ( sorting == null || ( ! sorting.isDescriptive() && sorting.size() == 0 ) ) return;

        DocumentTemplate template = Templates.getGlobalTemplate( datastoreName, query.getType() );

        Table standardTable = select.getStandardTable();

        if ( sorting.isDescriptive() ) {

            // Default: Use descriptive fields (collection fields, type 7, are skipped).
            for ( int i = 0; i < template.size(); ++i ) {
                DocumentField field = template.getField( i );
                // Only persistent, descriptive, non-collection fields qualify; each sorts
                // ascending on the standard table, in template order.
                if ( field.isPersistent() && field.isDescriptive() && field.getType() != Value.COLLECTION ) {
                    String fieldName = field.getName();

                    String columnName = mappingService.getColumnName( fieldName );

                    Column column = new Column( standardTable, columnName, false );
                    select.addOrder( new Order( column, true ) );
                }
            }

            // Falls back to the template's key fields, ascending, when no descriptive field
            // qualified; a template with no keys either leaves the statement unordered.
            if ( select.getOrders().isEmpty() ) {

                // We have no descriptive fields; so let us use the key fields:
                for ( int i = 0; i < template.size(); ++i ) {
                    if ( template.isKey( i ) ) {
                        DocumentField field = template.getField( i );

                        String fieldName = field.getName();

                        String columnName = mappingService.getColumnName( fieldName );

                        Column column = new Column( standardTable, columnName, false );
                        select.addOrder( new Order( column, true ) );
                    }
                }

            }

        } else {

            for ( int i = 0; i < sorting.size(); ++i ) {
                String fieldname = sorting.getFieldName( i );
                byte sortMode = sorting.getSortMode( fieldname );

                // Unsorted entries are skipped and add no order column.
                if ( sortMode == Sorting.UNSORTED ) {
                    continue;
                }

                String documentType = null;
                // A qualified name is split at its first dot, so "Order.date" gives type "Order"
                // and field "date". The type's table is then fetched or joined through the root
                // context with no join columns.
                if ( fieldname.indexOf ( "." ) != -1 ) {
                    documentType = J.beforeFirst ( fieldname, "." );
                    fieldname = J.afterFirst ( fieldname, "." );
                }

                // The column is resolved from the field name alone, without the document type.
                String columnName = mappingService.getColumnName( fieldname );

                Table leftTable;
                if ( documentType == null ) {
                    leftTable = select.getStandardTable();
                } else {
                    String tableName = mappingService.getTableName( documentType );
                    leftTable = rootContext.getTable( select, tableName, null, null );
                }

                // Any mode other than ASCENDING that reaches here orders descending.
                Column sortColumn = new Column( leftTable, columnName, false );
                // Sort mode 1 means ascending
                select.addOrder( new Order( sortColumn, sortMode == Sorting.ASCENDING ) );
            }

        }

    }



    private static Exp createClientExpression( ClientAccess clientAccess, Table table ) {

        Exp clientExpression = null;
        // No filter when all clients are allowed. A single client matches SYSCLIENT exactly
        // against the access mask. For several clients each '*' in the mask becomes '%' and
        // SYSCLIENT is compared with StartsWith, so "A*" becomes "A%".
        if ( !clientAccess.isAllClients() ) {
            if ( !clientAccess.isMultiClient() ) {
                clientExpression = new Compare( false, new Column( table, "SYSCLIENT", false ), Comparator.Type.Equal, new Literal( new Value( clientAccess.getAccessMask() ) ) );
            } else {
                String clientMask = clientAccess.getAccessMask();
                clientExpression = new Compare( false, new Column( table, "SYSCLIENT", false ), Comparator.Type.StartsWith, new Literal( new Value( clientMask.replace( '*', '%' ) ) ) );
            }
        }

        return clientExpression;
    }



    private static Exp createFlagExpression( SingleQuery bsmQuery, QueryWrapper query, Table table ) {

        Exp flagExpression = null;

        // When marked documents are hidden and the template has a flag field, a row passes only if
        // its flag column equals either of two literals, one of them a single blank.
        if ( !bsmQuery.getShowMarkedDocuments() ) {
            DocumentTemplate template = query.getTemplate();
            String flagField = Flags.getFlagField( template );
            if ( flagField != null ) {
                Or or = new Or( false );

                String flagColumn = query.getColumnName( flagField );

                or.add( new Compare( false, new Column( table, flagColumn, false ), Comparator.Type.Equal, new Literal( new Value( Value.STRING ) ) ) );
                or.add( new Compare( false, new Column( table, flagColumn, false ), Comparator.Type.Equal, new Literal( new Value( " " ) ) ) );

                flagExpression = or;
            }
        }

        return flagExpression;
    }




    /**
     * Creates a simple or compound expression from the wrapped expressions.
     *
     * @param select
     * @param expression
     * @param query
     * @return
     */
    private static Exp createExp (
        Delete select,
        ExpressionWrapper expression,
        QueryWrapper query,
        ExpressionContext expressionContext ) {

        // A simple expression becomes one comparison. Any other expression recurses into
        // createCompound with its own negate and and/or flags.
        if ( expression.isSimpleExpression() ) {
            return createSimple( select, expression, query );
        } else {

            List<QueryExpression> expressions = expression.getSubExpressions();
            boolean negate = expression.isNegate();
            boolean isAnd = expression.isAnd();

            return createCompound( select, expressions, negate, isAnd, query, expressionContext );
        }
    }



    /**
     * Creates either a AND or an OR relation from the list of expressions.
     *
     * @param select
     * @param subExpressions
     * @param negate
     * @param isAnd
     * @param query
     * @return
     */
    private static Exp createCompound (
        Delete select,
        List<QueryExpression> subExpressions,
        boolean negate,
        boolean isAnd,
        QueryWrapper query,
        ExpressionContext expressionContext ) {

        Exp compound = null;

        // A single sub-expression is not wrapped in And or Or; negation is applied through Not
        // instead.
        if ( subExpressions.size() == 1 ) {

            ExpressionWrapper expression = new ExpressionWrapper ( query, subExpressions.get( 0 ), expressionContext );
            compound = createExp ( select, expression, query, expressionContext );

            if ( negate ) {
                compound = new Not ( compound );
            }

        } else {

            // With several sub-expressions, negation goes into the And or Or itself, and the
            // children are built in a child context of the current one; their table lookups still
            // end at the top of the chain.
            compound = isAnd ? new And( negate ) : new Or( negate );
            ExpressionContext subContext = new ExpressionContext ( expressionContext );
            
            for ( QueryExpression subExpression : subExpressions ) {
                ExpressionWrapper expression = new ExpressionWrapper ( query, subExpression, expressionContext );
                Exp exp = createExp( select, expression, query, subContext );
                (( Compound ) compound).add( exp );
            }
        }

        return compound;
    }



    private static Exp createSimple( Delete select, ExpressionWrapper expression, QueryWrapper query ) {
        boolean negate = expression.isNegate();
        Comparator.Type comparator = expression.getComparator();

        Relation relation = null;

        // Equality on a collection field (type 7) means containment:
        DocumentField field = expression.getTemplate().getField( expression.getFieldName() );
        // Equal on a collection field is treated as ContainsElement.
        if ( field.getType() == Value.COLLECTION && comparator == Comparator.Type.Equal ) {
            comparator = Comparator.Type.ContainsElement;
        }

        // The field may be a relation field:
        if ( comparator == Comparator.Type.ContainsText || comparator == Comparator.Type.ContainsElement || comparator == Comparator.Type.LinksTo ) {
            // The relation is looked up only for containment and link comparators, and stays null
            // for all other comparators.
            relation = expression.getRelation();

            // In this case we have a query on a relation table:
            if ( relation != null && comparator == Comparator.Type.ContainsText ) {
                comparator = Comparator.Type.ContainsElement;
                // The warning is logged on every such query, and the query runs as
                // ContainsElement.
                BsmLogger.logger.warn ( "Query " + query + " uses ContainsText operator with relation field. Please use ContainsElement." );
            }
        }


        if ( comparator == Comparator.Type.ContainsElement ) {

            // Find one specific document that is contained in the relation or
            // in the related collection:

            Literal literalValue = expression.getLiteral( relation, true );

            // With a relation table, the left table's BSMID is joined to the relation table's
            // SOURCEID.
            if ( relation.needRelationTable() ) {

                // In this case we have to join the relation table:
                if ( !literalValue.isNull() ) {
                    Table leftTable = expression.getLeftTable( select );
                    Column mainJoinColumn = new Column( leftTable, "BSMID", false );
                    String localJoinColumn = "SOURCEID";
                    Table relationTable = expression.getRelationTable( select, mainJoinColumn, localJoinColumn );

                    // A collection literal is rejected here before any comparison is built.
                    if ( expression.getLiteralValueType() == Value.COLLECTION ) {
                        throw new RuntimeException( "CONTAINS_ONE can not be used with a collection. Please change query. You may use QueryUtils.containsOneOfCollection(...) to easily modify your query." );
                    }

                    
                    Column targetColumn = null;
                    // Relations that store string values are matched on TARGETVALUE, all others on
                    // TARGETID.
                    if ( relation.hasStringValues() ) {
                        targetColumn = new Column( relationTable, "TARGETVALUE", false );
                    } else {
                        targetColumn = new Column( relationTable, "TARGETID", false );
                    }
                    
                    return Compare.equal( targetColumn, literalValue );

                } else {
                    // With a null literal, the comparison is made on SOURCEID of the joined
                    // relation table instead of a target column.
                    Table leftTable = expression.getLeftTable ( select );
                    Column mainJoinColumn = new Column( leftTable, "BSMID", false );
                    String localJoinColumn = "SOURCEID";
                    Table relationTable = expression.getRelationTable( select, mainJoinColumn, localJoinColumn );

                    Column sourceId = new Column( relationTable, localJoinColumn, false );

                    return Compare.equal( sourceId, literalValue );
                }

            } else {

                if ( !literalValue.isNull() ) {
                    // Without a relation table, the related table is matched in two parts: its
                    // BSMID equals the literal, and its back-link column points at the left
                    // table's BSMID.
                    And and = new And ( false );


                    Table relatedTable = expression.getRelatedTable ( select );

                    Column relatedPrimaryKey = new Column ( relatedTable, "BSMID", false );
                    and.add  ( Compare.equal ( relatedPrimaryKey, literalValue ) );

                    Column backLinkColumn = expression.getBackLinkColumn ( select );
                    Column targetColumn = new Column( expression.getLeftTable( select ), "BSMID", false );

                    and.add  ( Compare.equal  ( backLinkColumn, targetColumn ) );

                    return and;
                } else {
                    // With a null literal, the related table is joined with its back-link column
                    // on the left BSMID, and its BSMID is compared with the literal.
                    Table leftTable = expression.getLeftTable( select );
                    Column mainJoinColumn = new Column( leftTable, "BSMID", false );

                    String backLinkColumn = query.getColumnName( relation.getBackLinkField() );

                    Table relatedTable = expression.getRelatedTable( select, mainJoinColumn, backLinkColumn );
                    Column relatedPrimaryKey = new Column( relatedTable, "BSMID", false );


                    return Compare.equal( relatedPrimaryKey, literalValue );
                }

            }

        } else if ( comparator == Comparator.Type.LinksTo ) {

            // Find all documents linked to the specific document's key.
            // The closest way to go is to check for KEY=X.BSMID

            if ( relation == null ) {

                // A plain field without a relation compares the left column with the primary key
                // column of the right table.
                Column left = expression.getLeftColumn( select );
                Column right = expression.getRightColumnPrimaryKey( select );

                return Compare.equal ( left, right );

            } else {

                // In this case, we have to check both the column if it links to a document
                // in the correct table and then compare the BSMID:
                Table leftTable = expression.getLeftTable( select );

                if ( relation.needRelationTable() ) {

                    // The left BSMID is joined to the relation SOURCEID, and then the relation's
                    // TARGETID is compared with the related BSMID; this is the only relation
                    // branch that passes negate on.
                    Column mainJoinColumn = new Column( leftTable, "BSMID", false );
                    String localJoinColumn = "SOURCEID";
                    Table relationTable = expression.getRelationTable( select, mainJoinColumn, localJoinColumn );

                    Table relatedTable = expression.getRelatedTable( select );

                    return createJoinViaRelation( negate, relationTable, relatedTable );

                } else {

                    // Without a relation table, the related table's back-link column must equal
                    // the left BSMID.
                    Column backLinkColumn = expression.getBackLinkColumn( select );
                    Column targetColumn = new Column ( leftTable, "BSMID", false );

                    return Compare.equal( backLinkColumn, targetColumn );
                }
            }
        } else {

            Column leftColumn = expression.getLeftColumn( select );

            // StartsWith, EndsWith and ContainsText keep the literal's own type rather than
            // converting it to the column's type, since they become pattern matches.
            boolean convertToTargetType = true;
            if ( comparator == Comparator.Type.StartsWith || comparator == Comparator.Type.EndsWith || comparator == Comparator.Type.ContainsText ) {
                convertToTargetType = false;
            }
            Operand rightOperand = expression.getRightOperand( select, null, convertToTargetType );

            // Wildcards are added only to literals: StartsWith adds one at the end, EndsWith one
            // at the start, and ContainsText one at both ends, so "abc" becomes a match anywhere
            // in the text.
            if ( rightOperand instanceof Literal ) {
                if ( comparator == Comparator.Type.StartsWith || comparator == Comparator.Type.ContainsText ) {
                    rightOperand = (( Literal ) rightOperand).addWildCardToEnd();
                }

                if ( comparator == Comparator.Type.EndsWith || comparator == Comparator.Type.ContainsText ) {
                    rightOperand = (( Literal ) rightOperand).addWildCardToStart();
                }
            }

            // Here negation is applied to the comparison itself.
            return new Compare( negate, leftColumn, comparator, rightOperand );
        }
    }



    private static Compare createJoinViaRelation( boolean negate, Table relationTable, Table relatedTable ) {

        // Matches a relation row to the related document whose BSMID equals the row's TARGETID.
        Operand operand1 = new Column( relationTable, "TARGETID", false );
        Operand operand2 = new Column( relatedTable, "BSMID", false );
        return new Compare( negate, operand1, Comparator.Type.Equal, operand2 );
    }



    /**
     * Creates a delete statement that removes all relations from the current
     * document, that match the given query.
     *
     * @param query The query
     * @param relation The relation.
     * @param homeClient The client used when the query carries no client access.
     * @return The delete statement
     */
    public static Delete createDeleteRelationsStatement( SingleQuery query, Relation relation, String homeClient, MappingService mappingService, String datastoreName ) {

        // The subquery carries the full select logic of the query, including the client and flag
        // filters.
        Select subSelect = createSelectStatement( query, homeClient, mappingService, datastoreName );
        // For use inside EXISTS, distinct is turned off and the subquery selects "*".
        subSelect.setDistinct ( false );
        subSelect.addColumn( new Column ( null, "*", true ) );

        Delete delete = new Delete();
        
        String relationTableName = mappingService.getRelationTableName ( relation.getRelationName() );
        
        // The relation table gets the fixed alias "X1" directly, not through Aliases or an
        // ExpressionContext.
        Table relationTable = new Table ( relationTableName, "X1", null, null );
        
        delete.addFrom ( relationTable );
                    

        Column keyColumn = new Column( subSelect.getStandardTable(), "BSMID", false );
        Column sourceColumn = new Column( relationTable, "SOURCEID", false );

        // This correlates the subquery: the standard table's BSMID must equal the outer relation
        // row's SOURCEID.
        Exp linkWithBsmId = new Compare( false, keyColumn, Comparator.Type.Equal, sourceColumn );

        Exp where = subSelect.getWhere();
        // The correlation goes in front of any existing filter, joined with AND.
        if ( where == null ) {
            where = linkWithBsmId;
        } else {

            where = new And( linkWithBsmId, where );
        }

        subSelect.setWhere( where );

        Exp existsExpression = new Exists( subSelect );

        // Each relation row whose source document satisfies the query is deleted.
        delete.setWhere( existsExpression );

        return delete;
    }
    
}
