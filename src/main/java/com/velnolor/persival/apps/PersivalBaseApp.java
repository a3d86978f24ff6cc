/*
 * Stores a model's field values by name as Wert objects, marks some names as keys or history
 * fields, and turns a query and a document template into SQL WHERE and ORDER BY text. Subclasses
 * map document types and fields to tables and columns through getTableName and getColumnName, and
 * override read, write, delete and check, which return 0 here. init sets the read connection,
 * makes the given write connection the transaction, sets company, language and user, then calls
 * preinit and postinit in that order. getWriteConnection prefers the transaction connection and
 * otherwise opens and caches one through Peril, which closeWriteConnection commits and hands back.
 * Errors and hints build up as "field#message" lines.
 */
package com.velnolor.persival.apps;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.datastore.QueryExpressionToken;
import com.cyteto.v20.datastore.util.QueryUtils;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.NoSuchPathException;
import com.cyteto.v20.document.template.impl.SimpleFieldPath;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.FixDateTime;
import com.velnolor.persival.Peril;
import com.velnolor.persival.data.FormatWertFor;
import com.velnolor.persival.data.FormatWertForPROGRESS;
import com.velnolor.persival.data.Wert;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Needed for new Boolean(...) and Class.newInstance(), both deprecated on the platform.
 */
@SuppressWarnings("deprecation")
public abstract class PersivalBaseApp implements PersivalApp {
  /**
   * Also decides which formatter is used, see setReadConnection.
   */
  Connection readConnection = null;

  /**
   * Opened lazily by getWriteConnection and cleared again by closeWriteConnection.
   */
  Connection writeConnection = null;

  /**
   * While non-null, getWriteConnection returns this instead of writeConnection.
   */
  Connection transConnection = null;

  /**
   * Keys are exact-case names; only the special name "isnormalquery" is matched ignoring case, and
   * it is never stored here. As a Hashtable it rejects null names and values, which is why null
   * values are replaced by an empty Wert before put.
   */
  Hashtable<String, Wert> valueNameMatrix = null;

  /**
   * Holds only TRUE entries, because setKey removes a name rather than storing false.
   */
  Hashtable<String, Boolean> nameKeyMatrix = null;

  /**
   * Filled by addValue when history is true; names are never removed.
   */
  Set<String> historyNames = null;

  /**
   * Built up by addError as one "field#message" line per call.
   */
  public String errorMess = "";

  public String hintMess = "";

  protected String modelName = "BaseModel";

  protected String userLanguage = null;

  protected String companyLanguage = null;

  protected String company = null;

  protected String userName = null;

  /**
   * Replaced in setReadConnection when a formatter class exists for the database product.
   */
  protected FormatWertFor formatter = new FormatWertForPROGRESS();

  /**
   * The three collections are created here so every method can use them without null checks until
   * finalize clears them.
   */
  public PersivalBaseApp() {
    valueNameMatrix = new Hashtable<String, Wert>();
    nameKeyMatrix = new Hashtable<String, Boolean>();
    historyNames = new HashSet<String>();
  }

  /**
   * Returns false for a null or empty name; "isnormalquery" in any case is accepted with true but
   * not stored. A null value becomes Wert(false) when the current value is logical, otherwise an
   * empty Wert, so a logical field stays logical: with "active" holding a logical value,
   * setValue("active", null) stores Wert(false).
   */
  public boolean setValue(String iName, Wert iValue) {
    if (iName == null || iName.length() == 0) return false;
    if (iName.equalsIgnoreCase("isnormalquery")) return true;

    if (iValue == null) {
      Wert w = getValue(iName);
      // type 3: logical
      if (w != null && w.getType() == Wert.TYPE_LOGICAL) iValue = new Wert(false);
      else iValue = new Wert();
    }
    valueNameMatrix.put(iName, iValue);
    return true;
  }

