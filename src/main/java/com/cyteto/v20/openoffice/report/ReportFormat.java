/*
 * Parses a semicolon-separated list of name=value formats into UNO properties for one cell of a
 * report table, then applies them in format(). The constructor looks up each name in the Propertie
 * enum through getPropertieByName. It sorts each resulting value into a text map or a table map
 * according to isTablePropertie. format() reads both maps, setting text properties through a
 * cursor over the cell's text and table properties on a cell range. The cell range, row, column
 * and row width are fixed at construction, and each call to format() applies the same maps again.
 */
package com.cyteto.v20.openoffice.report;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.sun.star.awt.FontSlant;
import com.sun.star.beans.PropertyVetoException;
import com.sun.star.beans.UnknownPropertyException;
import com.sun.star.beans.XPropertySet;
import com.sun.star.lang.WrappedTargetException;
import com.sun.star.table.XCell;
import com.sun.star.table.XCellRange;
import com.sun.star.text.XText;
import com.sun.star.text.XTextCursor;
import com.sun.star.uno.UnoRuntime;

import java.util.HashMap;
import java.util.Map;

public class ReportFormat {

  /**
   * Used here only to log cell positions that fall outside the cell range.
   */
  private Application application;

  public static final String FORMATS_IDENTIFIER = "_REPORT_";
  public static final String FORMATS_SEPARATOR = ";";

  private XCellRange cellRange;
  private int rowIndex;
  private int columnIndex;
  /**
   * Read only for SumBackColor, whose range runs from column 0 to numberColumnsInRow - 1 of the
   * target row.
   */
  private int numberColumnsInRow;

  /**
   * Each constant maps to a UNO property name; a non-null default fixes the value whatever the
   * format string says, a null default means the value is taken from the format string, and the
   * flag chooses between the text cursor and the cell range.
   */
  enum Propertie {
    // Text propertie
    SUMS_BOLD("CharWeight", new Float(150), false), // float == bold

    SUMS_ITALIC("CharPosture", FontSlant.ITALIC, false), // enum === italic

    FOREGROUND_COLOR("CharColor", null, false),

    // table propertie
    BACKGROUND_COLOR("BackColor", null, true),

    /**
     * SumBackColor is never set under its own name: format() renames it to BackColor and spreads
     * it over the whole row.
     */
    SUMS_BACKGROUND_COLOR("SumBackColor", null, true);

    private String propertieName;
    private Object defaultValue;
    private boolean isTablePropertie;

    Propertie(String propertieName, Object propertieValue, boolean isTablePropertie) {
      this.propertieName = propertieName;
      this.defaultValue = propertieValue;
      this.isTablePropertie = isTablePropertie;
    }

    public String getPropertieName() {
      return propertieName;
    }

    public Object getDefaultValue() {
      return defaultValue;
    }

    public boolean isTablePropertie() {
      return isTablePropertie;
    }
  }

  /**
   * Keyed by UNO property name; a name repeated in the format string overwrites the earlier value.
   */
  private Map<String, Object> textProperties = new HashMap<String, Object>();
  private Map<String, Object> tableProperties = new HashMap<String, Object>();

  /**
   * Standard constructor
   *
   * @param cellRange           cell range of the report table
   * @param rowIndex            row of the cell to format
   * @param columnIndex         column of the cell to format
   * @param numberColumnsInRow  number of columns in the row
   * @param reportFormats       sequence of formats
   * @param application         application
   */
  public ReportFormat(XCellRange cellRange,
                      int rowIndex,
                      int columnIndex,
                      int numberColumnsInRow,
                      String reportFormats,
                      Application application) {
    this.cellRange = cellRange;
    this.rowIndex = rowIndex;
    this.columnIndex = columnIndex;
    this.numberColumnsInRow = numberColumnsInRow;
    this.application = application;
    // Example: "CharWeight=1;BackColor=0xFF0000" puts CharWeight -> 150f into textProperties (the
    // given 1 is ignored because SUMS_BOLD has a default) and BackColor -> 16711680 into
    // tableProperties; names that match no Propertie are dropped.
    for (String format : J.tokenize(reportFormats, FORMATS_SEPARATOR)) {
      String name = J.beforeFirst(format, "=");
      String valueStr = J.afterFirst(format, "=");
      Object value = null;
      Propertie propertie = getPropertieByName(name);
      if (propertie != null) {

        if (propertie.getDefaultValue() != null) {
          value = propertie.getDefaultValue();
        } else if (J.notEmpty(valueStr) &&
                (propertie == Propertie.BACKGROUND_COLOR ||
                        propertie == Propertie.SUMS_BACKGROUND_COLOR ||
                        propertie == Propertie.FOREGROUND_COLOR)) {
          // Integer.decode accepts decimal, 0x or # hex and leading-zero octal; a malformed value
          // throws NumberFormatException out of the constructor, while an empty value leaves
          // nothing stored.
          value = Integer.decode(valueStr);
        }

        if (value != null) {
          if (propertie.isTablePropertie()) {
            tableProperties.put(name, value);
          } else {
            // we handle text propertie
            textProperties.put(name, value);
          }
        }
      }
    }
  }

