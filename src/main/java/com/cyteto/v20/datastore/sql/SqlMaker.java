/*
 * Builds SQL statement strings for one document datastore from document templates. It covers table
 * and column naming, WHERE clauses translated from Query objects, SELECT/INSERT/UPDATE/DELETE for
 * single documents, statements on the collection table, and DDL for tables, columns, indexes and
 * constraints. Every name passes through tableName or columnName, which apply the configured
 * prefixes and lower-case rules and then the StatementCensor. Methods that emit '?' placeholders
 * append ColumnValue parameters to a caller-owned list in placeholder order, so callers bind them
 * by position; query methods also fill a fromTables map that becomes the FROM clause. Apart from
 * documentLinkTransferMode, all state is set in the constructor.
 */
package com.cyteto.v20.datastore.sql;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreConfiguration;
import com.cyteto.v20.datastore.FindFields;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.datastore.QueryExpressionToken;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.datastore.SQLDatastore.Column;
import com.cyteto.v20.datastore.SQLDatastore.ColumnValue;
import com.cyteto.v20.datastore.sql.dialects.Dialect;
import com.cyteto.v20.datastore.util.QueryUtils;
import com.cyteto.v20.datastore.util.UnicodeColumns;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.flag.Flags;
import com.cyteto.v20.document.link.DocumentLinkFormat;
import com.cyteto.v20.document.link.DocumentLinkFormatPool;
import com.cyteto.v20.document.link.SimpleKeyDocumentLinkFormat;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.TemplateResolver;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.multiclient.ClientAccess;
import com.cyteto.v20.util.ObjectUtils;
import com.cyteto.v20.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Creates SQL statements for a particular configuration.
 */
public class SqlMaker implements Serializable {

    private static final long serialVersionUID = 1L;

    // columns in every table
    private static final int ACCESS_COLUMN_LENGTH = 35;
    /**
     * The current access-rights column holds IndividualAccessRights.format() output; the older
     * sysAccessRights column is still created, written as the literal 'no' on insert and update,
     * and copied into sysAccess by updateAccessColumn.
     */
    private static final String ACCESS_COLUMN = "sysAccess";
    private static final String ACCESS_COLUMN_OLD = "sysAccessRights";

    // column created in MySQL tables
    private static final String NO_TIMSTAMP_COLUMN = "sysNoTs";

    // column in multiClient databases
    private static final String CLIENT_COLUMN = "sysClientId";

    // client modes
    private static final boolean SINGLE_CLIENT = false;
    private static final boolean MULTI_CLIENT = true;

    // prefixes
    private String columnPrefix;
    /**
     * Used both for template lookup through templateResolver and as the datastore part of the
     * '^.|name|type|' link prefixes built below.
     */
    private String datastoreName;
    /**
     * Supplies dialect-independent fragments through sql.f (IS NULL tests, string literals,
     * NULL/NOT NULL specifiers, primary key clause) and tells which database family is in use for
     * createTable and dropIndex.
     */
    private SQL sql;
    /**
     * Source of every database-specific piece: upper-casing, concat, substring, LIKE escaping,
     * column types and the flags that switch statement shapes.
     */
    private Dialect dialect;
    /**
     * When true every generated table name is lower-cased; multi-client tables are lower-cased
     * regardless, see tableName and collectionTableName.
     */
    private boolean tableNamesLowerCase;
    /**
     * Has the last word on each table and column name produced by tableName and columnName, so
     * names used in statements may differ from template names.
     */
    private StatementCensor statementCensor;

    /**
     * The four prefixes are never null after construction: the constructor stores "" for a missing
     * configuration value.
     */
    private String singleClientTablePrefix;
    private String multiClientTablePrefix;
    private String singleClientSystemPrefix;
    private String multiClientSystemPrefix;

    // indicates whether access-rights etc. are supported
    private boolean fullFeatured;

    // whether document links are matched in both link formats
    private boolean documentLinkTransferMode = false;

    /**
     * Transient, like the pool and resolver below, so after Java deserialization these stay null
     * until set again; caption lookups and Column construction depend on them.
     */
    private transient Translator translator;

    /**
     * Passed into every Column and ColumnValue so they can work out the link format of a
     * document-link field.
     */
    private transient DocumentLinkFormatPool documentLinkFormatPool;

    // table prefix in an xref database
    private String xrefPrefix;

    /**
     * Resolves document type names (including those named inside query expressions and sort
     * fields) to templates of this datastore.
     */
    private transient TemplateResolver templateResolver;

    // whether the datastore (= client) is configured to prefer unicode
    private boolean datastoreUnicode = false;

    /**
     * Copies references and reads the configuration once; later changes to config are not seen.
     * The multiClientSystem and defaultClient arguments are not stored, since every statement
     * method takes the client flags as parameters instead.
     */
    public SqlMaker(boolean multiClientSystem, String datastoreName, SQL sql, Dialect dialect,
            boolean tableNamesLowerCase, ClientAccess defaultClient, StatementCensor statementCensor,
            DatastoreConfiguration config, Translator translator, DocumentLinkFormatPool documentLinkFormatPool,
            TemplateResolver templateResolver, boolean datastorePreferesUnicode) {
        this.datastoreName = datastoreName;
        this.sql = sql;
        this.dialect = dialect;
        this.tableNamesLowerCase = tableNamesLowerCase;
        this.statementCensor = statementCensor;
        this.translator = translator;
        this.documentLinkFormatPool = documentLinkFormatPool;
        fullFeatured = config.getFullFeatured();
        // Substituting "" keeps later concatenations such as prefix + type from producing the text
        // "null"; e.g. a missing table prefix with type "Order" gives "Order".
        singleClientTablePrefix = (config.getTablePrefix() == null) ? "" : config.getTablePrefix();
        multiClientTablePrefix = (config.getMultiClientTablePrefix() == null) ? "" : config.getMultiClientTablePrefix();
        columnPrefix = (config.getColumnPrefix() == null) ? "" : config.getColumnPrefix();
        singleClientSystemPrefix = (config.getSystemPrefix() == null) ? "" : config.getSystemPrefix();
        multiClientSystemPrefix = (config.getMultiClientSystemPrefix() == null) ? ""
                : config.getMultiClientSystemPrefix();
        // Stored as configured, without the "" substitution applied to the other prefixes.
        xrefPrefix = config.getXrefPrefix();
        this.templateResolver = templateResolver;
        datastoreUnicode = datastorePreferesUnicode;
    }

    /**
     * Builds the client-specific WHERE clause (if any) for a query.
     * @param multiClientSystem    whether the system table is a multi client table
     * @param multiClientDatastore whether tables of this datastore are multiclient tables
     * @param clientAccess         access rights of the current user
     * @param template             the template of the queried document type
     * @param values               list of WHERE clause column values
     * @param query                the query expression
     * @param fromTables           tables that are part of the FROM clause
     * @return the WHERE clause statement
     * @throws DataNotFoundException thrown if the query cannot be made
     */
    public String clientWhereClause(boolean multiClientSystem, boolean multiClientDatastore, ClientAccess clientAccess,
            DocumentTemplate template, List<SQLDatastore.ColumnValue> values, Query query,
            Map<String, String> fromTables) throws DataNotFoundException {
        // build query
        String where = "";

        // The home table is registered under its own name as both key and value, so repeated puts
        // of the same table collapse into one FROM entry.
        String tableName = tableName(template, multiClientSystem, multiClientDatastore);
        fromTables.put(tableName, tableName);

        // documents will only have a multiclient column if
        // the database is full featured and
        // uses multi client documents

        if (multiClientSystem && fullFeatured) {
            // Rows of templates that are not multi-client are stored with client '0', so "0" is
            // the mask whenever the datastore or the template is single-client.
            String clientMask = "0";
            // Only when both the datastore and the template are multi-client does the user's
            // access mask decide which rows are visible.
            if (multiClientDatastore && template.getMultiClient()) {
                // this mandator will determine the rows to be searched
                clientMask = clientAccess.getAccessMask();

                // A user with access to all clients gets no client condition at all, so the method
                // returns "".
                if (clientAccess.isAllClients()) {
                    // don't add any WHERE clause
                } else {
                    // A multi-client mask may contain '*' wildcards, mapped to the SQL '%'; e.g. a
                    // mask "12*" becomes sysClientId LIKE '12%'.
                    if (clientAccess.isMultiClient()) {
                        where += (" " + tableName + "." + CLIENT_COLUMN + " LIKE '" + clientMask.replace('*', '%') + "'");
                    } else {
                        where += (" " + tableName + "." + CLIENT_COLUMN + " = '" + clientMask + "'");
                    }
                }
            } else {
                // search only those documents with client '0'
                where += (" " + tableName + "." + CLIENT_COLUMN + " = '" + clientMask + "'");
            }

        }

        // Returns "" when the system is not multi-client, the store is not full featured, or the
        // user sees all clients; a non-empty result starts with a space so it can follow WHERE
        // directly.
        return where;
    }