  /**
   * Exact-case lookup, so "isnormalquery" gives false even though getValue answers for it.
   */
  public boolean hasValue(String iName) {
    return valueNameMatrix.containsKey(iName);
  }
  /**
   * Gives null for names not stored; "isnormalquery" yields a fresh empty-string Wert on each
   * call. A null name throws NullPointerException on equalsIgnoreCase.
   */
  public Wert getValue(String iName) {
    if (iName.equalsIgnoreCase("isnormalquery")) return new Wert("");
    return valueNameMatrix.get(iName);
  }
  /**
   * Throws NullPointerException for a name not stored, since get returns null before getType.
   */
  public int getDataType(String iName) {
    if (iName.equalsIgnoreCase("isnormalquery")) return Wert.TYPE_CHARACTER;
    return valueNameMatrix.get(iName).getType();
  }

  /**
   * Only names that already have a value can be marked; true marks the name, false drops the mark,
   * and an unknown name returns false with nothing changed.
   */
  protected boolean setKey(String iName, boolean iAction) {
    if (valueNameMatrix.containsKey(iName)) {
      if (iAction) nameKeyMatrix.put(iName, new Boolean(true));
      else nameKeyMatrix.remove(iName);
      return true;
    }
    return false;
  }

  public boolean addValue(String iName, String iValue) {
    return addValue(iName, new Wert(iValue), false);
  }
  public boolean addValue(String iName, String iValue, boolean history) {
    return addValue(iName, new Wert(iValue), history);
  }
  public boolean addValue(String iName, Wert iValue) {
    return addValue(iName, iValue, false);
  }
  /**
   * Unlike setValue it neither checks the name nor treats "isnormalquery" specially; a null name
   * makes the Hashtable throw.
   */
  public boolean addValue(String iName, Wert iValue, boolean history) {
    if (iValue == null) iValue = new Wert();
    valueNameMatrix.put(iName, iValue);
    if (history) historyNames.add(iName);
    return true;
  }
  /**
   * Names never marked, or unmarked again, give false.
   */
  public boolean getKey(String iName) {
    Boolean key = nameKeyMatrix.get(iName);
    return key != null && key.booleanValue();
  }
  /**
   * Returns the Hashtable's live key view, so removing a name through it also removes its value.
   */
  public Set<String> keySetProperties() {
    if (valueNameMatrix != null) return valueNameMatrix.keySet();
    return new HashSet<String>();
  }
  /**
   * One name per line, in the Hashtable's own order, which is not the insertion order.
   */
  public String listProperties() {
    String retVal = "";
    for (String key : valueNameMatrix.keySet()) {
      retVal += key + "\n";
    }
    return "" + retVal;
  }
  /**
   * Walks the value names and keeps those marked as key, one per line.
   */
  public String listKeyProperties() {
    String retVal = "";
    for (String key : valueNameMatrix.keySet()) {
	  Boolean iBool = nameKeyMatrix.get(key);
	  if (iBool != null && iBool) retVal += key + "\n";
	}
    return "" + retVal;
  }

  public Connection getReadConnection() {
    return readConnection;
  }

  /**
   * The formatter class name is the fixed prefix plus the database product name from the metadata,
   * so a product reported as "PROGRESS" loads FormatWertForPROGRESS. Any failure, such as a null
   * connection, a metadata error or no such class, is swallowed and the previous formatter stays,
   * while the connection itself is still stored.
   */
  public void setReadConnection(Connection iCon) {
    readConnection = iCon;
    try {
      String dbProd = readConnection.getMetaData().getDatabaseProductName();
      String dbFormatter = "com.velnolor.persival.data.FormatWertFor" + dbProd;
	  Class<?> fClass = Class.forName(dbFormatter);
      formatter = (FormatWertFor) fClass.newInstance();
    } catch (Exception e) {}
  }

  /**
   * A transaction connection wins; otherwise the cached write connection is reused, or opened
   * through Peril on first use.
   */
  public Connection getWriteConnection()
  {
    if (transConnection != null) return transConnection;
    if (writeConnection == null)
      writeConnection = Peril.openWriteConnection(this);
    return writeConnection;
  }
  /**
   * Deregisters this object from Peril and drops all references before the platform finalizer
   * runs.
   */
  protected void finalize() throws java.lang.Throwable {
    Peril.deRegister(this);
    writeConnection = null;
    readConnection = null;
    transConnection = null;
    valueNameMatrix = null;
    nameKeyMatrix = null;
    errorMess = null;
    hintMess = null;
    modelName = null;
    userLanguage = null;
    companyLanguage = null;
    company = null;
    userName = null;
    formatter = null;
    super.finalize();
  }
  public void setWriteConnection(Connection iCon) {
  }

