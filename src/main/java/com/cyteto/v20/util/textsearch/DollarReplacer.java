/*
 * Finds variables written as $name or ${name} in text and replaces those that were registered with
 * put, leaving the rest untouched. With needCurls set, only the braced form is recognised, for
 * both replacing and searching. Values are passed through RegexUtils.replaceAll without regex
 * variable expansion, so dollar signs and backslashes in a value stay literal.
 */
package com.cyteto.v20.util.textsearch;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class DollarReplacer {
  
  /**
   * A name is one or more characters other than braces, dollar signs and whitespace, so "$a.b"
   * matches "a.b" as one name.
   */
  private static final String VARNAME = "[^\\{\\}\\$\\s]+";
  private static final String WITH_CURLS = "\\$\\{" + VARNAME + "\\}"; // ${...}
  private static final String NO_CURLS = "\\$" + VARNAME; // $...
  
  private Pattern pattern;
  private Pattern patternWithCurls;

  private boolean needCurls;
  private Map<String,String> map;
  
  public DollarReplacer() {
    
    // The braced alternative comes first, so "${x}" is matched whole rather than as a plain
    // variable.
    pattern = Pattern.compile( WITH_CURLS + "|" + NO_CURLS );
    patternWithCurls = Pattern.compile( WITH_CURLS );
    
    needCurls = false;
    map = new HashMap<String,String>();
    
  }

  public DollarReplacer needCurls( boolean needCurlyBraces ) {
    this.needCurls = needCurlyBraces;
    return this;
  }
  
  public StringBuffer replaceAll( CharSequence text ) {
    return RegexUtils.replaceAll( getPattern(), text, new VariableReplacer() );
  }
  
  public StringBuffer replaceAll( CharSequence text, RegexReplacer replacer ) {
    return RegexUtils.replaceAll( getPattern(), text, replacer );
  }
  
  private Pattern getPattern() {
    return needCurls ? patternWithCurls : pattern;
  }
  
  private class VariableReplacer implements RegexReplacer {
    
    @Override
    public String replace( String match, String[] groups ) {
      
      String name = unwrap( match );
      
      // Unregistered names return the original match, so "$other" survives replacement unchanged.
      if( map.containsKey( name ) ) 
        return map.get( name );
      
      return match;
      
    }
    
  }
  
  /**
   * Strips the dollar sign and, if present, the surrounding braces: "${name}" and "$name" both
   * give "name". The input must have at least two characters, otherwise charAt or substring
   * throws.
   */
  public static String unwrap(String variable) {
    
    variable = variable.substring( 1 );
    
    if( variable.charAt( 0 ) == '{' ){
      variable = variable.substring( 1 );
      variable = variable.substring( 0, variable.length() - 1 );
    }
    
    return variable;
    
  }
  
  public void put( String variable, String value ) {
    map.put( variable, value );
  }

  public boolean containsVariables( String text ) {
    return RegexUtils.contains( getPattern(), text );
  }

  public List<String> findVariables( String text ) {
    return RegexUtils.findAll( getPattern(), text );
  }
  
}
