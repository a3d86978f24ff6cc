/*
 * Shared reporting constants: two text suffixes, plus byte codes for aggregates, total kinds,
 * output formats, data styles and cell types. Each group counts up from zero, so the same number
 * recurs across groups and has meaning only with its group known.
 */
package com.cyteto.v20.report;

/**
 * Basic constants used for reporting.
 */
public interface Reporting {

  // Linking
  String LINKING_SUFFIX = "...";
  String FIGURE_SUFFIX = " *";

  // Aggregates
  byte AGG_NO = 0;
  byte AGG_SUM = 1;
  byte AGG_AVG = 2;
  byte AGG_MIN = 3;
  byte AGG_MAX = 4;

  // Totals
  byte TOTAL = 0;
  byte SUBTOTAL = 1;
  byte NUMBER = 2;

  // Views
  byte FORMAT_HTML = 0;
  /**
   * Output formats take the codes 0 to 9 with no gaps.
   */
  byte FORMAT_XML = 1;
  byte FORMAT_CSV = 2;
  byte FORMAT_PDF = 3;
  byte FORMAT_RTF = 4;
  byte FORMAT_VIEW = 5;
  byte FORMAT_EDIT = 6;
  byte FORMAT_XLS = 7;
  byte FORMAT_CHART = 8;
  byte FORMAT_XLSX = 9;

  // Data Styles
  byte DATASTYLE_DEFAULT = 0;
  byte DATASTYLE_TABLEHEADING = 1;
  byte DATASTYLE_TABLEHEADER = 1;  // synonym
  byte DATASTYLE_TABLEINDEX = 2;
  byte DATASTYLE_TITLE = 3;
  byte DATASTYLE_CAPTION = 4;
  byte DATASTYLE_VALUE = 5;

  //DocBook Celltype
  byte CELLTYPE_TEXT = 0;
  byte CELLTYPE_IMAGE = 1;
  byte CELLTYPE_PAGENO = 2;

}