  /**
   * A non-null transaction first commits and returns any cached write connection, so writes go
   * only through the transaction. Passing null only clears transConnection, like
   * removeTransaction.
   */
  public void setTransaction(Connection iCon) {
    transConnection = iCon;
    if (transConnection != null)
      closeWriteConnection();
  }
  /**
   * The next getWriteConnection then opens a separate write connection through Peril.
   */
  public void removeTransaction() {
    transConnection = null;
  }

  /**
   * Commits only when auto-commit is off. A commit failure is logged, yet the connection is still
   * handed to Peril and the field cleared, so the next getWriteConnection opens a new one.
   * transConnection is left untouched.
   */
  public void closeWriteConnection() {
    if (writeConnection != null) {
      try {
        if (!writeConnection.getAutoCommit())
          writeConnection.commit();
      } catch (Exception e) {
        Peril.log(e, "PersivalBaseApp.closeWriteConnection()+obj=" + this + " Type=" + getModelName() + " commit - EXCEPTION!");
      }
      Peril.closeWriteConnection(this, writeConnection);
      writeConnection = null;
    }
  }

  /**
   * The read connection comes first so the formatter is chosen before the subclass hooks run; the
   * write connection becomes the transaction, so a cached write connection is closed before use.
   * preinit and postinit run last, in that order.
   */
  public final void init(Connection iReadCon
                        ,Connection iWriteCon
                        ,String iCompany
                        ,String iUserLanguage
                        ,String iUserName
                        ,Application application
                        ) {
    setReadConnection(iReadCon);
    setTransaction(iWriteCon);
    setCompany(iCompany);
    setUserLanguage(iUserLanguage);
    setUserName(iUserName);
    this.application = application;

    this.preinit();
    this.postinit();
  }

  public void preinit() {}

  public void postinit() {}

  /**
   * Concatenating with "" turns a null modelName into the text "null".
   */
  public String getModelName() {
    return "" + modelName;
  }
  /**
   * Base persistence operations do nothing and report 0; subclasses supply the real work.
   */
  public int delete() {
    return 0;
  }

  public int deleteFromDB(boolean all) {
    return 0;
  }
  public int deleteFromDB() {
    return 0;
  }
  public int read() {
    return 0;
  }
  public int write() {
    return 0;
  }
    public int write(boolean withCheck) {
      return 0;
    }
  public int check() {
    return 0;
  }

  public String getCompany() {
    return company;
  }

  public void setCompany(String company) {
    this.company = company;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }
  public String getUserLanguage() {
    return userLanguage;
  }

  public void setUserLanguage(String language) {
    userLanguage = language;
  }

  public String getCompanyLanguage() {
    return companyLanguage;
  }

  public void setCompanyLanguage(String language) {
    companyLanguage = language;
  }

  public String getErrors() {
    return errorMess;
  }
  public String getHints() {
    return hintMess;
  }

  public void setModelName(String iModel) {
  }

  public boolean loadValues(java.sql.ResultSet Results) {
    return false;
  }

  public void setToDefault() {
  }

  /**
   * Statement left open while results of a query are read; closeQueryStatement closes and clears
   * it.
   */
  protected Statement queryStatement = null;

  public ResultSet normalQuery(String iWhereClause, String iOrderBy, Hashtable<String, String> tablesUsed) {
    return (ResultSet) null;
  }