    /**
     * Builds the where clause for a query. For parameter description
     * @see #clientWhereClause
     * @param datastorePreferesUnicode whether the datastore prefers unicode columns
     * @return the WHERE clause
     * @throws DataNotFoundException is thrown if the query cannot be made
     */
    public String whereClause(boolean multiClientSystem, boolean multiClientDatastore, ClientAccess clientAccess,
            DocumentTemplate template, List<SQLDatastore.ColumnValue> values, Query query,
            Map<String, String> fromTables, boolean datastorePreferesUnicode) throws DataNotFoundException {

        // build query
        String where = "";
        // sep is " " for the first fragment and " AND " afterwards, joining the free-text group
        // and every query expression.
        String sep = " ";

        // The same home table is added to fromTables here as in clientWhereClause, so the two
        // clauses may be built into one map.
        String tableName = tableName(template, multiClientSystem, multiClientDatastore);
        fromTables.put(tableName, tableName);

        // 1st: free text search ------

        boolean needUpper = !query.getCaseSensitive() && dialect.emulateCaseInsensitive();
        // needUpper (set just above) is true only for case-insensitive queries on dialects that
        // emulate case insensitivity; then both the column and the compared value are upper-cased.
        if (query.getFreetext() != null) {
            // Counts emitted LIKE fragments; if it stays zero no column can be searched and the
            // whole clause is abandoned.
            int freetextColumns = 0;

            // The first fragment opens the parenthesised OR group; after it thisSep becomes " OR
            // ", so every free-text match ends up inside one " ( ... ) " group.
            String thisSep = sep + "( ";
            // for every column ...
            for (int i = 0; i < template.size(); i++) {
                // Fields that QueryUtils does not consider text-searchable are skipped entirely,
                // including their caption columns.
                DocumentField field = template.getField(i);
                byte currentType = template.getType(i);
                if (QueryUtils.textSearchable(field)) {
                    // The column is always qualified with the home table name to stay unambiguous
                    // when other tables are joined.
                    String columnName = columnName(template, i);

                    // search for any of the free-text elements
                    Iterator<String> freetext = query.getFreetext();
                    // getFreetext() is fetched anew for each column, so every column is tested
                    // against every term; e.g. two searchable columns and terms "a","b" give four
                    // OR-ed LIKE fragments and four parameters.
                    while (freetext.hasNext()) {

                        // add 'column LIKE ?' expression
                        where += thisSep;
                        if (needUpper) {
                            where += dialect.upper(tableName + "." + columnName);
                        } else {
                            where += tableName + "." + columnName;
                        }
                        where += " LIKE ?";

                        // The term is read after its fragment is written, keeping parameter order
                        // equal to placeholder order.
                        String compareString = freetext.next();
                        // Upper-cased only when the column expression was wrapped in
                        // dialect.upper, so both sides compare in the same case.
                        if (needUpper && (compareString != null)) {
                            compareString = dialect.toUpperCase(compareString);
                        }

                        // The term is wrapped in '%' on both sides for a contains match; e.g.
                        // "abc" is bound as "%abc%".
                        values.add(new ColumnValue(template, i, new Value("%" + compareString + "%"),
                                documentLinkFormatPool, this, templateResolver, datastorePreferesUnicode));
                        thisSep = " OR ";
                        freetextColumns++;
                    }

                    // text-Search ALSO on captions
                    if (currentType == Value.DOCUMENT_LINK) {
                        // Document-link fields may own a second caption column; the Column object
                        // decides its name.
                        Column column = new Column(template, i, documentLinkFormatPool, this, templateResolver,
                                datastorePreferesUnicode);
                        String capColumn = column.getCaptionColumn();
                        // Without a caption column only the link column itself is searched.
                        if (capColumn != null) {
                            // search for any of the free-text elements
                            Iterator<String> freetext2 = query.getFreetext();
                            // The same terms are matched against the caption column; the parameter
                            // is still built for field index i, the link field.
                            while (freetext2.hasNext()) {

                                // add 'column LIKE ?' expression
                                where += thisSep;
                                if (needUpper) {
                                    where += dialect.upper(tableName + "." + capColumn);
                                } else {
                                    where += tableName + "." + capColumn;
                                }
                                where += " LIKE ?";

                                String compareString = freetext2.next();
                                if (needUpper && (compareString != null)) {
                                    compareString = dialect.toUpperCase(compareString);
                                }
                                // One parameter per caption fragment, added in the same order as
                                // the fragments above.
                                values.add(new ColumnValue(template, i, new Value("%" + compareString + "%"),
                                        documentLinkFormatPool, this, templateResolver, datastorePreferesUnicode));

                                thisSep = " OR ";
                                freetextColumns++;
                            }
                        }
                    }
                }
            }

            // no text searchable column found
            if (freetextColumns == 0) {
                return null;
            }
            where += " ) ";
            // From here on every query expression is appended with AND after the free-text group.
            sep = " AND ";
        }

        // 2nd: user query ------
        // i.e. all query expressions

        // start loop through query expression
        int columns = 0;
        // Each top-level expression is flattened into tokens; flatten receives whether this is the
        // only expression.
        for (int q = 0; q < query.size(); q++) {
            QueryExpression expression = query.get(q);

            // flatten expression into tokens
            List<QueryExpressionToken> tokens = expression.flatten(false, query.size() == 1);

            // start loop through query expression tokens
            for (int t = 0; t < tokens.size(); t++) {

                // The separator is written once per expression, before its first token, so
                // expressions are joined by AND; without free text the first one is only preceded
                // by a space.
                if (t == 0) {
                    where += sep;
                    sep = " AND ";
                }

                // Structural tokens map directly to SQL keywords and brackets; only EXPRESSION
                // tokens add column comparisons and parameters.
                QueryExpressionToken token = tokens.get(t);
                if (token.type == QueryExpressionToken.NOT) {
                    where += " NOT ";
                } else if (token.type == QueryExpressionToken.OPEN) {
                    where += " ( ";
                } else if (token.type == QueryExpressionToken.CLOSE) {
                    where += " ) ";
                } else if (token.type == QueryExpressionToken.AND) {
                    where += " AND ";
                } else if (token.type == QueryExpressionToken.OR) {
                    where += " OR ";
                } else if (token.type == QueryExpressionToken.EXPRESSION) {
                    // The operator byte selects the comparison below; unknown operators are only
                    // rejected in the two-column branch.
                    byte operator = token.queryExpression.operator;

                    // retrieve 1st document type
                    // and its column
                    DocumentTemplate template1;
                    // An expression without document type refers to the template being queried.
                    String documentType1 = token.queryExpression.getDocumentType();
                    if (documentType1 == null) {
                        // the 1st docType is the one we're currently filtering
                        documentType1 = template.getType();
                    }
                    // A missing template is reported as a NullPointerException carrying an
                    // assertion message.
                    template1 = templateResolver.getTemplate(datastoreName, documentType1);
                    if (template1 == null) {
                        throw new NullPointerException(
                                "Assertion failed: document type '" + documentType1 + "' does not exist.");
                    }
                    // The table of the left-hand document type, which may differ from the home
                    // table when the expression joins another type.
                    String tableName1 = tableName(template1, multiClientSystem, multiClientDatastore);
                    String fieldName1 = token.queryExpression.getFieldName();
                    // Parameters built for key fields are flagged with setIsKey so the binding
                    // code can treat them differently.
                    boolean isKey = template1.isKey(fieldName1);
                    int columnIndex1 = template1.getIndex(fieldName1);
                    // getIndex returns -1 for an unknown field name, which is reported as an
                    // assertion failure.
                    if (columnIndex1 == -1) {
                        throw new NullPointerException("Assertion failed: document type '" + documentType1
                                + "' does not have field '" + fieldName1 + "'");
                    }
                    // Non-persistent fields have no column; cannotBuild resets the collected
                    // parameters and tables and the method returns null.
                    if (!template1.getField(columnIndex1).isPersistent()) {
                        // cannot query non-persistent fields...
                        // return value SELECTING NO DOCUMENTS
                        return cannotBuild(values, fromTables, tableName);
                    }
                    // The Column of the left field provides its document link format and caption
                    // column for the branches below.
                    Column column = new Column(template1, columnIndex1, documentLinkFormatPool, this, templateResolver,
                            datastorePreferesUnicode);
                    // Null when the field stores links without a special format.
                    DocumentLinkFormat documentLinkFormat = column.getDocumentLinkFormat();
                    String columnName1 = columnName(template1, columnIndex1);

                    // Two-field expressions compare the left column with a column or document type
                    // on the right, producing join conditions and no parameters.
                    if (token.queryExpression.hasField2()) {
                        // LINKS_TO (->) joins the left link or collection field to the documents
                        // of another type.
                        if (operator == Value.LINKS_TO) {
                            // For LINKS_TO both the target document type and fieldName2 below are
                            // read from getFieldName2, so the right side names a document type,
                            // not a field.
                            String documentType2 = token.queryExpression.getFieldName2();

                            if (documentType2 == null) {
                                throw new NullPointerException("Assertion failed: empty document type.");
                            }

                            DocumentTemplate template2 = templateResolver.getTemplate(datastoreName, documentType2);
                            if (template2 == null) {
                                throw new NullPointerException(
                                        "Assertion failed: document type '" + documentType2 + "' does not exist.");
                            }
                            // Target table name, used for its key columns and added to fromTables
                            // as a joined table.
                            String tableName2 = tableName(template2, multiClientSystem, multiClientDatastore);
                            String fieldName2 = token.queryExpression.getFieldName2();

                            String left = tableName1 + "." + columnName1;

                            DocumentField field1 = template1.getField(fieldName1);
                            // Link fields and collection fields need different join shapes; any
                            // other field type is rejected.
                            if (field1.getType() == Value.DOCUMENT_LINK) {
                                // ***
                                // left: DOCUMENT_LINK
                                // ***

                                if (documentLinkFormat != null) {
                                    // With a simple-key format the link column holds only the
                                    // target key, so it can be compared directly with a key
                                    // column.
                                    if (documentLinkFormat instanceof SimpleKeyDocumentLinkFormat) {
                                        // ***
                                        // simple-key document link format allows simple comparison
                                        // ***

                                        // retrieve name of key field (of right hand side)
                                        int keyIndex = -1;
                                        // Only the first key field of the target type is used, so
                                        // this format supports single-key targets.
                                        for (int f = 0; f < template2.size(); f++) {
                                            if (template2.isKey(f)) {
                                                keyIndex = f;
                                                break;
                                            }
                                        }
                                        // A target type without any key field cannot be joined and
                                        // raises a RuntimeException.
                                        if (keyIndex == -1) {
                                            throw new RuntimeException(
                                                    "Cannot link to document without primary key: -> '" + template2
                                                            + "'");
                                        }
                                        where += " ( ";
                                        where += left + " = " + tableName2 + "." + columnName(template2, keyIndex);

                                        // In multi-client systems the joined rows must also belong
                                        // to the same client.
                                        if (multiClientSystem) {
                                            where += " AND ";
                                            where += tableName1 + "." + CLIENT_COLUMN + " = " + tableName2 + "."
                                                    + CLIENT_COLUMN;
                                        }
                                        where += " ) ";
                                        // Both tables are registered so the caller's FROM clause
                                        // contains them.
                                        fromTables.put(tableName2, tableName2);
                                        fromTables.put(tableName1, tableName1);
                                        columns++;
                                    } else {
                                        // Link formats other than simple-key are not supported for
                                        // joins.
                                        throw new RuntimeException("Unsupported document link format: '"
                                                + documentLinkFormat.getClass() + "'");
                                    }
                                } else {
                                    // ***
                                    // no link format: compare against the full document link
                                    // ***

                                    // we have to compare 'left' against the key parts of 2nd
                                    List<String> keys = new ArrayList<String>();

                                    // for every primary key of the document ...
                                    int keyCount = 0;
                                    // Without a link format the column holds a full link, so the
                                    // expected link text is assembled from the target's key
                                    // columns; e.g. datastore "ds", type "Order" with keys id and
                                    // pos gives concat('^.|ds|Order|2|', Order.id, '|',
                                    // Order.pos).
                                    for (int f = 0; f < template2.size(); f++) {
                                        if (template2.isKey(f)) {
                                            // The '|' literal goes only between key columns, not
                                            // before the first one.
                                            if (keys.size() > 0) {
                                                keys.add("'|'");
                                            }
                                            keys.add(tableName2 + "." + columnName(template2, f));
                                            fromTables.put(tableName2, tableName2);
                                            // keyCount becomes part of the link prefix inserted at
                                            // the front of the list just below.
                                            keyCount++;
                                        }
                                    }

                                    // divider
                                    where += " ( ";

                                    // prepare 'concat'
                                    keys.add(0, "'^.|" + getName() + "|" + fieldName2 + "|" + keyCount + "|'");

                                    where += left + " = " + dialect.concat(keys);
                                    // As in the simple-key case, joined rows are restricted to the
                                    // same client.
                                    if (multiClientSystem) {
                                        where += " AND ";
                                        where += tableName1 + "." + CLIENT_COLUMN + " = " + tableName2 + "."
                                                + CLIENT_COLUMN;
                                    }

                                    // divider
                                    where += " ) ";

                                    // columns is incremented so the expression counts as a usable
                                    // condition.
                                    fromTables.put(tableName1, tableName1);
                                    columns++;
                                }
                            } else if (field1.getType() == Value.COLLECTION) {
                                // ***
                                // left: COLLECTION
                                // ***

                                List<String> keys1 = new ArrayList<String>();
                                // For collections the link of the left document itself is built
                                // from its own key columns, using the same prefix shape as for the
                                // target.
                                int keyCount1 = 0;
                                for (int f = 0; f < template1.size(); f++) {
                                    if (template1.isKey(f)) {
                                        if (keys1.size() > 0) {
                                            keys1.add("'|'");
                                        }
                                        keys1.add(tableName1 + "." + columnName(template1, f));
                                        fromTables.put(tableName1, tableName1);
                                        keyCount1++;
                                    }
                                }
                                // The left prefix uses documentType1, which was defaulted to the
                                // queried type when the expression gave none.
                                keys1.add(0, "'^.|" + getName() + "|" + documentType1 + "|" + keyCount1 + "|'");

                                List<String> keys2 = new ArrayList<String>();
                                // The right-hand link text is built the same way from the target
                                // type's keys.
                                int keyCount2 = 0;
                                for (int f = 0; f < template2.size(); f++) {
                                    if (template2.isKey(f)) {
                                        if (keys2.size() > 0) {
                                            keys2.add("'|'");
                                        }
                                        keys2.add(tableName2 + "." + columnName(template2, f));
                                        fromTables.put(tableName2, tableName2);
                                        keyCount2++;
                                    }
                                }
                                // The target prefix uses fieldName2, which holds the target
                                // document type for LINKS_TO.
                                keys2.add(0, "'^.|" + getName() + "|" + fieldName2 + "|" + keyCount2 + "|'");

                                // The alias key combines the owner link expression and the
                                // collection field name with a newline, so each owner/collection
                                // pair reuses one alias of the collection table.
                                String aliasKey = dialect.concat(keys1) + "\n" + fieldName1;
                                // fromTables doubles as alias registry: alias keys map to
                                // "collectionTable alias" strings instead of a plain table name.
                                String alias = fromTables.get(aliasKey);

                                if (alias == null) {
                                    // A new alias is "s" plus the current map size; e.g. with two
                                    // tables already registered the alias is "s2" and the stored
                                    // value is "<collectionTable> s2".
                                    alias = "s" + fromTables.size();
                                    fromTables.put(aliasKey,
                                            collectionTableName(multiClientSystem) + " " + alias);
                                } else {
                                    // For a known key the alias is the text after the first space
                                    // of the stored "table alias" value.
                                    alias = alias.substring(alias.indexOf(" ") + 1);
                                }

                                // The collection rows, the left table and the right table are all
                                // tied to the same client.
                                if (multiClientSystem) {
                                    where += alias + "." + CLIENT_COLUMN + " = " + tableName1 + "." + CLIENT_COLUMN;
                                    where += " AND ";
                                    where += alias + "." + CLIENT_COLUMN + " = " + tableName2 + "." + CLIENT_COLUMN;
                                    where += " AND ";
                                }

                                where += alias + ".sysDocument = " + dialect.concat(keys1);
                                where += " AND " + alias + ".sysCollection = '" + fieldName1 + "'";
                                where += " AND " + alias + ".sysValue = " + dialect.concat(keys2);
                                // Together the three conditions match collection rows owned by the
                                // left document, in this collection field, whose value is the link
                                // of a right-hand document.
                                columns++;
                            } else {
                                // LINKS_TO on any other field type raises an assertion-style
                                // NullPointerException naming the field and its type.
                                throw new NullPointerException(
                                        "Assertion failed: Operator Value.LINKS_TO (->) is only applicable to DOCUMENT_LINK or COLLECTION. Incorrectly used for field '"
                                                + template1.getType() + "." + fieldName1 + "' of type "
                                                + Value.typeName(field1.getType()));
                            }
                        } else {

                            // ***
                            // General case: We do NOT have a -> expression
                            // ***

                            String documentType2 = token.queryExpression.getDocumentType2();
                            // Without a second document type the right field belongs to the
                            // queried template.
                            if (documentType2 == null) {
                                // the 2nd docType is the one we're currently filtering
                                documentType2 = template.getType();
                            }
                            DocumentTemplate template2 = templateResolver.getTemplate(datastoreName, documentType2);
                            if (template2 == null) {
                                throw new NullPointerException(
                                        "Assertion failed: document type '" + documentType2 + "' does not exist.");
                            }
                            String tableName2 = tableName(template2, multiClientSystem, multiClientDatastore);
                            String fieldName2 = token.queryExpression.getFieldName2();
                            int fieldIndex2 = template2.getIndex(fieldName2);
                            // An unknown right-hand field is reported the same way as an unknown
                            // left-hand field.
                            if (fieldIndex2 == -1) {
                                throw new NullPointerException("Assertion failed: document type '" + documentType2
                                        + "' does not have field '" + fieldName2 + "'");
                            }
                            // A non-persistent right field also abandons the clause through
                            // cannotBuild.
                            if (!template2.getField(fieldIndex2).isPersistent()) {
                                // !!! this query does not return any documents !!!
                                return cannotBuild(values, fromTables, tableName);
                            }
                            String columnName2 = columnName(template2, fieldIndex2);

                            // Both sides are fully qualified columns, so the comparison joins the
                            // two tables without any parameter.
                            String left = tableName1 + "." + columnName1;
                            String right = tableName2 + "." + columnName2;

                            // Comparison operators map directly; for STARTS_WITH, ENDS_WITH and
                            // CONTAINS the right column is the LIKE subject and the left column
                            // becomes the pattern, joined to '%' with '+'.
                            if (operator == Value.EQUAL) {
                                where += left + " = " + right;
                            } else if (operator == Value.NOT_EQUAL) {
                                where += left + " <> " + right;
                            } else if (operator == Value.LESS) {
                                where += left + " < " + right;
                            } else if (operator == Value.LESS_OR_EQUAL) {
                                where += left + " <= " + right;
                            } else if (operator == Value.GREATER) {
                                where += left + " > " + right;
                            } else if (operator == Value.GREATER_OR_EQUAL) {
                                where += left + " >= " + right;
                            } else if (operator == Value.STARTS_WITH) {
                                where += right + " like " + left + " + '%'";
                            } else if (operator == Value.ENDS_WITH) {
                                where += right + " like '%' + " + left;
                            } else if (operator == Value.CONTAINS) {
                                where += right + " like '%' + " + left + " + '%'";
                            } else {
                                // Any other operator byte is rejected with an assertion message.
                                throw new NullPointerException("Assertion failed: operator '" + operator + "' unknown.");
                            }
                            fromTables.put(tableName1, tableName1);
                            fromTables.put(tableName2, tableName2);
                            // Column-to-column comparisons in multi-client systems also require
                            // equal client ids.
                            if (multiClientSystem) {
                                where += " AND ";
                                where += tableName1 + "." + CLIENT_COLUMN + " = " + tableName2 + "." + CLIENT_COLUMN;
                            }
                            columns++;
                        }
                    } else {

                        // Single-field expressions compare a column with a literal value bound as
                        // a parameter.
                        DocumentField field1 = template1.getField(fieldName1);
                        byte type = field1.getType();

                        // Text-matching operators on non-collection fields use LIKE; all other
                        // cases go to the comparison branch below.
                        if (type != Value.COLLECTION && (operator == Value.STARTS_WITH || operator == Value.ENDS_WITH || operator == Value.CONTAINS)) {
                            // Strings, and links without caption column, take the single-column
                            // LIKE branch further down; this branch handles links with a caption
                            // column, and any other type here adds no SQL and no parameter.
                            if (type != Value.STRING && (type != Value.DOCUMENT_LINK || column.getCaptionColumn() != null)) {
                                // A link with caption column matches if either the stored link or
                                // its caption matches the pattern.
                                if (type == Value.DOCUMENT_LINK && column.getCaptionColumn() != null) {
                                    // search in the link column and in its caption column
                                    where += " ( ";
                                    if (needUpper) {
                                        where += dialect.upper(tableName1 + "." + columnName1);
                                    } else {
                                        where += tableName1 + "." + columnName1;
                                    }
                                    where += " LIKE ? OR ";
                                    if (needUpper) {
                                        where += dialect.upper(tableName1 + "." + column.getCaptionColumn());
                                    } else {
                                        where += tableName1 + "." + column.getCaptionColumn();
                                    }
                                    where += " LIKE ?";

                                    // A null query value leaves compareValue empty, which leads to
                                    // the match-everything case for CONTAINS below.
                                    String compareValue = "";
                                    // getValue(null) is only used to test for null; the text is
                                    // then taken from the value converted to the field's type.
                                    if (!ObjectUtils.isNull(token.queryExpression.getValue(null))) {
                                        compareValue = token.queryExpression.getValue(Byte.valueOf(type)).stringValue();
                                        // Escaping happens before the '%' wildcards are added, so
                                        // the wildcards themselves are not escaped.
                                        compareValue = dialect.escape(compareValue);
                                    }

                                    if (needUpper && compareValue != null) {
                                        compareValue = dialect.toUpperCase(compareValue);
                                    }

                                    // convert document link values into the column's link format
                                    if (documentLinkFormat != null) {
                                        // A full link typed by the user is rewritten into the
                                        // column's storage format; text that does not parse as a
                                        // link stays as it is.
                                        compareValue = formatDocumentLink(compareValue, documentLinkFormat);
                                    }

                                    Value queryValue = null;
                                    // For example "ab" is bound as "ab%" for STARTS_WITH and as
                                    // "%ab" for ENDS_WITH.
                                    if (operator == Value.STARTS_WITH) {
                                        queryValue = new Value(compareValue + "%");
                                    } else if (operator == Value.ENDS_WITH) {
                                        queryValue = new Value("%" + compareValue);
                                    } else if (J.isEmpty(compareValue)) {
                                        // An empty CONTAINS value matches every value via '%' and,
                                        // through the added OR, also rows whose link column is
                                        // null.
                                        queryValue = new Value("%");

                                        where += " OR ";
                                        if (needUpper) {
                                            where += dialect.upper(tableName1 + "." + columnName1);
                                        } else {
                                            where += tableName1 + "." + columnName1;
                                        }
                                        where += " " + sql.f(SQL.IS_NULL, "=");
                                    } else {
                                        // A non-empty CONTAINS value is wrapped as "%value%".
                                        queryValue = new Value("%" + compareValue + "%");
                                    }

                                    where += " ) ";

                                    // one value for the link column, one for the caption column
                                    ColumnValue columnValue = new ColumnValue(queryValue, column.isUnicode());
                                    columnValue.setIsKey(isKey);
                                    // The same ColumnValue is added twice because the group
                                    // contains two placeholders, one for the link column and one
                                    // for the caption column.
                                    values.add(columnValue);
                                    values.add(columnValue);
                                    fromTables.put(tableName1, tableName1);

                                    columns++;
                                } else if (type == Value.COLLECTION) {
                                    // add always true 1=1
                                    where += " 1 = 1 ";
                                    columns++;
                                }
                            } else {
                                where += "( ";
                                // Single-column LIKE for strings and for links without a caption
                                // column.
                                if (needUpper) {
                                    where += dialect.upper(tableName1 + "." + columnName1);
                                } else {
                                    where += tableName1 + "." + columnName1;
                                }
                                where += " LIKE ?";

                                Value queryValue = null;
                                String compareValue = "";
                                // Same value preparation as for the caption case: null becomes "",
                                // then escaping and optional upper-casing.
                                if (!ObjectUtils.isNull(token.queryExpression.getValue(null))) {
                                    compareValue = token.queryExpression.getValue(Byte.valueOf(type)).stringValue();
                                    compareValue = dialect.escape(compareValue);
                                }

                                if (needUpper && compareValue != null) {
                                    compareValue = dialect.toUpperCase(compareValue);
                                }

                                // convert document link values into the column's link format
                                if (documentLinkFormat != null) {
                                    // Link values are converted to the column format before
                                    // wildcards are applied.
                                    compareValue = formatDocumentLink(compareValue, documentLinkFormat);
                                }

                                // A wildcard expression matches any value via '%' plus the OR'ed
                                // null test, so null columns match too.
                                if (token.queryExpression.isWildcard()) {
                                    queryValue = new Value("%");

                                    where += " OR ";
                                    if (needUpper) {
                                        where += dialect.upper(tableName1 + "." + columnName1);
                                    } else {
                                        where += tableName1 + "." + columnName1;
                                    }
                                    where += " " + sql.f(SQL.IS_NULL, "=");
                                } else if (StringUtils.isEmpty(compareValue)) {
                                    // An empty value is bound as "" without wildcards, so only
                                    // columns holding exactly the empty string match.
                                    queryValue = new Value("");
                                } else if (operator == Value.STARTS_WITH) {
                                    // Otherwise the operator decides the wildcard placement, e.g.
                                    // "ab" gives "ab%", "%ab" or "%ab%".
                                    queryValue = new Value(compareValue + "%");
                                } else if (operator == Value.ENDS_WITH) {
                                    queryValue = new Value("%" + compareValue);
                                } else {
                                    queryValue = new Value("%" + compareValue + "%");
                                }

                                // do not convert queryValue to field type TEXT
                                ColumnValue columnValue = new ColumnValue(queryValue, column.isUnicode());
                                // The key flag is copied so binding can treat key columns
                                // specially.
                                columnValue.setIsKey(isKey);
                                values.add(columnValue);
                                fromTables.put(tableName1, tableName1);

                                // The closing bracket ends the group that was opened above,
                                // including any OR'ed null test.
                                columns++;
                                where += " )";
                            }
                        } else {

                            // COLLECTION fields are excluded from searches
                            if (type == Value.COLLECTION) {
                                // add always true 1=1
                                where += " 1 = 1 ";
                                // Collection fields have no column of their own, so the expression
                                // is replaced by a condition that is always true and still counts
                                // as a column.
                                columns++;

                            } else {

                                // null value: the dialect builds the null comparison, no parameter
                                if (token.queryExpression.getValue(null).isNull()) {

                                    // Only EQUAL yields "="; every other operator yields "<>", so
                                    // e.g. LESS against null gives the same test as NOT_EQUAL.
                                    String opCode = (operator == Value.EQUAL) ? "=" : "<>";
                                    opCode = (operator == Value.EQUAL) ? "=" : "<>";

                                    // sql.f turns the operator into the dialect's null test; no
                                    // parameter is bound for a null comparison.
                                    opCode = sql.f(SQL.IS_NULL, opCode);

                                    // actually append to where clause
                                    where += tableName1 + "." + columnName1 + " " + opCode;

                                    // The null test counts as a usable condition and registers its
                                    // table.
                                    fromTables.put(tableName1, tableName1);
                                    columns++;

                                } else {

                                    // Operators not listed here, such as the LIKE operators when
                                    // they reach this branch, fall back to "=".
                                    String opCode = "=";
                                    if (operator == Value.EQUAL) {
                                        opCode = "=";
                                    } else if (operator == Value.NOT_EQUAL) {
                                        opCode = "<>";
                                    } else if (operator == Value.LESS) {
                                        opCode = "<";
                                    } else if (operator == Value.LESS_OR_EQUAL) {
                                        opCode = "<=";
                                    } else if (operator == Value.GREATER) {
                                        opCode = ">";
                                    } else if (operator == Value.GREATER_OR_EQUAL) {
                                        opCode = ">=";
                                    }

                                    // An expression without a field name takes the value converted
                                    // for this field's type; if Value.comparable rejects the types
                                    // nothing is appended and nothing is counted.
                                    if (!token.queryExpression.hasField()
                                            || token.queryExpression.getFieldName().length() == 0) {
                                        // no field name given

                                        Value value = token.queryExpression.getValue(type);
                                        // convert types TEXT>DOC, NUMBER->REAL etc
                                        if (Value.comparable(field1.getType(), value.getType())) {
                                            // Converts the value to the column type, e.g. a NUMBER
                                            // compared with a REAL field.
                                            value.convertTo(type);

                                            // actually append to where clause
                                            if (needUpper && (type == Value.STRING)) {
                                                where += dialect.upper(tableName1 + "." + columnName1);
                                            } else {
                                                where += tableName1 + "." + columnName1;
                                            }
                                            where += " " + opCode + " ? ";

                                            // The left table is registered only when a condition
                                            // is actually written.
                                            fromTables.put(tableName1, tableName1);

                                            // avoid runtime-error about too long texts
                                            Integer size = field1.getSize();
                                            // Over-long strings are cut to the field size so
                                            // binding does not fail; e.g. size 10 and a
                                            // 12-character value bind the first 10 characters.
                                            if ((value.getType() == Value.STRING) && (size != null)
                                                    && (value.stringValue() != null)
                                                    && (value.stringValue().length() > size.intValue())) {
                                                value = new Value(value.stringValue().substring(0, size.intValue()));
                                            }

                                            // if query is case insensitive
                                            if (needUpper && (value.getType() == Value.STRING)
                                                    && (value.stringValue() != null)) {
                                                // Upper-casing the value matches the dialect.upper
                                                // wrapped around the column above.
                                                value.setValue(dialect.toUpperCase(value.stringValue()));
                                            }

                                            ColumnValue columnValue = new ColumnValue(value, column.isUnicode());
                                            columnValue.setIsKey(isKey);
                                            values.add(columnValue);
                                            // Counted only after a parameter has been added for
                                            // the placeholder.
                                            columns++;
                                        }
                                    } else {

                                        // field name given
                                        Value value = new Value(token.queryExpression.getValue(type));
                                        // A wildcard "field = #" matches everything via 1 = 1,
                                        // with no parameter and without incrementing columns.
                                        if (token.queryExpression.isWildcard()) {
                                            // do NOT process 'field = #'
                                            where += " 1 = 1 ";
                                        } else {

                                            // convert types NUMBER->REAL etc,
                                            // but text values are not converted to document links
                                            byte thisType = value.getType();
                                            // Plain text compared with a link field keeps its
                                            // STRING type; every other value is converted to the
                                            // field type.
                                            if (!(thisType == Value.STRING && type == Value.DOCUMENT_LINK)) {
                                                value.convertTo(type);
                                            }

                                            // actually append to where clause
                                            if (needUpper && (value.getType() == Value.STRING)) {
                                                where += dialect.upper(tableName1 + "." + columnName1);
                                            } else {
                                                where += tableName1 + "." + columnName1;
                                            }
                                            where += " " + opCode + " ? ";
                                            // The table is registered alongside the placeholder.
                                            fromTables.put(tableName1, tableName1);

                                            // avoid runtime-error about too long texts
                                            Integer size = field1.getSize();
                                            // Truncation applies only when both the field and the
                                            // value are strings and the field has a size.
                                            if ((field1.getType() == Value.STRING) && (value.getType() == Value.STRING)
                                                    && (size != null) && (value.stringValue() != null)
                                                    && (value.stringValue().length() > size.intValue())) {
                                                value = new Value(value.stringValue().substring(0, size.intValue()));
                                            }

                                            // if query is case insensitive
                                            if (needUpper && (value.getType() == Value.STRING)
                                                    && (value.stringValue() != null)) {
                                                // Upper-casing happens after truncation, so the size
                                                // check uses the original characters.
                                                value.setValue(dialect.toUpperCase(value.stringValue()));
                                            }

                                            if (documentLinkFormat != null) {
                                                // When the column has a link format the value is
                                                // turned into a link so the ColumnValue can format
                                                // it with that link format.
                                                value.convertTo(Value.DOCUMENT_LINK);
                                            }

                                            // This ColumnValue receives the link format (possibly
                                            // null) so the bound value matches the column's
                                            // storage form.
                                            ColumnValue columnValue = new ColumnValue(value, documentLinkFormat,
                                                    column.isUnicode());
                                            columnValue.setIsKey(isKey);
                                            values.add(columnValue);

                                            // One parameter and one counted condition per
                                            // comparison.
                                            columns++;
                                        }
                                    }
                                }
                            }

                        }

                    }

                } // end if is query expression
            } // end for tokens of this expression
        } // end for all expressions

        // Expressions were given but none produced a condition, so null is returned as when the
        // clause cannot be built.
        if ((query.size() > 0) && (columns == 0)) {
            return null;
        }

        // May be "" when there is neither free text nor any expression; callers test for empty
        // before adding WHERE.
        return where;
    }

