/*
 * Provides a form for trying out a regular expression against sample text. The constructor stores
 * default values in the view's document and lays out labelled fields line by line, plus a Perform
 * button. perform reads the fields back, lists every match with its groups, and optionally shows
 * two replaced versions: one using standard $n references and one rendered through a Velocity
 * template. It then writes everything into the Result field.
 */
package com.cyteto.v20.util.textsearch;

import com.cyteto.v20.J;
import com.cyteto.v20.action.MicroCallback;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.exception.ExceptionUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexTestView extends View {
  
  public RegexTestView( Application application ) {
    
    super( application );
    
    getDocument( true );
    
    Geometry g = new Geometry();
    setComponentSpacing( 4 );
    
    setCaption( "Test regular expressions" );
    
    // The defaults work together. The regex matches "Max Mustermann" and "Sabine Bürger", with
    // groups 1 and 3 holding first and last name, so the replacement yields "LastName =
    // Mustermann, FirstName = Max; LastName = Bürger, FirstName = Sabine".
    document.addValue( "Regex", new Value( "([^\\s;]+)(\\s)([^\\s;]+)" ) );
    document.addValue( "Sample", new Value( "Max Mustermann; Sabine Bürger" ) );
    document.addValue( "Replacement", new Value( "LastName = $3, FirstName = $1" ) );
    document.addValue( "Velocity", new Value( "$Group3.toUpperCase() $Group1" ) );
    document.addValue( "Result", new Value( "" ) );
    
    addLabel( g, "Regex  <a href=\"http://java.sun.com/javase/6/docs/api/java/util/regex/Pattern.html\" target=\"doc\">Java Regex API</a>" );
    g = g.newLine();
    
    FieldComponent field = addField( g, "Regex" );
    field.setTextColumns( 50 );
    g = g.newLine();
    
    addLabel( g, "Sample" );
    g = g.newLine();
    
    field = addField( g, "Sample" );
    field.setTextColumns( 80 );
    field.setTextRows( 2 );
    g = g.newLine();
    
    addLabel( g, "Replacement [optional] (use $0 for full match, $1, $2,... for group 1, 2...)" );
    g = g.newLine();
    
    field = addField( g, "Replacement" );
    field.setTextColumns( 80 );
    field.setTextRows( 3 );
    g = g.newLine();
    
    addLabel( g, "Velocity based replacement [optional] (use $Group0, $Group1, $Group2, like above)" );
    g = g.newLine();
    
    field = addField( g, "Velocity" );
    field.setTextColumns( 80 );
    field.setTextRows( 3 );
    g = g.newLine();
    
    addButton( g, "Perform", null, null, 
        new MicroCallback( getCallbacks() ) {
      @Override
      public void callback() {
        RegexTestView.this.perform();
      }
    }, 
        null );
    
    
    g = g.newLine();
    
    addLabel( g, "Result" );
    g = g.newLine();
    
    field = addField( g, "Result" );
    field.setTextColumns( 80 );
    field.setTextRows( 6 );
    g = g.newLine();
    
  }
  
  private void perform() {
    
    String regex = document.stringValue( "Regex" );
    String sample = document.stringValue( "Sample" );
    String replacement = document.stringValue( "Replacement" );
    String velocity = document.stringValue( "Velocity" );
    
    // Compilation is outside both try blocks, so an invalid regex raises from perform and Result
    // is not updated.
    Pattern pattern = Pattern.compile( regex );
    Matcher matcher = pattern.matcher( sample );
    
    StringList result = new StringList( "\n" );
    
    int m = 1;
    
    while( matcher.find() ){
      
      // The header is added only on the first match; with no matches the listing is omitted
      // entirely.
      if( m == 1 )
        result.add( "Matches:" );
      
      result.add( "\n  m" + m + ": '" + matcher.group() + "'" );
      
      int groupCount = matcher.groupCount();
      
      if( groupCount > 0 ){
        
        result.add( "  Groups:" );
        
        // Groups are numbered from 1 because group 0 is the whole match, already listed above.
        for( int g = 1; g <= groupCount; g ++ )
          result.add( "    g" + g + ": '" + matcher.group( g ) + "'" );
        
      }
      
      m ++;
      
    }
    
    if( J.notEmpty( replacement ) ){
      try {
        // Passing true lets Matcher.appendReplacement resolve $0, $1 and so on in the fixed
        // replacement text.
        StringBuffer replaced = RegexUtils.replaceAll( pattern, sample, 
            new RegexUtils.FixedReplacer( replacement ), true );
        result.add( "\nReplaced result:" );
        result.add( replaced.toString() );
      }
      catch (Exception ex) {
        // Failures, for example a reference to a group that does not exist, are shown as a stack
        // trace in the result instead of aborting the other outputs.
        result.add( ExceptionUtils.getStackTrace( ex ));
      }
    }
    
    if( J.notEmpty( velocity ) ){
      
      try {
        // The template sees the whole match as $Group0 and group n as $Group plus n, matching the
        // label above.
        VelocityReplacer replacer = new VelocityReplacer( application, velocity );
        StringBuffer replaced = RegexUtils.replaceAll( pattern, sample, replacer );
        result.add( "\nVelocity replaced result:" );
        result.add( replaced.toString() );
      }
      catch (Exception ex) {
        result.add( ExceptionUtils.getStackTrace( ex ));
      }
      
    }
    
    document.set( "Result", result.toString() );
    
  }
  
}
