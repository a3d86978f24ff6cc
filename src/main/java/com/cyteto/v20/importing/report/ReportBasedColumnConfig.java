/*
 * Maps one source column of an import onto one field of a target document template, using the
 * settings of a report column. map() splits comma-separated input into trimmed tokens when the
 * target field is a collection, and mapImpl passes each value through a fixed chain of steps:
 * auto-translation to internal values, number formatting, an external=internal mapping table, a
 * lookup of linked documents, and a Velocity pattern that can read every cell of the current row.
 * The mapping table and the Velocity component are built on first use and then kept on the
 * instance. The pattern step asks the owning import config for the config of each row position, so
 * that config should hold its columns before rows are mapped.
 */
package com.cyteto.v20.importing.report;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.DocumentLinkFormat;
import com.cyteto.v20.document.link.DocumentLinkFormatPool;
import com.cyteto.v20.document.link.SimpleKeyDocumentLinkFormat;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.gui.velocity.engine.VelocityComponent;
import com.cyteto.v20.importing.ColumnConfig;
import com.cyteto.v20.importing.ImportResult;
import com.cyteto.v20.importing.RowData;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.templating.TemplateContext;
import com.cyteto.v20.templating.velocity.impl.StringTemplateAdapter;
import com.cyteto.v20.templating.velocity.impl.VelocityTemplateContext;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.NumberUtils;
import com.cyteto.v20.util.StringUtils;

import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.velocity.Template;

public class ReportBasedColumnConfig implements ColumnConfig {

  /**
   * The field is resolved here from targetTemplate by name, and map() calls methods on it without
   * a null check, so fieldName must exist in targetTemplate.
   */
  public ReportBasedColumnConfig(
      ReportDefinition report,
      String fieldName,
      int dataIndex,
      DocumentTemplate targetTemplate,
      ReportColumn column,
      ReportBasedImportConfig config,
      DocumentLinkFormatPool documentLinkFormatPool) {
    this.report = report;
    this.fieldName = fieldName;
    this.dataIndex = dataIndex;
    this.column = column;
    this.importConfig = config;
    this.documentLinkFormatPool = documentLinkFormatPool;
    // When the column has no number format, numberFormat stays null and mapImpl skips the
    // formatting step.
    if (J.notEmpty(column.getNumberFormat())) {
      numberFormat = new DecimalFormat(column.getNumberFormat());
    }
    field = targetTemplate.getField(fieldName);
  }

  @Override
  public void generateHtmlPreview(
      StringBuffer html,
      Application application,
      DocumentTemplate template,
      List<String> columnNames) {
    // The field is looked up in the template passed in, not in the target template from the
    // constructor; when it is missing, a placeholder caption is shown instead.
    DocumentField field = template.getField(getFieldName());
    String localizedFieldName = field == null
      ? "unknown field"
      : field.getCaption().toString(application);
    // The column name is escaped because it comes from the source data's header row.
    String columnName = HtmlUtils.escapeHtml(getColumnName(application, columnNames, getDataIndex()));
    html.append(
      application.getCaption("Importing", "Source column")
      + ": "
      + getDataIndex()
      + " ["
      + columnName
      + "] "
      + application.getCaption("Importing", "Target field")
      + ": "
      + getFieldName()
      + " ("
      + localizedFieldName
      + ")");

  }

  /**
   * Returns a localized message instead of throwing when names are missing or too few. For
   * example, 3 names with dataIndex 5 gives "only 3 columns available".
   */
  private String getColumnName(
      Application application,
      List<String> columnNames,
      int dataIndex) {
    if ( columnNames == null ) {
      return application.getCaption(
        "Importing",
        "no column names available");
    }
    if ( dataIndex >= columnNames.size() ) {
      return new LocalizedString(
          "Importing",
          "only $0 columns available",
          "" + columnNames.size())
        .toString(application);
    }
    return columnNames.get(dataIndex);
  }

  @Override
  public int getDataIndex() {
    return dataIndex;
  }

  @Override
  public String getFieldName() {
    return fieldName;
  }

  @Override
  public boolean isIdentifyingKey() {
    return column.getImportKey();
  }

  @Override
  public Value map(
      Value value,
      RowData currentRow,
      Application application,
      Log log,
      ImportResult result) {

    // A null value gives an empty list, not null. Otherwise "A, B" becomes the tokens "A" and "B",
    // which are mapped one by one. A mapped entry that is itself a collection, such as a lookup
    // result, is flattened into the single list.
    if ( field.getType() == Value.COLLECTION ) {
      ValueList list = new ValueList();
      if ( J.notNull(value) ) {
        for (String token : J.tokenize("" + value, ",") ) {
          token = token.trim();
          Value entry = mapImpl(
            new Value(token),
            currentRow,
            application,
            log,
            result
          );
          if ( entry.getType() == Value.COLLECTION ) {
            list.addAll(entry.collectionValue());
          } else {
            list.add(entry);
          }
        }
      }
      return new Value(list);
    } else {
      return mapImpl(
        value,
        currentRow,
        application,
        log,
        result
      );
    }
  }

