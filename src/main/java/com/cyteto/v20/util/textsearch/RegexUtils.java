package com.cyteto.v20.util.textsearch;

import com.cyteto.v20.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Some convenience methods for regular
 * expression handling.
 * 
 */
public class RegexUtils {
  
  public static final String NUMBER_PATTERN = "\\s*[-+]?[\\d,.]+\\s*";
  
  public static final List<String> ESCAPABLES = new ArrayList<>();

  static {
    ESCAPABLES.add( "\\" );
    ESCAPABLES.add( "." );
    ESCAPABLES.add( "[" );
    ESCAPABLES.add( "^" );
    ESCAPABLES.add( "]" );
    ESCAPABLES.add( "$" );
    ESCAPABLES.add( "?" );
    ESCAPABLES.add( "*" );
    ESCAPABLES.add( "+" );
    ESCAPABLES.add( "(" );
    ESCAPABLES.add( ")" );
    ESCAPABLES.add( "|" );
    ESCAPABLES.add( "{" );
    ESCAPABLES.add( "}" );
  }
  
  /**
   * Convert a wild card pattern to
   * a regular expression pattern.
   * 
   * @param wildcardPattern A string
   * that contains at least one
   * asterisk (*) or question mark
   * (?) as wild card.
   * @return A regular expression
   * pattern that is equivalent to
   * the given wild card pattern
   */
  public static String wildCard2Regex( String wildcardPattern ){
    
    String result = escape( wildcardPattern );
    
    result = StringUtils.replace( result, "\\?", "." );
    result = StringUtils.replace( result, "\\*", ".*" );
    
    return result;
    
  }
  
  /**
   * Escape the given plain string, so that it can be used
   * as a regular expression.
   * 
   * @param text Some plain text
   * @return A regular expression representing the given text
   */
  public static String escape( String text ){
    
    Iterator<String> i = ESCAPABLES.iterator();
    
    while( i.hasNext() ){
      
      String escapable = i.next();
      
      if( text.indexOf( escapable ) != -1 ){
        
        text = StringUtils.replace(
            text, escapable, "\\" + escapable );
        
      }
      
    }
    
    return text;
    
  }
  
  /**
   * Return all matches for the given
   * regular expression.
   * 
   * @param pattern The regular expression
   * @param text The to be searched text
   * @return A list of strings found by
   * the search, possibly empty
   */
  public static List<String> findAll( Pattern pattern, CharSequence text ){
    
    List<String> variables = new ArrayList<>();
    Matcher matcher = pattern.matcher( text );
    
    while( matcher.find() )
      variables.add( matcher.group() );
    
    return variables;
    
  }
  
  /**
   * Check whether there is at least one match for
   * the given regular expression in the given text.
   * 
   * @param pattern A regular expression in the syntax
   * expected by java.util.regex.Pattern
   * @param text The target text for the search
   * @return true/false
   */
  public static boolean contains( Pattern pattern, CharSequence text ){
    Matcher matcher = pattern.matcher( text );
    return matcher.find();
  }
  
  /**
   * Search for the given pattern in the given text
   * and return the position of the first occurrence
   * or -1, if there was no occurrence.
   * 
   * @param pattern A valid regular expression following
   * the java.util.regex.Pattern syntax definition
   * @param text A to be seached text
   * @return The position of the first match of the
   * given regular expression (multi-line is supported)
   * or -1, if the search was unsuccessful.
   */
  public static int find( Pattern pattern, CharSequence text ){

    Matcher matcher = pattern.matcher( text );
    
    if( matcher.find() )
      return matcher.start();
    
    return -1;
    
  }
  
  public static int findLast( Pattern pattern, CharSequence text ){

    Matcher matcher = pattern.matcher( text );
    
    if( matcher.find() ){
      
      int last = matcher.start();
      
      while( matcher.find() )
        last = matcher.start();
      
      return last;
      
    }
    
    return -1;
    
  }
  
  public static StringBuffer replaceAll( Pattern pattern, CharSequence text, RegexReplacer replacer ){
    return replaceAll( pattern, text, replacer, false );
  }
  
  public static StringBuffer replaceAll( Pattern pattern, CharSequence text, 
      RegexReplacer replacer, boolean useStandardRegexVariables ) {
    
    Matcher matcher = pattern.matcher( text );
    StringBuffer result = new StringBuffer();
    
    while( matcher.find() ){

      int groupCount = matcher.groupCount();
      String groups[] = new String[ groupCount ];
      
      for( int i = 1; i <= groupCount; i ++ )
        groups[ i - 1 ] = matcher.group( i );
      
      String replacement = replacer.replace( matcher.group(), groups );
      
      // Take the replacement literally
      if( ! useStandardRegexVariables )
        replacement = replacement.replace( "\\", "\\\\" ).replace( "$", "\\$" );
      
      matcher.appendReplacement( result, replacement );
      
    }
    
    matcher.appendTail( result );
    
    return result;
    
  }
  
  /**
   * Replace all matches in the given text with
   * the given replacement
   * @param pattern the regular expression
   * @param text The to be searched text
   * @param replacement A replacement that replaces
   * every match in text, no variables are supported
   * in the replacement (subgroups references etc.)
   * @return The text with all matches replaced
   */
  public static StringBuffer replaceAll( Pattern pattern, CharSequence text, String replacement ){
    return replaceAll( pattern, text, replaceWith( replacement ) );
  }
  
  public static RegexReplacer replaceWith( String replacement ){
    return new FixedReplacer( replacement );
  }
  
  public static RegexReplacer upperCase(){
    return new UpperCaseReplacer();
  }
  
  public static RegexReplacer lowerCase(){
    return new LowerCaseReplacer();
  }
  
  public static RegexReplacer map( Map<String,String> map, String defaultValue, boolean caseSensitive ){
    return new MappingReplacer( map, defaultValue, caseSensitive );
  }

  public static class FixedReplacer implements RegexReplacer {
    
    private String replacement;
    
    public FixedReplacer(String replacement) {
      this.replacement = replacement;
    }

    @Override
    public String replace( String match,
        String[] groups ) {
      return replacement;
    }
    
  }
  
  public static class UpperCaseReplacer implements RegexReplacer {

    @Override
    public String replace(String match, String[] groups) {
      return match == null ? null : match.toUpperCase();
    }
    
  }
  
  public static class LowerCaseReplacer implements RegexReplacer {

    @Override
    public String replace(String match, String[] groups) {
      return match == null ? null : match.toLowerCase();
    }
    
  }
  
  public static class MappingReplacer implements RegexReplacer {
    
    private Map<String, String> map;
    private String defaultValue;
    private boolean caseSensitive;

    public MappingReplacer( Map<String, String> map, String defaultValue,
    boolean caseSensitive ) {
      
      this.map = map;
      this.defaultValue = defaultValue;
      this.caseSensitive = caseSensitive;
      
      if( ! caseSensitive ){
        
        Map<String,String> map2 = new HashMap<String,String>();
        
        for( Map.Entry<String,String> entry : map.entrySet() )
          map2.put( entry.getKey().toLowerCase(), entry.getValue() );
        
        this.map = map2;
        
      }
      
    }

    @Override
    public String replace(String match, String[] groups) {
      
      if( ! caseSensitive && match != null )
        match = match.toLowerCase();
      
      if( ! map.containsKey( match ) )
        return defaultValue;
      
      return map.get( match );
      
    }
    
  }
  
}