    /**
     * If the compare value of a document link query expression is provided as a full document link,
     * it is reformatted here with the column's link format for comparison with the database value.
     */
    private String formatDocumentLink(String compareValue, DocumentLinkFormat documentLinkFormat) {
        // Only non-empty text is parsed; null and "" are returned unchanged.
        if (documentLinkFormat != null && (compareValue != null) && !compareValue.isEmpty()) {
            try {
                DocumentLink link = new DocumentLink(compareValue);
                // The parsed link is re-rendered in the column's format; a
                // MalformedDocumentLinkException leaves the text as the user typed it.
                compareValue = documentLinkFormat.format(link);
            } catch (MalformedDocumentLinkException e) {
            }
        }
        return compareValue;
    }

    // repairs failure of WHERE clause build in case of unpersistent columns
    private String cannotBuild(List<ColumnValue> values, Map<String, String> fromTables, String tableName) {
        // Parameters collected so far belong to placeholders that will not be used, so they are
        // discarded.
        values.clear();
        fromTables.clear();
        // The home table is put back so the caller can still build a FROM clause for it.
        fromTables.put(tableName, tableName);
        // null signals that no WHERE clause exists for this query.
        return null;
    }

    // creates columns clause and creates list of columns.
    private String columnsClause(boolean multiClientSystem, boolean multiClientDatastore, DocumentTemplate document,
            boolean tableSpecifiers, boolean earlyLoad, boolean forInsert, List<Column> columns,
            List<String> orderByColumns, boolean useCaptionColumns, boolean isCollectionTable, Boolean useDefaultClient,
            FindFields fields) {

        // Produces a comma-separated column list; with tableSpecifiers each name is qualified as
        // table.column.
        String statement = "";
        String sep = " ";

        String tableName = tableName(document, multiClientSystem, multiClientDatastore);

        // System columns appear for full-featured stores and for collection tables; collection
        // tables skip sysUnique and the access columns, so they get at most the client column.
        if (fullFeatured || isCollectionTable) {
            // sysUnique is listed only for inserts, matching the "1" bound first in valuesClause.
            if (forInsert && !isCollectionTable) {
                if (tableSpecifiers) {
                    statement += sep + tableName + ".sysUnique";
                } else {
                    statement += sep + "sysUnique";
                }
                sep = ", ";
            }

            // The access columns follow in the same order as valuesClause binds them: sysAccess,
            // then on insert sysAccessRights.
            if (document.getUseAccessRights() && !isCollectionTable) {
                if (tableSpecifiers) {
                    statement += sep + tableName + "." + ACCESS_COLUMN;
                } else {
                    statement += sep + ACCESS_COLUMN;
                }
                sep = ", ";
                // On insert the old access column is listed too, matched by the literal 'no' in
                // valuesClause.
                if (forInsert) {
                    if (tableSpecifiers) {
                        statement += sep + tableName + "." + ACCESS_COLUMN_OLD;
                    } else {
                        statement += sep + ACCESS_COLUMN_OLD;
                    }
                }
            }

            // In multi-client systems each row carries a client id; callers may force the choice
            // through useDefaultClient.
            if (multiClientSystem) {
                boolean defaultClient = false;
                if (useDefaultClient != null) {
                    defaultClient = useDefaultClient;
                } else {
                    // Without an override, reads of single-client data select the literal '0'
                    // instead of the column, while inserts always list the real column.
                    defaultClient = (!forInsert) && (!multiClientDatastore || !document.getMultiClient());
                }
                if (defaultClient) {
                    // Selecting the literal '0' makes every row report client 0; selectQuery
                    // strips this exact literal plus ", " from a copy of the list.
                    statement += sep + sql.f(SQL.STRING, "0");
                    sep = ", ";
                } else {
                    if (tableSpecifiers) {
                        statement += sep + tableName + "." + CLIENT_COLUMN;
                    } else {
                        statement += sep + CLIENT_COLUMN;
                    }
                    sep = ", ";
                }
            }
        }

        // collect fields
        List<String> fieldNamesSorted = new ArrayList<>();

        // for every column ...
        for (int i = 0; i < document.size(); i++) {

            DocumentField field = document.getField(i);
            // Non-persistent and collection fields never have a column in the document table.
            if (field.isPersistent() && (field.getType() != Value.COLLECTION)) {

                boolean load = false;
                // With FindFields only requested fields are loaded, in template order, and that
                // order is recorded in fieldNamesSorted.
                if (fields != null) {
                    load = fields.contains(field.getName());
                    if (load) {
                        fieldNamesSorted.add(field.getName());
                    }
                } else {
                    // Without FindFields an early load selects only early-load fields, a full load
                    // selects all.
                    load = (!earlyLoad || field.isEarlyLoad());
                }

                if (load) {

                    // columnName applies the configured prefix and censoring, as everywhere else.
                    String columnName = columnName(field);

                    // add in statement ...
                    if (tableSpecifiers) {
                        statement += sep + tableName + "." + columnName;
                        // Columns already selected are removed from orderByColumns, so the later
                        // append for dialects needing ORDER BY columns does not select them twice.
                        if (orderByColumns != null) {
                            orderByColumns.remove(tableName + "." + columnName);
                        }
                    } else {
                        statement += sep + columnName;
                        if (orderByColumns != null) {
                            orderByColumns.remove(columnName);
                        }
                    }
                    sep = ", ";

                    // A Column is collected for each selected field column in SELECT order, for
                    // reading result rows; caption columns do not get an entry of their own.
                    Column column = new Column(document, i, documentLinkFormatPool, this, templateResolver,
                            datastoreUnicode);
                    if (columns != null) {
                        columns.add(column);
                    }

                    // add in statement ...
                    String captionColumn = column.getCaptionColumn();
                    // Caption columns are listed right after their link column when requested,
                    // which insert needs to line up with valuesClause.
                    if (useCaptionColumns && (captionColumn != null)) {
                        if (tableSpecifiers) {
                            statement += sep + tableName + "." + captionColumn;
                            if (orderByColumns != null) {
                                orderByColumns.remove(tableName + "." + captionColumn);
                            }
                        } else {
                            statement += sep + captionColumn;
                            if (orderByColumns != null) {
                                orderByColumns.remove(captionColumn);
                            }
                        }
                    }
                }
            }
        }

        // The FindFields are reordered to the recorded template order so they match the selected
        // columns.
        if (fields != null) {
            fields.reorder(fieldNamesSorted);
        }

        // some dialects require the ORDER BY columns in the SELECT clause, too
        if (dialect.needOrderByColumnsInSelectClause()) {
            // ORDER BY columns not yet selected are appended at the end for dialects that require
            // them in the SELECT list.
            for (int i = 0; ((orderByColumns != null) && (i < orderByColumns.size())); i++) {
                String orderByColumn = orderByColumns.get(i);
                statement += (sep + orderByColumn);
            }
        }

        // The result starts with a space when non-empty and contains no leading keyword.
        return statement;
    }