  /**
   * The order of steps matters. Translation runs first, so the mapping and lookup steps see
   * internal values. Number formatting runs before mapping, so mapping keys are compared with the
   * formatted text. The pattern runs last, so $value holds the result of every earlier step.
   */
  private Value mapImpl(
      Value value,
      RowData currentRow,
      Application application,
      Log log,
      ImportResult result) {

    if ( column.getAutoTranslate() ) {
      if ( J.notNull(value) ) {
        // Integers and floats are not delocalized. If delocalizeValue returns null, the original
        // value is kept.
        if ( value.getType() != Value.INTEGER && value.getType() != Value.FLOAT ) {
          String internal = DocumentUtils.delocalizeValue(
            "" + value,
            field,
            application);
          if ( internal != null ) {
            value = new Value(internal);
          }
        }
      }
    }

    if ( numberFormat != null ) {
      // A numeric value becomes text in the column's pattern. For example, the pattern "000" turns
      // 7 into "007".
      if ( value.getType() == Value.INTEGER || value.getType() == Value.FLOAT ) {
        value = new Value(numberFormat.format(value.doubleValue()));
      }
    }
    // Any value not found in the mapping table is replaced by the column's default value, not
    // kept.
    if ( J.notNull(column.getMapping()) ) {
      value = map(value, column.getDefaultValue());
    }

    if ( column.getLookupField() != null ) {
      if ( J.notNull(value) ) {

        // The target document type comes from the field's AllowedDocumentType. Only when that is
        // empty is the lookup field split as documenttype.field: "Customer.Number" queries type
        // Customer on field Number. Without a dot both parts stay null, the error is logged, and
        // the value passes on unchanged.
        Lookup lookup = new Lookup(column.getLookupField());
        String lookupFieldName = column.getLookupField();
        String targetType = field.getAllowedDocumentType();
        if ( J.isEmpty(targetType) ) {
          targetType = lookup.documentType;
          lookupFieldName = lookup.field;
        }

        if ( targetType == null ) {
          log.log(LogLevel.ERROR, new LocalizedString("Importing",
            "Target document type not found. "
            + "Either AllowedDocumentType must be defined in template "
            + "or lookup field must be prefixed with "
            + "doccumenttype.field"));
        } else {
          Query query = Query.create(false, targetType);

          // A float key is turned into NumberUtils' formatted text before it becomes the query
          // operand.
          if ( value.getType() == Value.FLOAT ) {
            value = new Value(NumberUtils.formatNumber(value.doubleValue()));
          }
          query.add(Query.exp(
              lookupFieldName,
              "=",
              value));

          // The query uses the current datastore, unless the field's DocumentLinkFormat property
          // names a SimpleKeyDocumentLinkFormat in the pool; in that case its datastore is used.
          String datastore = application.getCurrentDatastoreName();
          Value property = field.getProperty("DocumentLinkFormat");
          if ( property != null ) {
            DocumentLinkFormat documentLinkFormat = documentLinkFormatPool.get(property.stringValue());
            if ( documentLinkFormat instanceof SimpleKeyDocumentLinkFormat ) {
              datastore = ((SimpleKeyDocumentLinkFormat)documentLinkFormat).getDatastore();
            }
          }
          CollectionDocument queryResult = application.perform(query, datastore);
          // A collection field takes every hit. A scalar field gets an empty value of its type for
          // 0 hits and a link for 1 hit. With 2 or more hits it logs an error and keeps the lookup
          // key as the value.
          if ( field.getType() == Value.COLLECTION ) {
            value = new Value(queryResult.getCollection());
          } else if ( queryResult.getDocumentCount() == 0 ) {
            value = new Value(field.getType());
          } else if ( queryResult.getDocumentCount() == 1 ) {
            value = new Value(queryResult.getDocumentLink(0));
          } else {
            log.log(LogLevel.ERROR,
              new LocalizedString(
                "Importing",
                "More than one document found with $0 = $1",
                column.getLookupField(),
                value));
          }
        }

      }
    }

    if ( J.notEmpty(column.getPattern()) ) {
      VelocityComponent velocityComponent = getVelocityComponent(application);
      Template template = null;
      try {
        // The name combines client id, report name and field name, so each column of a report gets
        // its own template name.
        String templateName = "ImportColumnPattern_"
          + report.getClientId() + "_" + report.getName() + "_" + fieldName;
        template = velocityComponent.getTemplate(
          new StringTemplateAdapter(templateName, column.getPattern()));
        StringWriter writer = new StringWriter();
        TemplateContext context = new VelocityTemplateContext();
        // The context has $value and $text for the current value. Each row cell i is also
        // available as $value{i+1} and $text{i+1} (1-based), and as $value<Name> and $text<Name>
        // when its column config has an import column name. For example, the third cell with name
        // "C" is $value3 and $valueC.
        context.put("value", value);
        context.put("text", value.isNull() ? "" : value.stringValue().trim());
        for( int i=0; i<currentRow.size(); ++i ) {
          ColumnConfig columnConfig = importConfig.getColumnConfig(i);
          // The row value is read with the preferred type of the column's field, or type 0 when
          // the column has no config.
          byte targetType = Value.STRING;
          if ( columnConfig != null ) {
            targetType = result.getPreferredType(columnConfig.getFieldName());
          }
          Value columnValue = currentRow.get(i, targetType);
          if ( columnConfig != null ) {
            String columnName = columnConfig.getColumnName();
            if ( J.notEmpty(columnName) ) {
              context.put("value" + columnName, columnValue);
              // Unlike the numbered text variables, the named text is not trimmed, and a float is
              // written with NumberUtils.formatNumber.
              String textValue = "";
              if ( columnValue != null ) {
                if ( !columnValue.isNull() ) {
                  if ( columnValue.getType() == Value.FLOAT ) {
                    textValue = NumberUtils.formatNumber(columnValue.doubleValue());
                  } else {
                    textValue = columnValue.stringValue();
                  }
                }
              }
              context.put("text" + columnName, textValue);
            }
          }
          context.put("value" + (i+1), columnValue);
          context.put("text" + (i+1), columnValue.isNull() ? "" : columnValue.stringValue().trim());
        }
        template.merge(context, writer);
        value = new Value(writer.toString());
      } catch (Exception ex) {
        log.log(
          Log.ERROR,
          new LocalizedString(
            "System",
            "Error formatting pattern in column '"
            + fieldName
              + "' : "
              + ex.getMessage(), ex));
      }
    }

    return value;
  }