  /**
   * Returns the condition text without the WHERE keyword and records every table it uses in
   * fromTables, keyed and valued by table name. Free text forms one group, then each query
   * expression follows, joined by AND. Returns null when free text is given but no column can hold
   * it, or when expressions exist but none produced a counted condition.
   */
  public String whereClause(Query query, DocumentTemplate template, Hashtable<String, String> fromTables) {
    String where = "";
    String sep = " ";

    // The home table is registered even if no condition ends up using it.
    String tableName = getTableName(template.getType());
    fromTables.put(tableName, tableName);

    // Each text-searchable string column gets one LIKE per free-text term, all ORed inside one
    // bracket: columns name and city with term "ab" give "( T.name LIKE '%ab%' OR T.city LIKE
    // '%ab%' )".
    if (query.getFreetext() != null) {
      int freetextColumns = 0;
      String thisSep = " ( ";
      for (int i = 0; i < template.size(); i++) {
        // field type 0: character
        if (QueryUtils.textSearchable(template.getField(i)) && template.getType(i) == Value.STRING) {
          String columnName = getColumnName(template.getType(), template.getName(i));
          // The "text" column of template type "xtextk" is left out of the free-text search.
          if (template.getType().equals("xtextk") && columnName.equalsIgnoreCase("text")) continue;

          Iterator<String> freetext = query.getFreetext();
          while( freetext.hasNext() ) {
            String currentFreetext = freetext.next();
            // Checked per column, so an "isnormalquery" column is skipped for every term.
            if( columnName.equalsIgnoreCase("isnormalquery") ) continue;
            where += thisSep + tableName + "." + columnName + " LIKE '%" + escapeQuotes(currentFreetext) + "%'";
            thisSep = " OR ";
            freetextColumns++;
          }
        }
      }

      // Returning null lets the caller tell that the free-text search cannot apply to this
      // template.
      if (freetextColumns == 0) return null
      ;
      where += " ) ";
      // After the free-text group every further expression must also hold.
      sep = " AND ";
    }

    int columns = 0;
    for (int q = 0; q <  query.size() ; q++) {
      QueryExpression expression = query.get(q);
      // The separator goes before the first token of each expression, so expressions are joined by
      // AND, the first one by a plain space when there was no free text.
      List<QueryExpressionToken> tokens = expression.flatten(false, (query.size() == 1));

      for (int t = 0; t < tokens.size(); t++) {
        if (t == 0) {
          where += sep;
          sep = " AND ";
        }

        QueryExpressionToken token = tokens.get(t);
        // token types: 1 "(", 2 ")", 3 NOT, 4 AND, 5 OR, 6 term
        if (token.type == QueryExpressionToken.NOT) {
          where += " NOT ";
        }
        else if (token.type == QueryExpressionToken.OPEN) {
          where += " ( ";
        }
        else if (token.type == QueryExpressionToken.CLOSE) {
          where += " ) ";
        }
        else if (token.type == QueryExpressionToken.AND) {
          where += " AND ";
        }
        else if (token.type == QueryExpressionToken.OR) {
          where += " OR ";
        }
        else if (token.type == QueryExpressionToken.EXPRESSION) {
          // operators: 0 =, 1 <>, 2 <, 3 <=, 4 >, 5 >=, 6 starts with, 7 ends with, 8 contains
          byte operator = token.queryExpression.operator;
          // The expression's document type defaults to the template's; an unknown type or field
          // throws NullPointerException with an "Assertion failed" message instead of producing
          // SQL.
          String documentType1 = token.queryExpression.getDocumentType();
          if (documentType1 == null) documentType1 = template.getType();
          DocumentTemplate template1 = Server.getServer().getTemplate(documentType1);
          if (template1 == null) throw new NullPointerException("Assertion failed: document type '" + documentType1 + "' does not exist.");

          String tableName1 = getTableName(documentType1);
          String fieldName1 = token.queryExpression.getFieldName();
          int columnIndex1 = template1.getIndex(fieldName1);
          if (columnIndex1 == -1) throw new NullPointerException("Assertion failed: document type '" + documentType1 + "' does not have field '" + fieldName1 + "'");

          String columnName1 = getColumnName(documentType1, fieldName1);

          // Field-to-field comparisons use two qualified columns and no literal. For the pattern
          // operators the second column is the one matched: CONTAINS on a.x and b.y gives "b.y
          // like '%' + a.x + '%'". Both tables are recorded, but these conditions are not counted
          // in columns.
          if( token.queryExpression.hasField2() ){
        	String documentType2 = token.queryExpression.getDocumentType2();
            if (documentType2 == null) documentType2 = template.getType();
            DocumentTemplate template2 = Server.getServer().getTemplate(documentType2);
            if (template2 == null) throw new NullPointerException("Assertion failed: document type '" + documentType2 + "' does not exist.");

            String tableName2 = getTableName(documentType2);
            String fieldName2 = token.queryExpression.getFieldName2();
            int fieldIndex2 = template2.getIndex(fieldName2);
            if (fieldIndex2 == -1) throw new NullPointerException("Assertion failed: document type '" + documentType2 + "' does not have field '" + fieldName2 + "'");

            String columnName2 = getColumnName(documentType2, fieldName2);
            String left = tableName1 + "." + columnName1;
            String right = tableName2 + "." + columnName2;

            if (operator == Value.EQUAL)  where += left + " = " + right;
            else if (operator == Value.NOT_EQUAL)  where += left + " <> " + right;
            else if (operator == Value.LESS)  where += left + " < " + right;
            else if (operator == Value.LESS_OR_EQUAL)  where += left + " <= " + right;
            else if (operator == Value.GREATER)  where += left + " > " + right;
            else if (operator == Value.GREATER_OR_EQUAL)  where += left + " >= " + right;
            else if (operator == Value.STARTS_WITH) where += right + " like " + left + " + '%'";
            else if (operator == Value.ENDS_WITH) where += right + " like '%' + " + left;
            else if (operator == Value.CONTAINS) where += right + " like '%' + " + left + " + '%'";
            else throw new NullPointerException("Assertion failed: operator '" + operator + "' unknown.");

            fromTables.put(tableName1, tableName1);
            fromTables.put(tableName2, tableName2);
          } else {
            // The field's declared type decides both the pattern handling and the conversion of
            // the compared value below.
            byte type = template1.getType(fieldName1);
            // Pattern operators apply only to string and link fields; for any other type " 1 = 1 "
            // is written, which holds for every row but still counts as a condition.
            if (operator == Value.STARTS_WITH || operator == Value.ENDS_WITH || operator == Value.CONTAINS) {
              if ((type == Value.STRING) || (type == Value.DOCUMENT_LINK)) {
                // The "isnormalquery" column is compared by equality without a table prefix, and
                // an empty value becomes 'normalQuery'; no table is recorded.
                if (columnName1.equalsIgnoreCase("isnormalquery")) {
                  String tqVal = "" + token.queryExpression.getValue(null);
                  if (tqVal.length() == 0) where += columnName1 + " = 'normalQuery'";
                  else where += columnName1 + " = '" + escapeQuotes("" + token.queryExpression.getValue(Value.STRING)) + "'";
                } else {
                  where += tableName1 + "." + columnName1 + " LIKE '";
                  if (operator == Value.STARTS_WITH) where += escapeQuotes("" + token.queryExpression.getValue(null)) + "%'";
                  else if (operator == Value.ENDS_WITH) where += "%" + escapeQuotes("" + token.queryExpression.getValue(null)) + "'";
                  else if (operator == Value.CONTAINS) where += "%" + escapeQuotes("" + token.queryExpression.getValue(null)) + "%'";
                  fromTables.put(tableName1, tableName1);
                }
                // columns counts written conditions; the final null check at the end relies on it.
                columns++;
              } else {
                where += " 1 = 1 ";
                columns++;
              }
            }
            else {
              // A null value becomes IS NULL for EQUAL and IS NOT NULL for every other operator;
              // the "=" or "<>" assigned first is replaced in both cases.
              if (token.queryExpression.getValue(null).isNull()) {
                if (columnName1.equalsIgnoreCase("isnormalquery")) where += columnName1 + " = 'normalQuery' ";
                else {
                  String opCode = (operator == Value.EQUAL ? "=" : "<>");
                  if (operator == Value.EQUAL) opCode = "IS NULL";
                  else opCode = "IS NOT NULL";
                  where += tableName1 + "." + columnName1 + " " + opCode;
                  fromTables.put(tableName1, tableName1);
                }
                columns++;
              }
              else {
                // Operators not listed below, EQUAL included, fall back to "=".
                String opCode = "=";
                if (operator == Value.NOT_EQUAL) opCode = "<>";
                else if (operator == Value.LESS) opCode = "<";
                else if (operator == Value.LESS_OR_EQUAL) opCode = "<=";
                else if (operator == Value.GREATER) opCode = ">";
                else if (operator == Value.GREATER_OR_EQUAL) opCode = ">=";
                // The value is copied into a new Value and converted to the field type, except a
                // string compared with a document link stays a string. Strings longer than the
                // field size are cut to that size: size 3 and "abcdef" give 'abc'. For
                // "isnormalquery" nothing is written, but the condition still counts.
                if (token.queryExpression.hasField() && token.queryExpression.getFieldName().length() > 0) {
                  Value value = new Value(token.queryExpression.getValue(null));
                  byte thisType = value.getType();
                  if (!((thisType == Value.STRING) && (type == Value.DOCUMENT_LINK))) value.convertTo(type);
                  if (!columnName1.equalsIgnoreCase("isnormalquery")) {
                    Integer size = template1.getField(fieldName1).getSize();
                    if ((value.getType() == Value.STRING) && (size != null) && (value.stringValue() != null) && value.stringValue().length() > size)
                      value = new Value(value.stringValue().substring(0, size));

                    where += tableName1 + "." + columnName1 + " " + opCode + " " + formatValue(value);
                    fromTables.put(tableName1, tableName1);
                  }
                  columns++;
                }
                else {
                  // Without a field name the value is used only if its type is comparable with the
                  // field's; it is cut to the field size, then converted. An incomparable value
                  // adds nothing and is not counted.
                  Value value = token.queryExpression.getValue(null);
                  if (Value.comparable(template1.getType(fieldName1), value.getType())) {
                    Integer size = template1.getField(fieldName1).getSize();
                    if ((value.getType() == Value.STRING) && (size != null) && (value.stringValue() != null) && value.stringValue().length() > size)
                      value = new Value(value.stringValue().substring(0, size));
                    value.convertTo(type);
                    where += tableName1 + "." + columnName1 + " " + opCode + " " + formatValue(value);
                    fromTables.put(tableName1, tableName1);
                    columns++;
                  }
                }
              }
            }
          }
        }
      }
    }
    // Null when expressions exist but none were counted, e.g. one expression whose value type is
    // not comparable with its field.
    if( query.size() > 0 && columns == 0 ) return null;
    return where;
  }