    // builds UPDATE-like where clause (with key fields) with question marks
    private String whereClause(boolean multiClientSystem, boolean multiClientDatastore, Document document,
            List<ColumnValue> values) {

        // Builds the key condition for one stored document; key parameters are appended to values
        // in placeholder order.
        DocumentTemplate template = document.getTemplate();

        String where = "WHERE";
        String sep = " ";

        String tableName = tableName(template, multiClientSystem, multiClientDatastore);

        // The client condition is written as a literal, and only for full-featured multi-client
        // stores.
        if ((multiClientSystem) && fullFeatured) {
            String clientId = document.getClientId();
            if (!multiClientDatastore || !template.getMultiClient()) {
                // Single-client data is stored under client '0', so that id is used even if the
                // document carries another one.
                clientId = "0";
            }
            where += sep + tableName + "." + CLIENT_COLUMN + " = '" + clientId + "'";
            sep = " AND ";
        }

        // for every column ...
        for (int i = 0; i < template.size(); i++) {
            DocumentField field = template.getField(i);
            // Only persistent, non-collection key fields form the condition, each joined by AND.
            if (field.isKey() && field.isPersistent() && (field.getType() != Value.COLLECTION)) {
                String columnName = columnName(field);

                // add 'column = ?' expression
                Value value = document.getValue(i);
                // The size limit here comes from the document's "Size" property rather than from
                // the template field.
                Value size = document.getProperty(i, "Size");

                // In transfer mode a link key matches either the old-style text by suffix LIKE or
                // the current text by equality, needing two parameters.
                if (value.getType() == Value.DOCUMENT_LINK && documentLinkTransferMode) {
                    where += sep + " ( " + tableName + "." + columnName + " LIKE ?"
                            + " OR " + tableName + "." + columnName + " = ? )";
                    Column column = new Column(template, i, documentLinkFormatPool, this, templateResolver,
                            datastoreUnicode);
                    // The LIKE parameter is "%" followed by the old-style link text, so any prefix
                    // before it is accepted.
                    ColumnValue likeValue = new ColumnValue(
                            new Value("%" + value.documentLinkValue().toString(DocumentLink.OLD_STYLE)), column.isUnicode());
                    likeValue.setIsKey(true);
                    values.add(likeValue);
                    // The equality parameter is the link in its current text form; both parameters
                    // carry the key flag.
                    ColumnValue linkValue = new ColumnValue(new Value(value.documentLinkValue().toString()),
                            column.isUnicode());
                    linkValue.setIsKey(true);
                    values.add(linkValue);
                } else {
                    where += sep + tableName + "." + columnName + " = ?";
                    // avoid runtime-error about too long texts
                    if ((value.getType() == Value.STRING) && (size != null) && (value.stringValue() != null)
                            && (value.stringValue().length() > size.intValue())) {
                        // Same truncation as for inserts, so a truncated stored key is still
                        // found.
                        value = new Value(value.stringValue().substring(0, size.intValue()));
                    }
                    // Ordinary keys are bound through the template-aware ColumnValue so link
                    // formats and unicode settings apply.
                    values.add(new ColumnValue(template, i, value, documentLinkFormatPool, this, templateResolver,
                            datastoreUnicode));
                }
                sep = " AND ";
            }
        }

        return where;
    }

    // gets name of database
    private String getName() {
        return datastoreName;
    }

    // gets table name
    public String tableName(DocumentTemplate template, boolean multiClient, boolean multiClientDatastore) {
        // An explicit SQL name from the template wins; otherwise the name is prefix plus document
        // type, e.g. prefix "t_" and type "Order" give "t_Order".
        String tableName = template.getSQLName();
        if ((tableName == null) || (tableName.length() == 0)) {
            tableName = getTablePrefix(multiClient) + template.getType();
        }
        // Lower-casing applies when configured or when both the system and the datastore are
        // multi-client; e.g. "t_Order" then becomes "t_order".
        if (tableNamesLowerCase || (multiClient && multiClientDatastore)) {
            tableName = tableName.toLowerCase();
        }
        // The censor runs last, so its result is the name used in every statement.
        return statementCensor.censorTableName(tableName);
    }

    private String getTablePrefix(boolean multiClientMode) {
        // Multi-client tables use their own prefix, separate from the single-client one.
        if (multiClientMode) {
            return multiClientTablePrefix;
        } else {
            return singleClientTablePrefix;
        }
    }

    // gets column name    
    public String columnName(DocumentTemplate document, int index) {
        // Shared by the public builders; index must be a valid field index of the template.
        return columnName(document.getField(index));
    }

    private String columnName(DocumentField field) {
        String columnName = field.getSQLName();
        // An explicit SQL name wins; otherwise the column is the column prefix plus the field
        // name, e.g. "c_" and "name" give "c_name".
        if ((columnName == null) || (columnName.length() == 0)) {
            columnName = columnPrefix + field.getName();
        }
        return statementCensor.censorColumnName(columnName);
    }

    // gets name of collection table for sys table
    public String collectionTableName(boolean multiClientMode) {
        // The prefix depends on the client mode; the name itself is built by the overload below.
        String prefix = getSystemPrefix(multiClientMode);
        return collectionTableName(prefix, multiClientMode);
    }

    /**
     *    gets collection table name from a given prefix
     */
    public String collectionTableName(String prefix, boolean multiClient) {
        String collectionsTable = prefix;
        // Single-client collection tables are prefix + "Collections", e.g. "sys" gives
        // "sysCollections"; multi-client ones are the bare prefix.
        if (!multiClient) {
            collectionsTable += "Collections";
        }
        // Multi-client collection table names are always lower-cased, like multi-client document
        // tables.
        if (tableNamesLowerCase || multiClient) {
            collectionsTable = collectionsTable.toLowerCase();
        }
        return collectionsTable;
    }

    public String getColumnPrefix() {
        return columnPrefix;
    }

    // gets the name of the system table
    public String getSystemPrefix(boolean multiClientMode) {
        // Chooses the configured system prefix for the mode; both are "" when not configured.
        if (multiClientMode) {
            return multiClientSystemPrefix;
        } else {
            return singleClientSystemPrefix;
        }
    }

    // gets statement for selecting a document
    public String selectDocument(boolean multiClientSystem, boolean multiClientDatastore, Document document,
            DocumentTemplate template, boolean earlyLoad, List<ColumnValue> values, List<Column> columns) {

        // tableName
        String tableName = tableName(template, multiClientSystem, multiClientDatastore);

        // Qualified columns, no caption columns, no ORDER BY; the key WHERE clause fills values
        // and columnsClause fills columns.
        String statement = null;

        // SELECT
        statement = "SELECT "
                + columnsClause(multiClientSystem, multiClientDatastore, template, true, earlyLoad, false, columns,
                        null, false, false, null, null)
                + " FROM " + tableName + " " + whereClause(multiClientSystem, multiClientDatastore, document, values);
        return statement;
    }

