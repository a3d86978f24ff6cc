/*
 * Holds optional cell style settings, where a null field means the setting is left as it is, and
 * copies them onto Apache POI styles and fonts. applyTo(CellStyle) sets wrap, fill and data
 * format, and builds a fresh font through applyTo(Font). matches(Font) checks a font against the
 * same per-field rules. HSSF workbooks get colors as palette indexes from
 * XlsWrapper.getColorIndex, while XSSF styles and fonts take RGB XSSFColor objects. Equality and
 * hashing use a lazily cached compound key of all nine fields, and every setter clears that key.
 */
package com.cyteto.v20.util.poi;

import com.cyteto.v20.J;
import com.cyteto.v20.util.SimpleCompoundKey;

import java.awt.Color;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;

/**
 * Stores cell style information for use with {@link XlsWrapper}.
 * 
 */
public class XlsCellStyle {

  /**
   * Starts as false rather than null, so a new instance already reports font settings unless
   * setBold(null) is called.
   */
  private Boolean bold;
  private Boolean wrapText;
  private Color backgroundColor;
  private Color textColor;
  private String formatPattern;
  private Boolean italic;
  private Boolean underline;
  private Short fontSize;
  private String fontName;
  
  /**
   * Cached result of getKey; null means it must be rebuilt, which is why each setter assigns null
   * here.
   */
  private SimpleCompoundKey key;
  
  public XlsCellStyle() {
    
    bold = new Boolean( false );
    
  }
  
  /**
   * Applies the information in this XlsCellStyle to the given CellStyle.
   * 
   * @param hssfStyle
   * @param xls
   */
  public void applyTo( CellStyle hssfStyle, XlsWrapper xls ) {
    
    Workbook workbook = xls.getWorkbook();
    
    // Only true is applied; false and null both leave the style's existing wrap setting alone.
    if( wrapText != null ) {
      if( wrapText.booleanValue() ) {
        hssfStyle.setWrapText( wrapText );
      }
    }
    
    if( hasFontSettings() ) {
      
      // Each call adds a new font to the workbook, even if an identical one already exists.
      Font font = workbook.createFont();
      applyTo( font, xls );
      hssfStyle.setFont( font );
      
    }

    if( hasColorSettings() ) {
      
      if( backgroundColor != null ) {
        
        // Fill color depends on the workbook type: HSSF uses a palette index with a solid pattern
        // so the foreground fill shows.
        if( workbook instanceof HSSFWorkbook ) {
          
          short colorIndex = xls.getColorIndex( backgroundColor, (HSSFWorkbook)workbook, true );
          hssfStyle.setFillForegroundColor( colorIndex );
          hssfStyle.setFillPattern( FillPatternType.SOLID_FOREGROUND );
          
        }
        else if( hssfStyle instanceof XSSFCellStyle ) {
          
          ( (XSSFCellStyle)hssfStyle ).setFillForegroundColor( new XSSFColor( backgroundColor ) );
          ( (XSSFCellStyle)hssfStyle ).setFillPattern( FillPatternType.SOLID_FOREGROUND );
          
        } 
        
      }
      
    }
    
    // apply format:
    if( hasFormatSettings() ) {
      
      if( formatPattern != null ) {
        
        // getFormat returns the index for the pattern and adds a new format entry to the workbook
        // if the pattern is not already there.
        short format = workbook.createDataFormat().getFormat( formatPattern );
        hssfStyle.setDataFormat( format );
        
      }
      
    }
    
  }
  
  /**
   * Applies the information in this XlsCellStyle on the given Font.
   * 
   * @param font
   * @param xls
   */
  public void applyTo( Font font, XlsWrapper xls ) {
    
    // Every non-null field overwrites the matching font property, and null fields leave the font
    // as it was.
    Workbook workbook = xls.getWorkbook();
    
    if( textColor != null ) {
      if( workbook instanceof HSSFWorkbook ) {
        font.setColor( xls.getColorIndex( textColor, (HSSFWorkbook)workbook, true ) );
      }
      else if( font instanceof XSSFFont ) {
        ( (XSSFFont)font ).setColor( new XSSFColor( textColor ) );
      }
    }
    if( bold != null ) {
      font.setBold( bold.booleanValue() );
    }
    if( fontSize != null ) {
      font.setFontHeightInPoints( fontSize.shortValue() );
    }
    if( italic != null ) {
      font.setItalic( italic.booleanValue() );
    }
    // True applies a single underline and false removes any underline.
    if( underline != null ) {
      font.setUnderline( underline.booleanValue() ? Font.U_SINGLE : Font.U_NONE );
    }
    if( fontName != null ) {
      font.setFontName( fontName );
    }
    
  }
  