  /**
   * Default mapping: every document type uses the model name as table, and every field is its own
   * column; subclasses override both.
   */
  public String getTableName(String documentType) {
    return getModelName();
  }

  public String getColumnName(String documentType, String fieldName) {
    return fieldName;
  }

  // single quotes would end the SQL literal, so they are replaced as in formatValue
  private String escapeQuotes(String text) {
    if (text == null) return null;
    return text.replace('\'', '´');
  }

  /**
   * Builds the SQL literal by type: a null string gives the keyword null, a boolean gives "1" when
   * its string form is non-empty and "0" otherwise, a date gives its quoted sortable form, an
   * integer stays unquoted, a float is rounded to 6 decimals by Wert.round, and anything else is
   * quoted with single quotes replaced.
   */
  private String formatValue(Value v) {
    String value = v.stringValue();
    if (value == null) return "null";
    // value types: 0 character, 1 numerical, 2 decimal, 3 logical, 4 date/time
    if (v.getType() == Value.STRING && value != null && value.indexOf('\'') > -1)
      value = value.replace('\'','´');

    if (v.getType() == Value.BOOLEAN) {
      if (value != null && ! value.equals("")){
        return "1";
      } else {
        return "0";
      }
    } else if (v.getType() == Value.DATE) {
      DateTime date = v.dateTimeValue();
      return "'" + date.toString(FixDateTime.SORTABLE) + "'";
    } else if (v.getType() == Value.INTEGER) {
      return value;
    } else if (v.getType() == Value.FLOAT) {
      return ""+Wert.round(v.floatValue(),6);

    }
    return "'" + value + "'";
  }
  /**
   * Close errors are ignored, so this can be called in cleanup without its own try block.
   */
  public void closeResultSet(ResultSet resultSet) {
    if (resultSet != null) {
      try {
        resultSet.close();
      } catch (Exception e) {}
    }
  }