    // gets the order by clause; an empty string means no order by clause
    public String orderByClause(boolean multiClientSystem, boolean multiClientDatastore, DocumentTemplate template,
            Query query, List<String> orderByColumns, boolean tableSpecifiers) {
        Sorting sorting = query.getSorting();
        // No sorting, or a non-descriptive sorting without fields, means no ORDER BY and "" is
        // returned.
        if ((sorting == null) || (!sorting.isDescriptive() && (sorting.size() == 0))) {
            return "";
        }

        String clause = " ORDER BY";
        String sep = " ";
        String tableName = tableName(template, multiClientSystem, multiClientDatastore);
        // homeTableName keeps the queried table because tableName is reused per sort field in the
        // loop below.
        String homeTableName = tableName;

        // Descriptive sorting orders by all persistent descriptive fields in template order.
        if (sorting.isDescriptive()) {

            int found = 0;
            // for every column ...
            for (int i = 0; i < template.size(); i++) {
                DocumentField field = template.getField(i);
                // Collection fields are never sortable since they have no column.
                if (field.isPersistent() && field.isDescriptive() && (field.getType() != Value.COLLECTION)) {
                    String columnName = columnName(template, i);
                    if (tableSpecifiers) {
                        clause += sep + tableName + "." + columnName;
                        orderByColumns.add(tableName + "." + columnName);
                    } else {
                        clause += sep + columnName;
                        orderByColumns.add(columnName);
                    }
                    sep = ", ";
                    found++;
                }
            }
            // With no descriptive field the key fields are used instead.
            if (found == 0) {
                // secondary attempt: order by key fields
                for (int i = 0; i < template.size(); i++) {
                    if (template.isKey(i)) {
                        String columnName = columnName(template, i);
                        if (tableSpecifiers) {
                            clause += sep + tableName + "." + columnName;
                            orderByColumns.add(tableName + "." + columnName);
                        } else {
                            clause += sep + columnName;
                            orderByColumns.add(columnName);
                        }
                        sep = ", ";
                        found++;
                    }
                }
            }
            // With neither descriptive nor key fields there is nothing to sort by and the clause
            // is dropped.
            if (found == 0) {
                // tertiary attempt: could not find any key field / descriptive / persistent field
                // We do NOT order.
                clause = "";
            }
        } else {
            // create ORDER BY from sorting
            for (int i = 0; i < sorting.size(); i++) {
                // A sort field may be written "Type.field" to sort by a column of another, joined
                // type.
                String fieldname = sorting.getFieldName(i);
                // Reset per field so an unqualified name is never given the table of the previous
                // field.
                tableName = null;
                DocumentTemplate templ = template;
                if (fieldname.indexOf(".") != -1) {
                    String templateName = fieldname.substring(0, fieldname.indexOf("."));
                    fieldname = fieldname.substring(fieldname.indexOf(".") + 1);
                    templ = templateResolver.getTemplate(datastoreName, templateName);
                    // An unknown type leaves templ null and the field is skipped below.
                    if (templ != null) {
                        tableName = tableName(templ, multiClientSystem, multiClientDatastore);
                    }
                }
                if ((templ == null) || (templ.getType(fieldname) == Value.COLLECTION)) {
                    // Skipped fields add nothing to the clause or to orderByColumns.
                    continue; // unknown template or collection field: not sortable
                }
                String columnName = columnName(templ, templ.getIndex(fieldname));
                // Qualified sort fields always use their own table; unqualified ones use the home
                // table only when tableSpecifiers is set.
                if (tableName != null) {
                    clause += sep + tableName + "." + columnName;
                    orderByColumns.add(tableName + "." + columnName);
                } else {
                    if (tableSpecifiers) {
                        clause += sep + homeTableName + "." + columnName;
                        orderByColumns.add(homeTableName + "." + columnName);
                    } else {
                        clause += sep + columnName;
                        orderByColumns.add(columnName);
                    }
                }
                if (!sorting.isAscending(i)) {
                    // Only descending fields are marked; ascending is the SQL default.
                    clause += " DESC";
                }
                sep = ", ";
            }
            // If every sort field was skipped sep was never changed, so the bare " ORDER BY" is
            // discarded.
            if (" ".equals(sep)) {
                clause = "";
            }
        }
        return clause;
    }

    // gets SET clause for UPDATE
    private String setClause(boolean multiClientSystem, boolean multiClientDatastore, Document document,
            DocumentTemplate template, List<ColumnValue> values, Set<String> updateHints) {

        String statement = "";
        String sep = " ";

        // The table prefix before SET columns is only used by dialects that require it.
        String tableName = tableName(template, multiClientSystem, multiClientDatastore);

        // some dialects need the table name in front of the column
        String table = dialect.useTableNameInUpdate() ? (tableName + ".") : "";

        if (fullFeatured) {
            // Access rights are always rewritten on update; a document without rights gets
            // AccessManager's defaults, bound as the first parameter.
            if (document.getUseAccessRights()) {
                statement += sep + table + ACCESS_COLUMN + " = ?";
                IndividualAccessRights accessRights = document.getAccessRights();
                if (accessRights == null) {
                    accessRights = AccessManager.createDefaultRights(document);
                }
                values.add(new ColumnValue(new Value(accessRights.format()), false));
                sep = ", ";
                // The old access column is set to the literal 'no', so it needs no parameter.
                statement += sep + table + ACCESS_COLUMN_OLD + " = 'no'";
            }

            // The client id is written into the row as a literal, '0' for single-client data, as
            // in the key WHERE clause.
            if ((multiClientSystem)) {
                String clientId = document.getClientId();
                if (!multiClientDatastore || !template.getMultiClient()) {
                    clientId = "0";
                }
                statement += sep + table + CLIENT_COLUMN + " = '" + clientId + "'";
                sep = ", ";
            }
        }

        // for every column ...
        int templateSize = template.size();
        // The loop stops at the shorter of document and template so template indexes stay valid.
        for (int i = 0; (i < document.size()) && (i < templateSize); i++) {
            // Key fields are left out of SET because they identify the row in the WHERE clause.
            if (document.isPersistent(i) && !document.isKey(i) && (document.getType(i) != Value.COLLECTION)) {
                Value value = document.getValue(i);
                boolean isKey = template.isKey(i);
                // updateHints restricts the update to the named fields; null means every field.
                if ((updateHints == null) || updateHints.contains(document.getName(i))) {
                    String columnName = columnName(template, i);

                    // null-value (or Value of type NUL): put null into db
                    if ((value == null) || value.isNull()) {
                        // A null value is still bound through a placeholder so the column is set
                        // to NULL.
                        statement += (sep + table + columnName + " = ?");
                        values.add(new ColumnValue(template, i, value, documentLinkFormatPool, this, templateResolver,
                                datastoreUnicode));
                        sep = ", ";
                        // The caption column, if any, directly follows its link column in SET and
                        // in values.
                        statement = updateCapColumn(value, template, i, statement, sep, table, document, isKey, values);
                    } else {

                        // update column
                        statement += sep + table + columnName + " = ?";
                        sep = ", ";

                        // The length limit comes from the document's "Size" property for this
                        // field.
                        Value size = document.getProperty(i, "Size");
                        // avoid runtime-error about too long texts
                        if ((value.getType() == Value.STRING) && (size != null) && (value.stringValue() != null)
                                && (value.stringValue().length() > size.intValue())) {
                            value = new Value(value.stringValue().substring(0, size.intValue()));
                        }
                        // Parameters are added in the same order as their placeholders.
                        values.add(new ColumnValue(template, i, value, documentLinkFormatPool, this, templateResolver,
                                datastoreUnicode));

                        statement = updateCapColumn(value, template, i, statement, sep, table, document, isKey, values);
                    }
                }
            }
        }
        return statement;
    }

    private String updateCapColumn(Value value, DocumentTemplate template, int i, String statement, String sep,
            String table, Document document, boolean isKey, List<ColumnValue> values) {
        // Only link values can have a caption column; other values leave the statement unchanged.
        if (value.getType() == Value.DOCUMENT_LINK) {
            Column column = new Column(template, i, documentLinkFormatPool, this, templateResolver, datastoreUnicode);
            String captionColumn = column.getCaptionColumn();
            if (captionColumn != null) {
                // sep is already ", " here because the link column was written first.
                statement += (sep + table + captionColumn + " = ?");

                // get new caption for document link
                value = new Value(translator.getCaption(document.documentLinkValue(i), false));
                // Captions longer than 255 characters are cut to 255, the width createTable gives
                // caption columns.
                if ((value != null) && J.notEmpty(value.stringValue()) && (value.stringValue().length() > 255)) {
                    value = new Value(value.stringValue().substring(0, 255));
                }

                // The caption parameter inherits the key flag of its link field.
                ColumnValue columnValue = new ColumnValue(value, column.isUnicode());
                columnValue.setIsKey(isKey);
                values.add(columnValue);
            }
        }
        return statement;
    }

    // gets statement for inserting a document
    public String insert(boolean multiClientSystem, boolean multiClientDatastore, Document document,
            DocumentTemplate template, List<ColumnValue> values, List<Column> columns) {

        String tableName = tableName(template, multiClientSystem, multiClientDatastore);

        // The column list and the VALUES list are built by separate methods that must emit system
        // columns, fields and caption columns in the same order and with the same filters.
        return "INSERT INTO " + tableName + " ( "
                + columnsClause(multiClientSystem, multiClientDatastore, template, false, false, true, columns, null,
                        true, false, null, null)
                + " ) " + "VALUES" + " ( " + valuesClause(multiClientSystem, multiClientDatastore, template, document,
                        values)
                + " ) ";
    }

    // gets values clauses while creating list of values
    private String valuesClause(boolean multiClientSystem, boolean multiClientDatastore, DocumentTemplate template,
            Document document, List<ColumnValue> values) {

        String statement = "";
        String sep = " ";

        // system columns
        if (fullFeatured) {
            // The first placeholder pairs with sysUnique and is bound to "1".
            statement += sep + " ?";
            values.add(new ColumnValue(new Value("1"), true));
            sep = ", ";

            // The access placeholder and the literal 'no' pair with sysAccess and sysAccessRights
            // in the column list.
            if (template.getUseAccessRights()) {
                statement += sep + " ?";
                IndividualAccessRights accessRights = document.getAccessRights();
                if (accessRights == null) {
                    accessRights = AccessManager.createDefaultRights(document);
                }
                // Missing rights fall back to AccessManager's defaults, as for updates.
                values.add(new ColumnValue(new Value(accessRights.format()), true));
                sep = ", ";
                statement += sep + " 'no'";
            }

            if (multiClientSystem) {
                String clientId = document.getClientId();
                if (!multiClientDatastore || !template.getMultiClient()) {
                    clientId = "0";
                }
                // The client id is inserted as a literal, '0' for single-client data.
                statement += sep + " '" + clientId + "'";
                sep = ", ";
            }

        }

        // for every column ...
        for (int i = 0; i < template.size(); i++) {
            DocumentField field = template.getField(i);
            // Same filter as columnsClause (persistent, non-collection), keeping positions
            // aligned.
            if (field.isPersistent() && (template.getType(i) != Value.COLLECTION)) {
                Value value = document.getValue(i);
                statement += (sep + " ?");
                // Key flag for the caption parameter below, taken from the document.
                boolean isKey = document.isKey(i);

                Integer size = field.getSize();
                // avoid runtime-error about too long texts
                if ((value.getType() == Value.STRING) && (size != null) && (value.stringValue() != null)
                        && (value.stringValue().length() > size.intValue())) {
                    // Over-long strings are cut to the template field size before binding.
                    value = new Value(value.stringValue().substring(0, size.intValue()));
                }
                values.add(new ColumnValue(template, i, value, documentLinkFormatPool, this, templateResolver,
                        datastoreUnicode));
                sep = ", ";

                // A caption placeholder follows each link column that has a caption column,
                // matching columnsClause with caption columns enabled.
                if (template.getType(i) == Value.DOCUMENT_LINK) {
                    Column column = new Column(template, i, documentLinkFormatPool, this, templateResolver,
                            datastoreUnicode);
                    String captionColumn = column.getCaptionColumn();
                    if (captionColumn != null) {
                        statement += (sep + " ?");

                        // get new caption for document link
                        value = new Value(translator.getCaption(document.documentLinkValue(i), false));
                        // Captions are cut to the 255-character caption column width.
                        if ((value != null) && J.notEmpty(value.stringValue()) && (value.stringValue().length() > 255)) {
                            value = new Value(value.stringValue().substring(0, 255));
                        }

                        ColumnValue columnValue = new ColumnValue(value, column.isUnicode());
                        columnValue.setIsKey(isKey);

                        values.add(columnValue);
                    }
                }
            }
        }

        // Returns only the inner VALUES list; insert adds the brackets.
        return statement;
    }

    // gets statement for updating a document.
    // with updateHints, only the hinted fields are written.
    public String update(boolean multiClientSystem, boolean multiClientDatastore, Document document,
            DocumentTemplate template, List<ColumnValue> values, Set<String> updateHints) {

        String tableName = tableName(template, multiClientSystem, multiClientDatastore);
        // setClause runs first so its parameters precede the key parameters added by the WHERE
        // clause, matching placeholder order.
        String setClause = setClause(multiClientSystem, multiClientDatastore, document, template, values, updateHints);

        // only return statement when there are values (i.e. changed data)
        if (values.size() > 0) {
            // The WHERE clause adds the key parameters after the SET parameters already in values.
            return "UPDATE " + tableName + " SET " + setClause + " "
                    + whereClause(multiClientSystem, multiClientDatastore, document, values);
        }
        // null tells the caller there is nothing to update.
        return null;
    }

    // deletes document
    public String delete(boolean multiClientSystem, boolean multiClientDatastore, Document document,
            DocumentTemplate template, List<ColumnValue> values) {
        String tableName = tableName(template, multiClientSystem, multiClientDatastore);
        // Key parameters for the WHERE clause are appended to values.
        return "DELETE FROM " + tableName + " "
                + whereClause(multiClientSystem, multiClientDatastore, document, values);
    }

    /**
     *  Returns true when in document link transfer mode
     */
    public boolean getDocumentLinkTransferMode() {
        return documentLinkTransferMode;
    }

    /**
     *  Sets the document link transfer mode
     */
    public void setDocumentLinkTransferMode(boolean documentLinkTransferMode) {
        // Changes the statements built afterwards: link keys and collection lookups then match
        // both link forms.
        this.documentLinkTransferMode = documentLinkTransferMode;
    }

