/*
 * Lists two spreadsheet file format constants, XLS and XLSX.
 */
package com.cyteto.v20.util.poi;

public enum XlsFileFormat {

  XLS,
  
  XLSX
  
}