  /**
   * A close failure is logged with the exception; a null statement is logged at level 2 rather
   * than ignored.
   */
  public void closeStatement(Statement stmt) {
    if (stmt != null) {
      try {
        stmt.close();
      } catch (Exception resErr) {
        Peril.log(resErr, "PersivalBaseApp.closeStatement()+obj=" + this + " Type=" + getModelName() + " nicht geschlossen - EXCEPTION!");
      }
    } else {
      Peril.log(2, "PersivalBaseApp.closeStatement()+obj=" + this + " Type=" + getModelName() + " nicht geschlossen!");
    }
  }

  /**
   * Returns " ORDER BY ..." or "" and adds each sort column to orderByColumns as it is written.
   * Descriptive sorting uses all descriptive fields in template order, falls back to the key
   * fields, and gives "" when neither exists; no DESC is added in that mode. Explicit sorting
   * follows the sort fields, adding DESC where a field is not ascending.
   */
  public String orderByClause(DocumentTemplate document, Query query, Vector<String> orderByColumns, boolean tableSpecifiers) {
    Sorting sorting = query.getSorting();
    if (sorting != null && (sorting.isDescriptive() || sorting.size() != 0)) {
      String clause = " ORDER BY";
      String sep = " ";

      String tableName = getTableName(document.getType());
      String homeTableName = tableName;

      if (sorting.isDescriptive()) {
        int found = 0;
        for (int i = 0; i < document.size(); i++) {
          if (document.getField(i).isDescriptive()) {
            String columnName = getColumnName(document.getType(), document.getName(i));
            if (tableSpecifiers) {
              clause += sep + tableName + "." + columnName;
              orderByColumns.add(tableName + "." + columnName);
            }
            else {
              clause += sep + columnName;
              orderByColumns.add(columnName);
            }

            sep = ", ";
            found++;
          }
        }
        if (found == 0) {
          for (int i = 0; i < document.size(); i++) {
            if (document.isKey(i)) {
              String columnName = getColumnName(document.getType(), document.getName(i));
              if (tableSpecifiers) {
                clause += sep + tableName + "." + columnName;
                orderByColumns.add(tableName + "." + columnName);
              }
              else {
                clause += sep + columnName;
                orderByColumns.add(columnName);
              }
              sep = ", ";
              found++;
            }
          }
        }
        if (found == 0) {
          clause = "";
        }
      } else {
        for (int i = 0; i < sorting.size(); i++) {
          String fieldname = sorting.getFieldName(i);
          // Reset for each field so that only dotted paths use a linked table; other fields use
          // the home table or none.
          tableName = null;

          DocumentTemplate template = document;
          // A dotted path such as "customer.name" is resolved to the linked template; its table is
          // used and only the last part, "name", becomes the column.
          if (fieldname.indexOf(".") != -1) {
            try {
              template = template.getLinkedTemplate(new SimpleFieldPath(fieldname), true);
            } catch (NoSuchPathException ex) {
              // A path that cannot be resolved is logged and that sort field is skipped.
              template = null;
              Peril.log(ex,"PerivalBaseApp.orderByClause() Exception: " + ex.getMessage());
            }
          }
          if (template != null) {
            if (fieldname.indexOf(".") != -1) {
              tableName = getTableName(template.getType());
              fieldname = fieldname.substring(fieldname.lastIndexOf(".") + 1);
            }
            String columnName = getColumnName(template.getType(), fieldname);

            if (tableName != null) {
              clause += sep + tableName + "." + columnName;
              orderByColumns.add(tableName + "." + columnName);
            }
            else if (tableSpecifiers) {
              clause += sep + homeTableName + "." + columnName;
              orderByColumns.add(homeTableName + "." + columnName);
            }
            else {
              clause += sep + columnName;
              orderByColumns.add(columnName);
            }

            if (!sorting.isAscending(i)) {
              clause += " DESC";
            }
            sep = ", ";
          }
        }
        if (sorting.size() == 0) {
          clause = "";
        }
      }
      return clause;
    }
    return "";
  }