  /**
   * Get {@link Propertie} object by his name
   *
   * @param propertieName name of propertie
   * @return found propertie or null
   */
  public static Propertie getPropertieByName(String propertieName) {
    // Matching is against the UNO property name such as "CharWeight", not the enum constant name;
    // null or empty input and unknown names give null.
    if (!J.isEmpty(propertieName)) {
      for (Propertie propertie : Propertie.values()) {
        if (propertie.getPropertieName().equals(propertieName)) {
          return propertie;
        }
      }
    }
    return null;
  }

  /**
   * Set format attributes
   */
  public void format() {
    // We format text first because of method for table formating can format a few of cells at once
    // which can mess the text selection by curser
    if (textProperties.size() > 0) {
      // A position outside the range is logged and all text properties are skipped, but the table
      // properties below still run.
      XCell xCell = null;
      try {
        xCell = cellRange.getCellByPosition(columnIndex, rowIndex);
      } catch (com.sun.star.lang.IndexOutOfBoundsException e) {
        application.log(e);
      }
      if (xCell != null) {
        XText xCellText = UnoRuntime.queryInterface(
                XText.class, xCell);
        XTextCursor xTextCursor = xCellText.createTextCursor();
        XPropertySet xCursorProps = UnoRuntime.queryInterface(
                XPropertySet.class, xTextCursor);
        // make from curser selection
        xTextCursor.gotoEnd(true);
        // Each property is set on its own, so one that is rejected is logged and the rest are
        // still applied.
        for (String propertyName : textProperties.keySet()) {
          try {
            xCursorProps.setPropertyValue(propertyName, textProperties.get(propertyName));
          } catch (UnknownPropertyException e) {
            BsmLogger.logger.fatal(
                    "Unknown text property '" + propertyName +
                            "'");
          } catch (PropertyVetoException e) {
            BsmLogger.logger.fatal(
                    "Veto text property '" + propertyName +
                            "'");
          } catch (com.sun.star.lang.IllegalArgumentException e) {
            // should not happen
            // todo: log
          } catch (WrappedTargetException e) {
            // should not happen
            // todo: log
          }
        }
      }
    }

    // apply the table properties.
    for (String propertyName : tableProperties.keySet()) {
      Object propertyValue = tableProperties.get(propertyName);
      XCellRange formatRange = null;
      int columnRangeL = columnIndex;
      int columnRangeR = columnIndex;

      // Example: with numberColumnsInRow 5, SumBackColor becomes BackColor on columns 0 to 4 of
      // rowIndex, while a plain BackColor covers only columnIndex.
      if (getPropertieByName(propertyName) == Propertie.SUMS_BACKGROUND_COLOR) {
        propertyName = Propertie.BACKGROUND_COLOR.getPropertieName();
        columnRangeL = 0;
        columnRangeR = numberColumnsInRow - 1;
      }

      try {
        // The arguments are left column, top row, right column and bottom row, so the range is
        // always a single row.
        formatRange = cellRange.getCellRangeByPosition(columnRangeL, rowIndex, columnRangeR, rowIndex);

      } catch (com.sun.star.lang.IndexOutOfBoundsException e) {
        application.log(e);
      }
      if (formatRange != null) {
        XPropertySet xCellProps = UnoRuntime.queryInterface(
                XPropertySet.class, formatRange);
        try {
          xCellProps.setPropertyValue(propertyName, propertyValue);

        } catch (UnknownPropertyException e) {
          BsmLogger.logger.fatal(
                  "Unknown table property '" + propertyName +
                          "'");
        } catch (PropertyVetoException e) {
          BsmLogger.logger.fatal(
                  "Veto table property '" + propertyName +
                          "'");
        } catch (com.sun.star.lang.IllegalArgumentException e) {
          // should not happen
          // todo: log
        } catch (WrappedTargetException e) {
          // should not happen
          // todo: log
        }
      }
    }
  }

}
