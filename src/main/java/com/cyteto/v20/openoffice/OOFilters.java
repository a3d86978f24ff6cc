/*
 * Maps output formats to office export filter names and to file extensions, and maps extensions
 * back to formats. Callers can guess a format from a file name, get an extension for naming
 * output, or build the FilterName property a store call needs.
 */
package com.cyteto.v20.openoffice;

import com.sun.star.beans.PropertyValue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class OOFilters {

  public enum Format {
    ODT, WORD97, RTF, PDF, DOCX
  }

  private static Map<Format,String> filterNames = new HashMap();
  static {
    filterNames.put( Format.WORD97, "MS Word 97" );
    filterNames.put( Format.RTF, "Rich Text Format" );
    filterNames.put( Format.PDF, "writer_pdf_Export" );
    filterNames.put( Format.ODT, "writer8" );
    filterNames.put( Format.DOCX, "MS Word 2007 XML" );
  }

  private static Map<Format,String> extensions = new HashMap();
  private static Map<String,Format> formats = new HashMap();
  static {
    extensions.put( Format.WORD97, "doc" );
    extensions.put( Format.RTF, "rtf" );
    extensions.put( Format.PDF, "pdf" );
    extensions.put( Format.ODT, "odt" );
    extensions.put( Format.DOCX, "docx" );
    // The reverse map is derived from the extension map, so extensions must stay unique; a
    // repeated extension would overwrite the earlier format.
    for ( Map.Entry<Format,String> entry : extensions.entrySet() ) {
      formats.put( entry.getValue(), entry.getKey() );
    }
  }

  public static PropertyValue[] propertiesForSave( Format format ) {
    PropertyValue[] storeProps = new PropertyValue[1];
    storeProps[0] = new PropertyValue();
    storeProps[0].Name = "FilterName";
    // A format missing from filterNames yields a null filter value.
    storeProps[0].Value = filterNames.get( format );
    return storeProps;
  }

  public static String getExtension( Format format ) {
    return extensions.get( format );
  }

  public static Format guessFormat( File file ) {
    String extension = file.getName();
    // Only the text after the last dot counts, lowercased: "Report.Final.PDF" gives "pdf", then
    // PDF. A name without a dot, or with an unknown extension, gives null.
    int sep = extension.lastIndexOf( "." );
    if( sep != -1 ) {
      extension = extension.substring( sep + 1 ).toLowerCase();
      return formats.get( extension );
    }
    return null;
  }

  public static Format getFormatByString( String formatString ) {
    // Unlike guessFormat, this falls back to ODT for a null or unknown string instead of returning
    // null.
    Format ret = Format.ODT;
    if( formatString != null && formats.get( formatString.toLowerCase() ) != null )
      ret = formats.get( formatString.toLowerCase() );
    return ret;
  }
}