  /**
   * Clearing the field after closing keeps a second call from closing the same statement again.
   */
  public void closeQueryStatement() {
    if (queryStatement != null) {
      closeStatement(queryStatement);
      queryStatement = null;
    }
  }

  /**
   * One "name=value" line per stored name, the value shown through its string form.
   */
  public String debug() {
    String retVal = "";
    for (String key : valueNameMatrix.keySet()) {
      retVal += key + "=" + this.getValue(key) + "\n";
    }
    return "" + retVal;
  }

  /**
   * A null field becomes the model name plus "ref", so model "BaseModel" gives
   * "BaseModelref#message"; a null message is written as "null".
   */
  public void addError(String iField, String iMess) {
    if (iField == null) iField = "" + modelName + "ref";
    if (iMess == null) iMess = "null";
    errorMess += "" + iField + "#" + iMess + "\n";
  }
  public void addHint(String iField, String iMess) {
    if (iField == null) iField = "" + modelName + "ref";
    if (iMess == null) iMess = "null";
    hintMess += "" + iField + "#" + iMess + "\n";
  }
  /**
   * Walks the current call stack for frames whose method name equals methodName and whose class
   * name, without package, equals className or starts with "X". A frame XOrder.save with
   * methodName "save" matches whatever className is. Nested class names keep their "$" part.
   */
  public boolean isMethod(String className, String methodName) {
    boolean retVal = false;
    try {
      // fails on purpose to obtain the current call stack
      "".substring(5);
    } catch (Exception e) {
      StackTraceElement[] ste = e.getStackTrace();
      for (int i = 0; i < ste.length; i++) {
        if (ste[i].getMethodName().equals(methodName)) {
          String stackClassName = ste[i].getClassName();
          if (stackClassName.indexOf(".") > -1) {
            stackClassName = stackClassName.substring(stackClassName.lastIndexOf(".") + 1);
          }
          if (stackClassName.equals(className) || stackClassName.startsWith("X")) {
            retVal = true;
          }
        }
      }
    }
    return retVal;
  }

