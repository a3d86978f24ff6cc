/*
 * Sets a paragraph's style by name, mapping heading levels 1 to 3 to heading styles.
 */
package com.cyteto.v20.openoffice;

import com.sun.star.beans.PropertyVetoException;
import com.sun.star.beans.UnknownPropertyException;
import com.sun.star.beans.XPropertySet;
import com.sun.star.lang.WrappedTargetException;

import java.util.HashMap;
import java.util.Map;

public class OpenOffice {
  public static final String PARA_STYLE_NAME = "ParaStyleName";
  public enum Style {
    Standard,
    Heading_1,
    Heading_2 ,
    Heading_3;
  }

  public static final Map<Integer,Style> headerStyles =
          new HashMap();
  static {
    headerStyles.put( 1, Style.Heading_1 );
    headerStyles.put( 2, Style.Heading_2 );
    headerStyles.put( 3, Style.Heading_3 );
  }

  /**
   * Levels outside 1 to 3, such as 0 or 4, fall back to Heading_1, so the result is never null.
   */
  public static Style getHeaderClass( int headerClass ) {
    Style style = headerStyles.get( headerClass );
    if( style == null )
      style = Style.Heading_1;
    return style;
  }

  public static void setParaStyle( XPropertySet xPropertySet, Style headerClass )
      throws UnknownPropertyException, PropertyVetoException,
      com.sun.star.lang.IllegalArgumentException, WrappedTargetException {
    // Constant names use underscores where the style names have spaces, so Heading_2 becomes
    // "Heading 2".
    xPropertySet.setPropertyValue( PARA_STYLE_NAME, headerClass.name().
                                  replace( '_', ' ' ) );
  }

}