    // gets a select statement for loading collection values.
    public String loadCollections(boolean multiClientSystem, Document document, String collectionTableName) {

        // Transfer mode binds two sysDocument parameters, one per link form.
        if (documentLinkTransferMode) {
            // also match the document link in its other format
            String statement = "SELECT sysType, sysValue, sysCollection, sysCaption FROM " + collectionTableName
                    + " WHERE ( sysDocument = ? OR sysDocument = ? )";
            // Collection rows are limited to the document's client by a literal.
            if (multiClientSystem) {
                statement += " AND " + CLIENT_COLUMN + " = '" + document.getClientId() + "'";
            }
            // Rows come grouped by collection and in index order, so collections can be rebuilt in
            // sequence.
            statement += " ORDER BY sysCollection, sysIndex";
            return statement;
        } else {
            // normal SELECT STATEMT
            String statement = "SELECT sysType, sysValue, sysCollection, sysIndex FROM " + collectionTableName
                    + " WHERE sysDocument = ?";
            if (multiClientSystem) {
                statement += " AND " + CLIENT_COLUMN + " = '" + document.getClientId() + "'";
            }
            // ORDER BY keeps the collection order
            statement += " ORDER BY sysCollection, sysIndex";
            return statement;
        }
    }

    // bulk loads collections
    public String bulkLoadCollections(boolean multiClientSystem, ClientAccess clientAccess, String documentType,
            String externalDatastoreName, String collectionTableName, boolean thisXref) {

        // start with client id
        String statement = "SELECT ";
        // The client column is selected first so rows of different clients can be told apart.
        if (multiClientSystem) {
            statement += CLIENT_COLUMN + ", ";
        }

        statement += "sysDocument, sysType, sysValue, sysCollection, sysIndex" + " FROM " + collectionTableName;

        // restrict to all documents of one type
        String localDatastoreName = getName();
        // A non-empty external name makes the statement load collections of another datastore's
        // documents.
        if (J.notEmpty(externalDatastoreName)) {
            // fetch data of an external datastore
            localDatastoreName = externalDatastoreName;
        }

        // Transfer mode accepts the older '//.:datastore/type/' form and the '|'-separated form of
        // owner links.
        if (getDocumentLinkTransferMode()) {
            // match old style and new style document links
            statement += (" WHERE (" + " sysDocument LIKE '//.:" + localDatastoreName + "/" + documentType + "/%'");
            // Dialects that cannot use '^' in LIKE get '_' at that position, the single-character
            // wildcard.
            statement += (" OR sysDocument LIKE '" + (dialect.canHandleCaretInLike() ? '^' : '_') + ".|"
                    + localDatastoreName + "|" + documentType + "|%'" + " )");
        } else {
            // Without transfer mode, xref loading applies no owner filter.
            if (!thisXref) {
                statement += (" WHERE sysDocument LIKE '" + (dialect.canHandleCaretInLike() ? '^' : '_') + ".|"
                        + localDatastoreName + "|" + documentType + "|%'");
            }
        }

        // client restriction
        if (multiClientSystem) {
            // AND is used only if a WHERE was written above; otherwise the client condition starts
            // the WHERE.
            statement += (getDocumentLinkTransferMode() || !thisXref) ? " AND " : " WHERE ";
            String clientMask = clientAccess.getAccessMask();
            // A mask with '*' becomes a LIKE pattern, e.g. "1*" gives LIKE '1%'; otherwise an
            // exact match.
            if (clientMask.indexOf('*') != -1) {
                statement += (CLIENT_COLUMN + " LIKE '" + clientMask.replace('*', '%') + "'");
            } else {
                statement += (CLIENT_COLUMN + " = '" + clientMask + "'");
            }
        }

        // Ordered by client, owner, collection and index so each document's collections arrive
        // together and in order.
        statement += " ORDER BY ";
        if (multiClientSystem) {
            statement += CLIENT_COLUMN + ", ";
        }
        statement += "sysDocument, sysCollection, sysIndex";
        return statement;
    }

    // builds a statement to perform a query.
    public String selectQuery(boolean multiClientSystem, boolean multiClientDatastore, Query query, boolean earlyLoad,
            DocumentTemplate loadTemplate, List<Column> columns, String fromClause, String clientWhereClause,
            String whereClause, String unflaggedWhereClause, FindFields fields) {

        // ORDER BY clause, collecting its columns
        List<String> orderByColumns = new ArrayList<String>();
        // ORDER BY is built first because it fills orderByColumns, which columnsClause prunes and,
        // for some dialects, appends to SELECT.
        String orderByClause = orderByClause(multiClientSystem, multiClientDatastore, loadTemplate, query,
                orderByColumns, true);

        // columns clause: not a collection table
        String columnsClause = columnsClause(multiClientSystem, multiClientDatastore, loadTemplate, true, earlyLoad,
                false, columns, orderByColumns, false, false, null, fields);

        // start building it
        String statement = "SELECT ";

        // distinct: remove duplicate rows (if possible)
        if (query.getDistinct()) {
            // DISTINCT is added only when the query asks for it.
            statement += "DISTINCT ";
        }

        // columns clause (SELECT)
        statement += columnsClause;

        // FROM table...
        statement += (" FROM " + fromClause);

        // sep starts as WHERE and becomes AND after the first non-empty part, so empty parts never
        // leave a dangling keyword.
        String sep = " WHERE";

        // Client restriction first, then the unflagged condition, then the query condition.
        if (J.notEmpty(clientWhereClause)) {
            statement += (sep + clientWhereClause);
            sep = " AND";
        }

        if (J.notEmpty(unflaggedWhereClause)) {
            statement += (sep + unflaggedWhereClause);
            sep = " AND";
        }

        if (J.notEmpty(whereClause)) {
            // The query condition is bracketed so its ORs cannot escape the ANDs before it.
            statement += (sep + " ( " + whereClause + " ) ");
        }

        // group by expressions
        String remove = sql.f(SQL.STRING, "0") + ", ";
        String groupClause = columnsClause;
        groupClause = StringUtils.change(remove, "", groupClause);

        // order by
        statement += orderByClause;

        // The FROM part comes from the caller, built from the fromTables map filled by the
        // where-clause methods.
        return statement;
    }

    // inserts collections (one at a time, so they can be read via streams and send to DB while reading.)
    public String insertCollections(boolean multiClientSystem, Document document, String collectionTableName) {
        // One row per collection entry; callers bind five parameters per execution.
        String statement = "INSERT INTO " + collectionTableName + " ( ";
        if (multiClientSystem) {
            statement += CLIENT_COLUMN + ", ";
        }
        statement += " sysDocument, sysCollection, sysIndex, sysType, sysValue )" + " VALUES ( ";
        if (multiClientSystem) {
            statement += ("'" + document.getClientId() + "', ");
        }
        // Placeholder order is sysDocument, sysCollection, sysIndex, sysType, sysValue; the client
        // id is a literal.
        statement += " ?, ?, ?, ?, ? )";
        return statement;
    }

    // deletes all collections of a document
    public String deleteCollections(boolean multiClientSystem, Document document, String collectionTableName) {
        // Transfer mode needs two owner parameters, one for each link form.
        if (getDocumentLinkTransferMode()) {

            String statement = "DELETE FROM " + collectionTableName + " WHERE ( sysDocument = ?" + " OR sysDocument = ?"
                    + " )";
            if (multiClientSystem) {
                statement += " AND " + CLIENT_COLUMN + " = '" + document.getClientId() + "'";
            }
            return statement;
        } else {
            String statement = "DELETE FROM " + collectionTableName + " WHERE sysDocument = ?";
            if (multiClientSystem) {
                statement += " AND " + CLIENT_COLUMN + " = '" + document.getClientId() + "'";
            }
            return statement;
        }
    }

    // deletes a single collection
    public String deleteCollection(boolean multiClientSystem, Document document) {
        // In transfer mode the collection name is the third parameter, after both owner link
        // forms.
        if (getDocumentLinkTransferMode()) {
            String statement = "DELETE FROM " + collectionTableName(multiClientSystem) + " WHERE ( sysDocument = ? "
                    + " OR sysDocument = ?" + ") AND sysCollection = ?";
            if (multiClientSystem) {
                statement += " AND " + CLIENT_COLUMN + " = '" + document.getClientId() + "'";
            }
            return statement;
        } else {
            String statement = "DELETE FROM " + collectionTableName(multiClientSystem)
                    + " WHERE sysDocument = ? AND sysCollection = ?";
            if (multiClientSystem) {
                statement += " AND " + CLIENT_COLUMN + " = '" + document.getClientId() + "'";
            }
            return statement;
        }
    }

    // deletes a single collection entry
    public String deleteCollectionEntry(boolean multiClientSystem, Document document) {
        // Removes one entry, identified by owner, collection name and index.
        String statement = "DELETE FROM " + collectionTableName(multiClientSystem)
                + " WHERE sysDocument = ? AND sysCollection = ? AND sysIndex = ?";
        if (multiClientSystem) {
            statement += " AND " + CLIENT_COLUMN + " = '" + document.getClientId() + "'";
        }
        return statement;
    }

    // gets statement for creating a table
    public String createTable( boolean multiClientSystem, boolean multiClientDatastore,
            DocumentTemplate template, boolean isCollectionTable ) {

        String tableName = tableName(template, multiClientSystem, multiClientDatastore);

        // The table name is computed here so the overload can also be used with an explicit name.
        return createTable(multiClientSystem, multiClientDatastore, template, tableName, isCollectionTable);
    }

    // gets statement for creating a table
    public String createTable(boolean multiClientSystem, boolean multiClientDatastore, DocumentTemplate template,
            String tableName, boolean isCollectionTable) {
        String statement = "CREATE TABLE " + tableName + " (";
        String sep = "";

        // The NULL/NOT NULL texts come from sql.f so each database gets its own syntax.
        String NULL_SPECIFIER = sql.f(SQL.NULL, "");
        String NOT_NULL_SPECIFIER = sql.f(SQL.NOT_NULL, "");

        // sysNoTs column in MySQL tables
        if (!isCollectionTable && fullFeatured && sql.isMySql()) {
            // Only full-featured MySQL document tables get the one-character sysNoTs column.
            statement += (sep + "\n  " + NO_TIMSTAMP_COLUMN + " "
                    + dialect.getColumnType(Value.STRING, 1, false) + " " + NULL_SPECIFIER);
            sep = ",";
        }

        if (fullFeatured) {
            if (!isCollectionTable && multiClientSystem) {
                // The client column is 10 characters wide, NOT NULL, and later becomes the first
                // primary-key column.
                statement += (sep + "\n  " + CLIENT_COLUMN + " "
                        + dialect.getColumnType(Value.STRING, 10, false) + " " + NOT_NULL_SPECIFIER);
                sep = ",";
            }

            if (!isCollectionTable) {
                // sysUnique is a nullable 20-character string column.
                statement += (sep + "\n  sysUnique "
                        + dialect.getColumnType(Value.STRING, 20, false) + " " + NULL_SPECIFIER);
                sep = ",";
            }

            if (!isCollectionTable && template.getUseAccessRights()) {
                // Access columns are NOT NULL, so every insert and update writes them.
                statement += (sep + "\n  " + ACCESS_COLUMN + " "
                        + dialect.getColumnType(Value.STRING, ACCESS_COLUMN_LENGTH, false) + " " + NOT_NULL_SPECIFIER);
                sep = ",";
                statement += (sep + "\n  " + ACCESS_COLUMN_OLD + " "
                        + dialect.getColumnType(Value.STRING, 20, false) + " " + NOT_NULL_SPECIFIER);
            }

            if (!isCollectionTable) {
                // Creation and change audit columns exist only in full-featured document tables.
                statement += (sep + "\n  sysCreated "
                        + dialect.getColumnType(Value.DATETIME, 0, false) + " " + NULL_SPECIFIER);
                sep = ",";
            }

            if (!isCollectionTable) {
                statement += (sep + "\n  sysCreatedBy "
                        + dialect.getColumnType(Value.INTEGER, 0, false) + " " + NULL_SPECIFIER);
                sep = ",";
            }

            if (!isCollectionTable) {
                statement += (sep + "\n  sysChanged "
                        + dialect.getColumnType(Value.DATETIME, 0, false) + " " + NULL_SPECIFIER);
                sep = ",";
            }

            if (!isCollectionTable) {
                statement += (sep + "\n  sysChangedBy "
                        + dialect.getColumnType(Value.INTEGER, 0, false) + " " + NULL_SPECIFIER);
                sep = ",";
            }
        }

        // for every column ...
        for (int i = 0; i < template.size(); i++) {

            DocumentField field = template.getField(i);
            // Each field decides separately whether it uses a unicode column type.
            boolean unicode = UnicodeColumns.isUnicode(datastoreUnicode, template, field.getName());

            if (field.isPersistent() && (field.getType() != Value.COLLECTION)) {
                byte datatype = field.getType();
                int size = 0;
                // Default widths are 255 for strings and 120 for links, 0 for other types; a field
                // size overrides them.
                if (field.getType() == Value.STRING) {
                    size = 255;
                    if (field.getSize() != null) {
                        size = field.getSize().intValue();
                    }
                } else if (field.getType() == Value.DOCUMENT_LINK) {
                    size = 120;
                    if (field.getSize() != null) {
                        size = field.getSize().intValue();
                    }
                }

                String columnName = columnName(template, i);

                // Key columns are NOT NULL because they form the primary key.
                String NULL = template.isKey(i) ? NOT_NULL_SPECIFIER : NULL_SPECIFIER;

                statement += (sep + "\n  " + columnName + " "
                        + dialect.getColumnType(datatype, size, unicode) + " " + NULL);
                sep = ",";

                if (field.getType() == Value.DOCUMENT_LINK) {
                    Column column = new Column(template, i, documentLinkFormatPool, this, templateResolver,
                            datastoreUnicode);
                    String captionsColumn = column.getCaptionColumn();
                    if (captionsColumn != null) {
                        // The caption column follows its link column: a nullable 255-character
                        // string sharing the field's unicode setting.
                        statement += (sep + "\n  " + column.getCaptionColumn() + " "
                                + dialect.getColumnType(Value.STRING, 255, unicode) + " " + NULL_SPECIFIER);
                        sep = ",";
                    }
                }
            }
        }

        // add primary key(s)
        statement += ",\n  " + sql.f(SQL.PRIMARYKEY, tableName) + " (";
        // The primary key is the client column (for full-featured multi-client document tables)
        // followed by all non-collection key fields.
        sep = "";

        if (!isCollectionTable && fullFeatured && multiClientSystem) {
            statement += sep + "\n    " + CLIENT_COLUMN;
            sep = ",";
        }

        // for every column ...
        for (int i = 0; i < template.size(); i++) {
            // Key fields are listed in template order.
            if (template.isKey(i) && (template.getType(i) != Value.COLLECTION)) {
                String columnName = columnName(template, i);
                statement += sep + "\n    " + columnName;
                sep = ",";
            }
        }

        // Closes the key list and then the column list.
        statement += "\n  )\n)";
        return statement;
    }