  /**
   * Each typed getter gives null, 0 or false for a null or unknown name instead of throwing, and
   * reads the stored Wert through the matching accessor.
   */
  public String stringValue(String iField) {
    if (iField != null && valueNameMatrix.containsKey(iField))  {
      Wert val = valueNameMatrix.get(iField);
      return val.getCharacter();
    }
    return (String) null;
  }

  /**
   * The long from getInteger is cast to int, so values beyond the int range lose their high bits.
   */
  public int intValue(String iField) {
    if (iField != null && valueNameMatrix.containsKey(iField)) {
      Wert val = valueNameMatrix.get(iField);
      return (int) val.getInteger();
    }
    return 0;
  }

  public long longValue(String iField) {
    if (iField != null && valueNameMatrix.containsKey(iField)) {
      Wert val = valueNameMatrix.get(iField);
      return val.getInteger();
    }
    return 0;
  }

  public double doubleValue(String iField) {
    if (iField != null && valueNameMatrix.containsKey(iField)) {
      Wert val = valueNameMatrix.get(iField);
      return val.getDecimal();
    }
    return 0;
  }

  public boolean booleanValue(String iField) {
    if (iField != null && valueNameMatrix.containsKey(iField)) {
      Wert val = valueNameMatrix.get(iField);
      return val.getLogical();
    }
    return false;
  }

  public Date dateValue(String iField) {
    if (iField != null && valueNameMatrix.containsKey(iField)) {
      Wert val = valueNameMatrix.get(iField);
      return val.getDate();
    }
    return (Date) null;
  }

  /**
   * Set by init, after the connections and user data.
   */
  protected Application application;

  /**
   * Defaults to true and is only stored and returned here.
   */
  protected boolean withIndat = true;

  /**
   * Returns the live set, so callers' changes affect isHistoryField.
   */
  public Set<String> getHistoryNames() {
    return historyNames;
  }

  public boolean isWithIndat() {
    return withIndat;
  }
  public void setWithIndat(boolean withIndat) {
    this.withIndat = withIndat;
  }
  
  public boolean isHistoryField(String iField){
	if (historyNames != null && historyNames.contains(iField)){
	  return true;
	}
	return false;
  }
 
}