  private VelocityComponent getVelocityComponent(Application application) {
    // The component is fetched from the application once and reused for later rows.
    if ( velocityComponent == null ) {
      velocityComponent = application.getComponentOfType(VelocityComponent.class);
    }
    return velocityComponent;
  }

  /**
   * The table is parsed on the first call from entries of the form external=internal, split at the
   * first '=', so "a=b=c" maps "a" to "b=c". Null entries are skipped. An entry without '='
   * throws, and a later duplicate external key overrides an earlier one.
   */
  private Value map(Value value, String defaultValue) {
    if ( map == null ) {
      map = new HashMap<>();
      for ( Value mappingValue : this.column.getMapping() ) {
        if ( !mappingValue.isNull() ) {
          String mapping = mappingValue.stringValue();
          int sep = mapping.indexOf('=');
          if ( sep == -1 ) {
            throw new RuntimeException("Syntax error in import mapping. Use external=internal");
          }
          String external = StringUtils.beforeFirst(mapping, "=");
          String internal = StringUtils.afterFirst(mapping, "=");
          map.put(external, internal);
        }
      }
    }
    String mapped = map.get(value.stringValue());
    return new Value(mapped != null ? mapped : defaultValue);
  }

  /**
   * Splits a lookup field of the form documenttype.field into its parts.
   */
  private class Lookup {
    public Lookup( String lookupField ) {
      if ( lookupField.indexOf('.') != -1 ) {
        this.documentType = StringUtils.beforeFirst(lookupField, ".");
        this.field = StringUtils.afterFirst(lookupField, ".");
      }
    }
    public String documentType = null;
    public String field = null;
  }

  @Override
  public String getColumnName() {
    // This import column name also names the $value<Name> and $text<Name> variables seen by other
    // columns' patterns.
    return column.getImportColumn();
  }

  private int dataIndex;
  private String fieldName;
  private DocumentField field;
  private ReportColumn column;
  /**
   * Stays null until map() first builds it from the column's mapping entries.
   */
  private Map<String,String> map;
  private VelocityComponent velocityComponent;
  private ReportDefinition report;
  private ReportBasedImportConfig importConfig;
  /**
   * Null when the report column defines no number format.
   */
  private NumberFormat numberFormat;
  private DocumentLinkFormatPool documentLinkFormatPool;
}
