package com.cyteto.v20.thirdparty.datev;

import com.cyteto.v20.util.text.Encoding;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.apache.commons.lang.StringUtils;

/**
 * Encoding between DATEV and Unicode.
 * 
 */
public class DatevEncoding implements Encoding {


  public static final String UNICODE =
      "";

  public static final String DATEV =
      "";

  
  public String decode( String datev ) {
    return StringUtils.replaceChars( datev, "", "" );
  }


  public String encode( String unicode ) {
    return StringUtils.replaceChars( unicode, "", "" );
  }
  
  
  /**
   * Get reader for datev file managed by DATEV consultant
   * tools.
   * 
   * @param datevFile
   * @return
   * @throws UnsupportedEncodingException
   * @throws FileNotFoundException 
   */
  public static Reader getReader( File datevFile ) throws UnsupportedEncodingException, FileNotFoundException {
    return new InputStreamReader( new FileInputStream( datevFile ), "ISO-8859-1" );
  }
  
  
  /**
   * Get writer for datev file.
   * 
   * @param datevFile
   * @return
   * @throws UnsupportedEncodingException
   * @throws FileNotFoundException
   */
  public static Writer getWriter( File datevFile ) throws UnsupportedEncodingException, FileNotFoundException {
    return new OutputStreamWriter( new FileOutputStream( datevFile ), "ISO-8859-1" );
  }


}