  /**
   * Tells whether the given Font object matches the settings in this XlsCellStyle.
   * 
   * @param font
   * @param xls
   * @return boolean match status
   */
  public boolean matches( Font font, XlsWrapper xls ) {
    
    Workbook workbook = xls.getWorkbook();
    
    // Null fields act as wildcards, so the font matches only if every non-null field agrees with
    // it.
    if( textColor != null ) {
      
      if( workbook instanceof HSSFWorkbook ) {
        // Compares palette indexes, calling getColorIndex with false where applyTo passes true.
        if( font.getColor() != xls.getColorIndex( textColor, (HSSFWorkbook)workbook, false ) ) {
          return false;
        }
      }
      else if( font instanceof XSSFFont ) {
        // An XSSF font with no explicit color never matches a style that sets a text color.
        XSSFColor color = ( (XSSFFont)font ).getXSSFColor();
        if( color == null ) {
          return false;
        } else {
          // getRGB returns signed bytes, so they are widened to 0..255 before building the Color.
          int[] rgb = fixBytes( color.getRGB() );
          // A matching color falls through to the bold, size, italic, underline and name checks.
          if( !J.equal( textColor, new Color( rgb[0], rgb[1], rgb[2] ) ) ) {
            return false;
          }
        }
      }
      
    }
    
    if( bold != null ) {
      if( font.getBold() !=
        bold.booleanValue() )
      {
        return false;
      }
    }
    if( fontSize != null ) {
      if( font.getFontHeightInPoints() != fontSize.shortValue() ) {
        return false;
      }
    }
    if( italic != null ) {
      if( font.getItalic() != italic.booleanValue() ) {
        return false;
      }
    }
    if( underline != null ) {
      // As in applyTo, true requires a single underline and false requires none.
      if( font.getUnderline() != ( underline.booleanValue() ? Font.U_SINGLE : Font.U_NONE ) ) {
        return false;
      }
    }
    if( fontName != null ) {
      if( !J.equal( font.getFontName(), fontName ) ) {
        return false;
      }
    }
    
    return true;
    
  }
  
  /**
   * Converts signed bytes to unsigned ints, for example bytes -1, 0, 127 become 255, 0, 127,
   * because -1 + 256 = 255.
   */
  private int[] fixBytes( byte[] rgb ) {
    int[] ints = new int[rgb.length];
    for( int i=0; i<rgb.length; i++ ) {
      ints[i] = rgb[i];
      if( ints[i] < 0 ) {
        ints[i] = 256 + ints[i];
      }
    }
    return ints;
  }
  
  /**
   * Only the background counts here, because the text color is handled as a font setting.
   */
  public boolean hasColorSettings() {
    return backgroundColor != null;
  }
  
  public boolean hasFormatSettings() {
    return formatPattern != null;
  }
  
  /**
   * Includes textColor, so setting only a text color still makes applyTo create a font.
   */
  public boolean hasFontSettings() {
    return
      bold != null ||
      textColor != null ||
      fontName != null ||
      italic != null ||
      underline != null ||
      fontSize != null;
  }
  
  public Boolean getBold() {
    return bold;
  }
  
  public void setBold( Boolean bold ) {
    this.bold = bold;
    key = null;
  }
  
  public Boolean getWrapText() {
    return wrapText;
  }
  
  public void setWrapText( Boolean wrapText ) {
    this.wrapText = wrapText;
    key = null;
  }
  
  public Color getBackgroundColor() {
    return backgroundColor;
  }
  
  public void setBackgroundColor( Color backgroundColor ) {
    this.backgroundColor = backgroundColor;
    key = null;
  }
  
  /**
   * Returns the same field as getTextColor.
   */
  public Color getForegroundColor() {
    return textColor;
  }
  
  public void setTextColor( Color foregroundColor ) {
    this.textColor = foregroundColor;
    key = null;
  }
  
  private SimpleCompoundKey getKey() {
    if( key == null ) {
      // Covers all nine settings in a fixed order, so two styles with equal fields give equal
      // keys.
      key = new SimpleCompoundKey( backgroundColor, bold, textColor, wrapText, formatPattern,
        fontName, fontSize, italic, underline );
    }
    return key;
  }
  
  @Override
  public int hashCode() {
    // Changing any setting rebuilds the key, so a style already stored in a hash-based collection
    // changes its hash.
    return getKey().hashCode();
  }
  
  @Override
  public boolean equals( Object o ) {
    // Any other type, including null, is never equal.
    if( o instanceof XlsCellStyle ) {
      return getKey().equals( ( (XlsCellStyle)o ).getKey() );
    }
    return false;
  }
  
  public String getFormatPattern() {
    return formatPattern;
  }
  
  public void setFormatPattern( String formatPattern ) {
    this.formatPattern = formatPattern;
    key = null;
  }
  
  public Boolean getItalic() {
    return italic;
  }
  
  public void setItalic( Boolean italic ) {
    this.italic = italic;
    key = null;
  }
  
  public Short getFontSize() {
    return fontSize;
  }
  
  public void setFontSize( Short fontSize ) {
    this.fontSize = fontSize;
    key = null;
  }
  
  public String getFontName() {
    return fontName;
  }
  
  public void setFontName( String fontName ) {
    this.fontName = fontName;
    key = null;
  }
  
  public Color getTextColor() {
    return textColor;
  }
  
  public Boolean getUnderline() {
    return underline;
  }
  
  public void setUnderline( Boolean underline ) {
    this.underline = underline;
    key = null;
  }
  
}