    /**
     * Gets statement to append a column to a table
     * @param isCaptionColumn the field is the name of a caption column, not of a template field
     */
    public String alterTableAddColumn(boolean multiClientSystem, boolean multiClientDatastore, DocumentTemplate template,
            String field, boolean isCaptionColumn) {
        String tableName = tableName(template, multiClientSystem, multiClientDatastore);

        String statement = "ALTER TABLE " + tableName + " ADD ";
        // Some dialects need the added column definition in brackets.
        if (dialect.useBracketsInAddColumn()) {
            statement += "( ";
        }

        byte type = 0;

        int size = 0;
        // Caption column names are used as passed; other names are censored, and template fields
        // get their full column name further down.
        String columnName = isCaptionColumn ? field : censorColumn(field);

        boolean isKey = false; // The system fields are not keys

        // May be null for system column names; it is only used in the final branch for template
        // fields.
        DocumentField documentField = template.getField(field);

        // sysUnique and both access columns are all added with ACCESS_COLUMN_LENGTH as their
        // width.
        if (field.equals("sysUnique") || field.equals(ACCESS_COLUMN) || field.equals(ACCESS_COLUMN_OLD)) {
            type = Value.STRING;
            size = ACCESS_COLUMN_LENGTH;
        } else if (field.equals(NO_TIMSTAMP_COLUMN)) {
            type = Value.STRING;
            size = 1;
        } else if (field.equals("sysCreated") || field.equals("sysChanged")) {
            type = Value.DATETIME;
        } else if (field.equals("sysCreatedBy") || field.equals("sysChangedBy")) {
            type = Value.INTEGER;
        } else if (field.equals("sysCaption") && tableName.equals(collectionTableName(multiClientSystem))) {
            type = Value.STRING;
            size = 255;

        } else if (field.equals(CLIENT_COLUMN)) {
            type = Value.STRING;
            size = 10;

        } else if (isCaptionColumn) {
            // Caption columns are 255-character strings, as in createTable.
            type = Value.STRING;
            size = 255;
        } else {
            type = documentField.getType();

            // Template fields use the same default widths as createTable: 255 for strings, 120 for
            // links.
            if (type == Value.STRING) {
                size = 255;
                if (documentField.getSize() != null) {
                    size = documentField.getSize().intValue();
                }
            } else if (type == Value.DOCUMENT_LINK) {
                size = 120;
                if (documentField.getSize() != null) {
                    size = documentField.getSize().intValue();
                }
            }

            int i = template.getIndex(field);
            columnName = columnName(template, i);
            // Only template fields can be keys and thus NOT NULL; system and caption columns stay
            // nullable.
            isKey = template.isKey(i);
        }

        // A collection field has no column, so the statement ends after ADD without a definition.
        if (type != Value.COLLECTION) {

            boolean unicode = UnicodeColumns.isUnicode(datastoreUnicode, template, field);
            String NULL = isKey ? sql.f(SQL.NOT_NULL, "") : sql.f(SQL.NULL, "");
            // The column definition is placed on its own line after ADD.
            statement += "\n\t" + columnName + " " + dialect.getColumnType(type, size, unicode) + " " + NULL;
        }

        if (dialect.useBracketsInAddColumn()) {
            statement += ") ";
        }
        statement += "\n";

        return statement;
    }

    /**
     * Gets statement to drop a column from a table
     */
    public String alterTableDropColumn(boolean multiClientSystem, boolean multiClientDatastore,
            DocumentTemplate template, String field) {
        String tableName = tableName(template, multiClientSystem, multiClientDatastore);
        String statement = "ALTER TABLE " + tableName + " DROP COLUMN ";

        int i = template.getIndex(field);
        // The field must exist in the template, as its index is used directly.
        String columnName = columnName(template, i);

        statement += "\n\t" + columnName;
        statement += "\n";

        return statement;
    }

    /**
     * censor a column name, if necessary
     */
    public String censorColumn(String column) {
        // Applies the same censoring as columnName, for callers holding raw names.
        return statementCensor.censorColumnName(column);
    }

    /**
     * Gets the drop table statement.
     * @param template template
     * @return statement
     */
    public String dropTable(DocumentTemplate template, boolean multiClientMode, boolean multiClientDatastore) {
        String tableName = tableName(template, multiClientMode, multiClientDatastore);
        return dropTable(tableName);
    }

    /**
     * drops the table
     * @param tableName name of the table
     * @return statement
     */
    public String dropTable(String tableName) {
        // The name is used as given, without prefixing or censoring.
        return "DROP TABLE " + tableName;
    }

    /**
     * Gets statement for deleting all rows from a table. Only deletes documents of the given client and mandator mode.
     * @param multiClientSystem    whether the system table is a multi client table
     * @param multiClientDatastore whether tables of this datastore are multiclient tables
     * @param clientAccess         client
     * @param template             document type
     * @return String
     */
    public String deleteAll(boolean multiClientSystem, boolean multiClientDatastore, ClientAccess clientAccess,
            DocumentTemplate template) {

        // tableName
        String tableName = tableName(template, multiClientSystem, multiClientDatastore);
        // WHERE is always written, so a condition always follows.
        String statement = "DELETE FROM " + tableName + " WHERE ";

        if (multiClientSystem) {
            String clientMask = clientAccess.getAccessMask();
            // A multi-client access mask uses LIKE with '*' mapped to '%'; otherwise the mask is
            // matched exactly.
            if (clientAccess.isMultiClient()) {
                statement += (" " + tableName + "." + CLIENT_COLUMN + " LIKE '" + clientMask.replace('*', '%') + "'");
            } else {
                statement += (" " + tableName + "." + CLIENT_COLUMN + " = '" + clientMask + "'");
            }
        } else {
            // Single-client tables get the always-true " 1=1" so every row is deleted.
            statement += " 1=1";
        }
        return statement;
    }

    /**
     * Gets statement for copying all rows of the source template's table into the target template's table.
     * Field names and types must be identical in both templates for this to work.
     * @param multiClientSystem    whether the system table is a multi client table
     * @param multiClientDatastore whether tables of this datastore are multiclient tables
     * @param sourceTemplate       source document type
     * @param targetTemplate       target document type
     * @return statement
     */
    public String copyAll(boolean multiClientSystem, boolean multiClientDatastore, DocumentTemplate sourceTemplate,
            DocumentTemplate targetTemplate) {

        // tableName
        String oldTableName = tableName(sourceTemplate, multiClientSystem, multiClientDatastore);
        String newTableName = tableName(targetTemplate, multiClientSystem, multiClientDatastore);

        // Both lists are built as collection-table lists, so no sysUnique or access columns; with
        // identical fields the target and source column lists line up position by position,
        // including caption columns.
        return "INSERT INTO " + newTableName + " ( "
                + columnsClause(multiClientSystem, multiClientDatastore, targetTemplate, false, false, true, null, null,
                        true, true, null, null)
                + " )" + " SELECT "
                + columnsClause(multiClientSystem, multiClientDatastore, sourceTemplate, false, false, false, null,
                        null, true, true, null, null)
                + " FROM " + oldTableName;
    }

    /**
     * Gets statement for copying data from a single mandator table to a multi mandator table.
     * @param multiClientDatastore whether tables of this datastore are multiclient tables
     * @param template             document type
     * @param isCollectionTable    whether the collection table is copied
     * @return statement
     */
    public String migrate2MultiClient(boolean multiClientDatastore, DocumentTemplate template,
            boolean isCollectionTable) {

        // tableName
        String oldTableName = isCollectionTable ? collectionTableName(false)
                : tableName(template, false, multiClientDatastore);
        // The old table is named in single-client mode and the new one in multi-client mode, so
        // the prefixes and lower-casing differ.
        String newTableName = isCollectionTable ? collectionTableName(true)
                : tableName(template, true, multiClientDatastore);

        String statement = "INSERT INTO " + newTableName + " ( ";
        // sysAccessRights is prepended to the target list and paired with the literal 'no' in the
        // SELECT.
        if (fullFeatured && template.getUseAccessRights() && !isCollectionTable) {
            statement += ACCESS_COLUMN_OLD + ", ";
        }
        statement += (columnsClause(true, multiClientDatastore, template, false, false, false, null, null, true,
                isCollectionTable, Boolean.valueOf(false), null) + " )" + " SELECT ");
        if (fullFeatured && template.getUseAccessRights() && !isCollectionTable) {
            statement += "'no', ";
        }
        // Otherwise both lists hold the same columns in the same order, keeping INSERT and SELECT
        // aligned.
        statement += columnsClause(true, multiClientDatastore, template, false, false, false, null, null, true,
                isCollectionTable, Boolean.valueOf(true), null) + " FROM " + oldTableName;
        return statement;
    }

    /**
     * Gets statement for copying collection table content between clients.
     * @param multiClientDatastore whether tables of this datastore are multiclient tables
     * @param template             document type
     * @param sourcePrefix         system prefix of source
     * @param targetPrefix         system prefix of target
     * @param dataPrefix           prefix of the sysDocument values to copy
     * @return statement
     */
    public String copyBetweenMultiClient(boolean multiClientDatastore, DocumentTemplate template, String sourcePrefix,
            String targetPrefix, String dataPrefix) {

        // tableName
        String sourceTableName = collectionTableName(sourcePrefix, true);
        String targetTableName = collectionTableName(targetPrefix, true);

        // The target lists sysClientId and the source selects '0' in its place, so copied rows get
        // client 0; only source rows whose sysDocument starts with dataPrefix are copied.
        return "INSERT INTO " + targetTableName + " ( "
                + columnsClause(true, multiClientDatastore, template, false, false, false, null, null, true, true,
                        Boolean.valueOf(false), null)
                + " )" + " SELECT "
                + columnsClause(true, multiClientDatastore, template, false, false, false, null, null, true, true,
                        Boolean.valueOf(true), null)
                + " FROM " + sourceTableName + " WHERE sysDocument LIKE '" + dataPrefix + "%'";
    }

    /**
     * Gets statement for  'INSERT INTO MyTypeXRef SELECT * FROM sysCollections'
     * @param xrefTemplate    xref template
     * @param targetTableName the XRef table
     * @param parentTemplate  the parent template
     * @return the insert statement
     */
    public String copyToXref(DocumentTemplate xrefTemplate, String targetTableName, DocumentTemplate parentTemplate) {

        // Owner-link prefix of documents of the parent type in this datastore, also used by
        // deleteFromSysCollections.
        String dataPrefix = "^.|" + datastoreName + "|" + parentTemplate.getType() + "|";

        // get source columns clause
        String columnsClauseSource = columnsClause(true, true, xrefTemplate, false, false, false, null, null, true,
                true, false, null);
        // In the source list sysDocument is replaced by the dialect's substring of it starting at
        // position 3 plus the prefix length.
        columnsClauseSource = StringUtils.replace(columnsClauseSource, "sysDocument",
                dialect.substring("sysDocument", 3 + dataPrefix.length()));

        // Both lists keep sysClientId, since useDefaultClient is false, so client ids are copied
        // unchanged.
        String columnsClauseTarget = columnsClause(true, true, xrefTemplate, false, false, false, null, null, true,
                true, false, null);

        // create statement
        return "INSERT INTO " + targetTableName + " ( " + columnsClauseTarget + " )" + " SELECT "
                + columnsClauseSource + " FROM " + multiClientSystemPrefix + " WHERE sysDocument LIKE '" + dataPrefix
                + "%'";
    }

    /**
     * Gets statement for deleting collection table content of a datastore and document type.
     * @param parentTemplate document type
     * @return statement
     */
    public String deleteFromSysCollections(DocumentTemplate parentTemplate) {
        // compare copyToXref
        String dataPrefix = "^.|" + datastoreName + "|" + parentTemplate.getType() + "|";
        // Deletes the rows selected by copyToXref, using the same prefix and table.
        return "DELETE FROM " + multiClientSystemPrefix + " WHERE sysDocument LIKE '" + dataPrefix + "%'";
    }

    /**
     * Gets statement for deleting collection table content of a datastore and document type .
     * @param template     document type
     * @param sourcePrefix system prefix of the collection table
     * @param dataPrefix   prefix of the sysDocument values to delete
     * @return statement
     */
    public String deleteFromMultiClient(DocumentTemplate template, String sourcePrefix, String dataPrefix) {

        // tableName
        String sourceTableName = collectionTableName(sourcePrefix, true);
        // The table comes from the given prefix in multi-client form, so it is lower-cased.
        return "DELETE FROM " + sourceTableName + " WHERE sysDocument LIKE '" + dataPrefix + "%'";
    }

    /**
     * This method builds a SQL query to find collections where sysDocument begins with '//'.
     */
    public String checkLegacyDocumentLinks(boolean multiClient) {
        // Finds collection rows whose owner link still uses the '//' form.
        return "SELECT sysDocument FROM " + collectionTableName(multiClient) + " WHERE sysDocument LIKE '//%'";
    }

    /**
     * Whether all table names have to be in lower-case.
     * @param multiClient whether multi client tables are meant
     * @return boolean
     */
    public boolean getTableNamesLowerCase(boolean multiClient) {
        // Multi-client always implies lower-case names, as in collectionTableName.
        return tableNamesLowerCase || multiClient;
    }

    /**
     * Gets statement for copying sysAccessRights to sysAccess.
     */
    public String updateAccessColumn(boolean multiClientSystem, boolean multiClientDatastore,
            DocumentTemplate template) {
        String tableName = tableName(template, multiClientSystem, multiClientDatastore);

        // UPDATE table SET sysAccess = sysAccessRights
        return "UPDATE " + tableName + " SET " + ACCESS_COLUMN + " = " + ACCESS_COLUMN_OLD;
    }

    /**
     * Gets statement to change the column type of a field to DATETIME.
     */
    public String convertTimestamp2Datetime(boolean multiClientSystem, boolean multiClientDatastore,
            DocumentTemplate template, DocumentField field) {

        String tableName = tableName(template, multiClientSystem, multiClientDatastore);

        String NULL_SPECIFIER = sql.f(SQL.NULL, "");
        String NOT_NULL_SPECIFIER = sql.f(SQL.NOT_NULL, "");

        // name
        String columnName = columnName(field);
        // Key fields keep NOT NULL when the column type changes.
        String NULL = field.isKey() ? NOT_NULL_SPECIFIER : NULL_SPECIFIER;

        // ALTER TABLE tableName CHANGE xxx xxx DATETIME
        return "ALTER TABLE " + tableName + " CHANGE " + columnName + " " + columnName + " DATETIME"
                + " " + NULL;
    }

    /**
     * Gets statement to change the column type of a field.
     * @param newType the new column type
     */
    public String fixTimestamp(boolean multiClientSystem, boolean multiClientDatastore, DocumentTemplate template,
            DocumentField field, String newType) {

        String tableName = tableName(template, multiClientSystem, multiClientDatastore);

        String NULL_SPECIFIER = sql.f(SQL.NULL, "");
        String NOT_NULL_SPECIFIER = sql.f(SQL.NOT_NULL, "");

        // name
        String columnName = columnName(field);
        // The key check goes through the template by field name here.
        String NULL = template.isKey(field.getName()) ? NOT_NULL_SPECIFIER : NULL_SPECIFIER;

        // ALTER TABLE tableName CHANGE xxx xxx newType
        return "ALTER TABLE " + tableName + " CHANGE " + columnName + " " + columnName + " " + newType + " "
                + NULL;
    }

    /**
     * Gets statement to find out whether a column exists.
     */
    public String columnExists(String tableName, String columnName) {
        // WHERE 1 = 0 returns no rows; the statement only succeeds if table and column exist, so
        // running it tests existence.
        return "SELECT " + columnName + " FROM " + tableName + " WHERE 1 = 0";
    }

    /**
     * Gets statement to find out whether a table exists.
     */
    public String tableExists(String tableName) {
        return "SELECT * FROM " + tableName + " WHERE 1 = 0";
    }

    /**
     * Gets statement to replace null values of a column.
     */
    public String replaceNulls(boolean multiClientSystem, boolean multiClientDatastore, DocumentTemplate template,
            String columnName, String replacement) {

        String tableName = tableName(template, multiClientSystem, multiClientDatastore);

        // The replacement is written as a string literal through sql.f; only rows where the column
        // is null are changed.
        return "UPDATE " + tableName + " SET " + columnName + " = " + sql.f(SQL.STRING, replacement) + " WHERE "
                + columnName + " " + sql.f(SQL.IS_NULL, "=");
    }

    /**
     * Gets statement for updating a set of fields in all rows of a table.
     * @param multiClientSystem    whether the system table is a multi client table
     * @param multiClientDatastore whether tables of this datastore are multiclient tables
     * @param template             document type
     * @param values               new values by field name
     * @param columnValues         list of statement column values
     * @return statement
     */
    public String updateAllRows(boolean multiClientSystem, boolean multiClientDatastore, DocumentTemplate template,
            Map<String, Value> values, List<ColumnValue> columnValues) {

        String tableName = tableName(template, multiClientSystem, multiClientDatastore);
        // Parameters are collected into columnValues in SET order.
        String setClause = setClause(multiClientSystem, multiClientDatastore, template, values, columnValues);

        // There is no WHERE clause, so every row of the table is updated.
        return "UPDATE " + tableName + " SET " + setClause;
    }

    /**
     * Gets statement for updating fields.
     */
    private String setClause(boolean multiClientSystem, boolean multiClientDatastore, DocumentTemplate template,
            Map<String, Value> values, List<ColumnValue> columnValues) {

        String statement = "";
        String sep = " ";

        String tableName = tableName(template, multiClientSystem, multiClientDatastore);

        // some dialects need the table name in front of the column
        String table = dialect.useTableNameInUpdate() ? (tableName + ".") : "";

        // for every field ...
        for (Map.Entry<String, Value> entry : values.entrySet()) {
            String fieldName = entry.getKey();
            Value value = entry.getValue();
            // The field must exist; the checks below reject fields that cannot be updated.
            DocumentField field = template.getField(fieldName);
            int index = template.getIndex(fieldName);

            // Non-persistent, key and collection fields raise a RuntimeException instead of
            // producing SQL.
            if (!field.isPersistent()) {
                throw new RuntimeException("Field '" + template.getType() + "." + fieldName + "' is not persistent");
            }
            if (field.isKey()) {
                throw new RuntimeException(
                        "Cannot update primary key field '" + template.getType() + "." + fieldName + "'");
            }
            if (field.getType() == Value.COLLECTION) {
                throw new RuntimeException(
                        "Cannot update field of type COLLECTION: " + template.getType() + "." + fieldName);
            }
            String columnName = columnName(template, index);

            // null-value (or Value of type NUL): put null into db
            if ((value == null) || value.isNull()) {
                // Null values are still bound so the column is set to NULL.
                statement += (sep + table + columnName + " = ?");
                columnValues.add(new ColumnValue(template, index, value, documentLinkFormatPool, this, templateResolver,
                        datastoreUnicode));
                sep = ", ";
            } else {

                // update column
                statement += sep + table + columnName + " = ?";
                sep = ", ";

                // The size limit comes from the field's "Size" property here, not from the
                // document.
                Value size = field.getProperty("Size");
                // avoid runtime-error about too long texts
                if ((value.getType() == Value.STRING) && (size != null) && (value.stringValue() != null)
                        && (value.stringValue().length() > size.intValue())) {
                    // Over-long strings are cut before binding, e.g. size 5 and "abcdefg" bind
                    // "abcde".
                    value = new Value(value.stringValue().substring(0, size.intValue()));
                }
                columnValues.add(new ColumnValue(template, index, value, documentLinkFormatPool, this, templateResolver,
                        datastoreUnicode));

                // update documentLink caption, if any
                if (value.getType() == Value.DOCUMENT_LINK) {
                    Column column = new Column(template, index, documentLinkFormatPool, this, templateResolver,
                            datastoreUnicode);
                    String captionColumn = column.getCaptionColumn();
                    if (captionColumn != null) {
                        // Each link value also updates its caption column, with the caption
                        // placeholder right after the link column.
                        statement += (sep + table + captionColumn + " = ?");

                        // get new caption for document link
                        value = new Value(translator.getCaption(value.documentLinkValue(), false));
                        // Captions are cut to 255 characters to fit the caption column.
                        if ((value != null) && J.notEmpty(value.stringValue()) && (value.stringValue().length() > 255)) {
                            value = new Value(value.stringValue().substring(0, 255));
                        }
                        ColumnValue columnValue = new ColumnValue(value, column.isUnicode());
                        columnValue.setIsKey(template.isKey(fieldName));
                        columnValues.add(columnValue);
                    }
                }
            }
        }
        return statement;
    }

    /**
     * Gets the xref table name of a template.
     * @param template the xref template
     * @return table name
     * @see DatastoreConfiguration#getXrefPrefix
     */
    public String collectionTableName(DocumentTemplate template) {
        String tableName = template.getSQLName();
        // An explicit SQL name wins; otherwise the xref prefix is put in front of the type name.
        if ((tableName == null) || (tableName.length() == 0)) {
            tableName = xrefPrefix + template.getType();
        }
        // Xref table names are always lower-cased before censoring.
        tableName = tableName.toLowerCase();
        return statementCensor.censorTableName(tableName);
    }

    /**
     * Gets statement that strips the document link prefix of the target type from a link column,
     * leaving only the key.
     * @return statement
     */
    public String makeSimpleLinks(DocumentTemplate template, DocumentTemplate targetTemplate, DocumentField field,
            boolean multiClientMode, boolean multiClientDatastore) {

        // example: ^.|admin|Register|MyDocumentId
        String dataPrefix = "^.|" + targetTemplate.getDatastore() + "|" + targetTemplate.getType() + "|";
        String tableName = tableName(template, multiClientMode, multiClientDatastore);
        String columnName = columnName(field);
        // The new value is the column's substring starting at the prefix length plus 3.
        String substringClause = dialect.substring(columnName, dataPrefix.length() + 3);

        return "UPDATE " + tableName + " SET " + columnName + " = " + substringClause + " WHERE "
                + columnName + " LIKE '" + dataPrefix + "%'";
    }

    /**
     * Gets statement that clears caption columns whose link column is null.
     * @return statement
     */
    public String fixNotEmptyCapColumns(DocumentTemplate template, boolean multiClientMode, boolean multiClientDatastore,
            String captionColumn, DocumentField field) {

        String tableName = tableName(template, multiClientMode, multiClientDatastore);
        String columnName = columnName(field);
        // Both null tests come from sql.f, with "=" for IS NULL and "<>" for the negated form.
        String isNull = sql.f(SQL.IS_NULL, "=");
        String isNotNull = sql.f(SQL.IS_NULL, "<>");

        // Sets the caption to the sql.f string form of null wherever the link column is null but
        // the caption is not.
        return "UPDATE " + tableName + " SET " + captionColumn + " = " + sql.f(SQL.STRING, null)
                + " WHERE " + columnName + " " + isNull + " AND " + captionColumn + " " + isNotNull;
    }

    /**
     * Gets the datastore name.
     * @return datastore name
     */
    public String getDatastoreName() {
        return datastoreName;
    }

    /**
     * Gets statement to drop an index.
     */
    public String dropIndex(boolean multiClientSystem, boolean multiClientDatastore, DocumentTemplate template,
            String indexName) {
        // determine table name
        String tableName = tableName(template, multiClientSystem, multiClientDatastore);
        // The drop syntax depends on the database: Oracle names only the index, SQL Server adds ON
        // table, all others use ALTER TABLE ... DROP INDEX.
        if (sql.isOracle()) {
            // DROP INDEX indexName
            return "DROP INDEX " + indexName;
        }
        if (sql.isMssql()) {
            // DROP INDEX indexName ON tableName
            return "DROP INDEX " + indexName + " ON " + tableName;
        }
        return "ALTER TABLE " + tableName + " DROP INDEX " + indexName;
    }

    /**
     * Gets statement to create an index.
     */
    public String createIndex(boolean multiClientSystem, boolean multiClientDatastore, DocumentTemplate template,
            String indexName, List<String> fieldNames) {

        String tableName = tableName(template, multiClientSystem, multiClientDatastore);

        String statement = "CREATE INDEX " + indexName + " ON " + tableName + " (";
        String sep = "";

        // For multi-client data the client column leads the index.
        if (multiClientDatastore && multiClientSystem) {
            statement += (sep + CLIENT_COLUMN);
            sep = ", ";
        }

        Iterator<String> fieldNamesI = fieldNames.iterator();
        while (fieldNamesI.hasNext()) {
            String fieldName = fieldNamesI.next();

            DocumentField field = template.getField(fieldName);
            // An unknown field is logged and only that field is left out; the statement is still
            // built from the remaining fields.
            if (field == null) {
                BsmLogger.logger
                        .fatal("Warning: Index " + indexName + " in template " + template.getType()
                                + " refers to non existing field " + fieldName + ". Will skip this index.");
                continue;
            }

            String columnName = columnName(field);
            // Fields are indexed in the order given by the caller.
            statement += (sep + columnName);
            sep = ", ";
        }

        statement += " )";
        return statement;
    }

    /**
     * Gets statement to drop a unique constraint.
     */
    public String dropUniqueConstraint(boolean multiClientSystem, boolean multiClientDatastore,
            DocumentTemplate template, String constraintName) {
        String tableName = tableName(template, multiClientSystem, multiClientDatastore);
        // The constraint name is used as given.
        return "ALTER TABLE " + tableName + " DROP CONSTRAINT " + constraintName;
    }

    /**
     * Gets statement to create an unique constraint.
     */
    public String createUniqueConstraint(boolean multiClientSystem, boolean multiClientDatastore,
            DocumentTemplate template, String constraintName, List<String> fieldNames) {

        String tableName = tableName(template, multiClientSystem, multiClientDatastore);

        String statement = "ALTER TABLE " + tableName + " ADD CONSTRAINT " + constraintName + " UNIQUE" + " (";
        String sep = "";

        // The client column leads the constraint, so uniqueness holds per client.
        if (multiClientDatastore && multiClientSystem) {
            statement += (sep + CLIENT_COLUMN);
            sep = ", ";
        }

        Iterator<String> fieldNamesI = fieldNames.iterator();
        while (fieldNamesI.hasNext()) {
            String fieldName = fieldNamesI.next();

            DocumentField field = template.getField(fieldName);
            // Unknown fields are logged and left out, as in createIndex.
            if (field == null) {
                BsmLogger.logger
                        .fatal("Warning: Unique constraint " + constraintName + " in template " + template.getType()
                                + " refers to non existing field " + fieldName + ". Will skip this index.");
                continue;
            }

            String columnName = columnName(field);
            statement += (sep + columnName);
            sep = ", ";
        }

        statement += " )";
        return statement;
    }

    /**
     * Gets a WHERE (part) to select unflagged records.
     * @return null if no unflagged selection is needed.
     */
    public String unflaggedWhereClause(DocumentTemplate template, boolean multiClientSystem,
            boolean multiClientDatastore, Map<String, String> fromTables) {

        String where = null;

        // Templates without a flag field need no condition, and null is returned.
        String flagField = Flags.getFlagField(template);
        if (flagField != null) {

            String tableName = tableName(template, multiClientSystem, multiClientDatastore);
            // The table is registered so the caller's FROM clause contains it.
            fromTables.put(tableName, tableName);

            String columnName = columnName(template.getField(flagField));
            String opCode = sql.f(SQL.IS_NULL, "=");

            where = " ( " + tableName + "." + columnName + " " + opCode + " OR " + tableName + "." + columnName
                    + " = ' ' )";
        }

        // The non-null result starts with a space and its condition is bracketed, ready for
        // selectQuery to join with AND.
        return where;
    }
}
