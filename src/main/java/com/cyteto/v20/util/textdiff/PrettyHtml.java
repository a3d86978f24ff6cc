/*
 * Renders a list of diff-match-patch diffs as HTML: a summary table of line counts, followed by a
 * three-column table with a marker, the old text and the new text for each line. The diff table is
 * built twice. The first pass writes to a discarding writer only to fill a Counter, so the summary
 * can be printed before the table it describes. Each pass splits the diffs at newlines into
 * DiffLine objects. Each DiffLine collects its old and new text, then writes one row and
 * increments the matching counter field.
 */
package com.cyteto.v20.util.textdiff;

import com.cyteto.v20.J;
import com.cyteto.v20.util.html.Html;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.LinkedList;

import org.apache.commons.io.output.NullWriter;
import org.bitbucket.cowwoc.diffmatchpatch.DiffMatchPatch;

public class PrettyHtml {
  
  /**
   * Tallies finished rows by kind. One instance is shared by every DiffLine of a single
   * createBigTable pass, and each finish call increments exactly one field.
   */
  static class Counter {
    
    int linesDeleted;
    int linesAdded;
    int linesChanged;
    int linesEqual;
    
    Counter() {
      
      this.linesDeleted = 0;
      this.linesAdded = 0;
      this.linesChanged = 0;
      this.linesEqual = 0;
      
    }
    
  }
  
  private static final String RED = "style=background:#ffe6e6;";
  private static final String GREEN = "style=background:#e6ffe6;";
  private static final String YELLOW = "style=background:#ffffe6;";
  
  public static void sideBySideHtml( LinkedList<DiffMatchPatch.Diff> diffs, Writer writer, boolean close ) throws IOException {
    
    Counter counter = new Counter();
    
    {
      // Now populate counter:
      Html htmlForCountingOnly = new Html( new PrintWriter( new NullWriter() ));
      // Output goes to a NullWriter and is dropped; this pass exists only so the counter holds
      // final figures before the summary rows are written.
      createBigTable( htmlForCountingOnly, diffs, counter );
    }
    
    // An existing PrintWriter is reused; any other Writer is wrapped so Html can write to it.
    PrintWriter printWriter = (writer instanceof PrintWriter) ? (PrintWriter) writer : new PrintWriter( writer );
    
    Html html = new Html( printWriter );

    html.s( "div" );
    html.s( "table", "style=border-collapse: collapse; background-color: white;", "border=1" );
    html.s( "tr", "style=font-weight: bold" );
    html.tag( "td", "colspan=2" )
    .add( "Summary" )
    .end();
    html.e( "tr" );
    html.s( "tr" );
    html.tag( "td" ).add( "Equal lines" ).end();
    html.tag( "td" ).add( "" + counter.linesEqual ).end();
    html.e( "tr" );
    html.s( "tr", YELLOW );
    html.tag( "td" ).add( "Changed lines" ).end();
    html.tag( "td" ).add( "" + counter.linesChanged ).end();
    html.e( "tr" );
    html.s( "tr", GREEN );
    html.tag( "td" ).add( "Added lines" ).end();
    html.tag( "td" ).add( "" + counter.linesAdded ).end();
    html.e( "tr" );
    html.s( "tr", RED );
    html.tag( "td" ).add( "Deleted lines" ).end();
    html.tag( "td" ).add( "" + counter.linesDeleted ).end();
    html.e( "tr" );
    html.e( "table" );
    html.e( "div" );
    
    html.s( "div" );
    // A fresh Counter keeps the second pass from doubling the counts already shown in the summary;
    // its own tallies are not read.
    createBigTable( html, diffs, new Counter() );
    html.e( "div" );
    
    // Only the caller's writer is closed, and only when close is true; otherwise the caller still
    // owns it.
    if( close ) writer.close();
    
  }
  
  private static void createBigTable( Html html, LinkedList<DiffMatchPatch.Diff> diffs, Counter counter ) {
    
    html.s( "table", "style=border-collapse: collapse; background-color: white;", "border=1" );
    
    DiffLine currentLine = new DiffLine( counter );
  
    for( DiffMatchPatch.Diff diff : diffs ){
      
      // The ampersand must be escaped first, or the entities added for angle brackets would have
      // their own ampersand escaped again; "a<b" becomes "a&lt;b".
      String text = diff.text.replace( "&", "&amp;" ).replace( "<", "&lt;" )
          .replace( ">", "&gt;" );
      
      // A piece without a newline continues the current row, so several diffs can share one row.
      if( text.indexOf( "\n" ) == -1 ){
        
        currentLine.append( text, diff.operation );
        
        continue;
        
      }
      
      // Each newline ends a row. For an EQUAL piece "x\ny", "x" closes the current row and "y"
      // starts a new one.
      while( text.indexOf( "\n" ) != -1 ){
        
        currentLine.append( J.beforeFirst( text, "\n" ), diff.operation );
        currentLine.finish( html );
        currentLine = new DiffLine( counter );
        text = J.afterFirst( text, "\n" );
        
      }
      
      // An empty remainder, as after a trailing newline, is not appended, so the new row stays
      // empty unless a later diff adds to it.
      if( text.length() > 0 )
        currentLine.append( text, diff.operation );
      
    }
    
    // Rows only ever appended to are written, so a diff list ending in a newline does not produce
    // a blank extra row.
    if( ! currentLine.isEmpty() )
      currentLine.finish( html );
    
    html.e( "table" );
    
  }
    
  /**
   * Accumulates one output line. DELETE text goes only to the left side, INSERT text only to the
   * right, and EQUAL text to both.
   */
  private static class DiffLine {
    
    StringBuffer left;
    StringBuffer right;
    
    private boolean isEmpty;
    private Counter counter;
    
    DiffLine( Counter counter ) {
      
      this.left = new StringBuffer();
      this.right = new StringBuffer();
      
      this.isEmpty = true;
      this.counter = counter;
      
    }
    
    public void append( String text, DiffMatchPatch.Operation operation ) {
      
      // Set even for empty text, so the row is still written at the end of the table.
      isEmpty = false;
      
      if( operation == DiffMatchPatch.Operation.DELETE )
        left.append( text );
      else if( operation == DiffMatchPatch.Operation.INSERT )
        right.append( text );
      else {
        left.append( text );
        right.append( text );
      }
      
    }
    
    public boolean isEmpty() {
      return isEmpty;
    }
    
    public void finish( Html html ) {
      
      html.s( "tr" );
      
      // Sides are compared after the whole line is built. EQUAL "foo " plus DELETE "a" plus INSERT
      // "b" gives "foo a" against "foo b", a yellow changed row. Two empty sides count as an equal
      // line.
      if( left.length() == 0 && right.length() > 0 ){
        
        // Added lines
        html.tag( "td", GREEN ).add( fix( "XX ADD" ) ).end();
        html.tag( "td" ).add( fix( "" ) ).end();
        html.tag( "td", GREEN ).add( fix( right.toString() ) ).end();
        
        counter.linesAdded ++;
        
      }
      else if( left.length() > 0 && right.length() == 0 ){
        
        // Deleted lines
        html.tag( "td", RED ).add( fix( "XX DEL" ) ).end();
        html.tag( "td", RED ).add( fix( left.toString() ) ).end();
        html.tag( "td" ).add( fix( "" ) ).end();
        
        counter.linesDeleted ++;
        
      }
      else if( ! left.toString().equals( right.toString() ) ){
        
        // Changed lines
        html.tag( "td", YELLOW ).add( fix( "XX DIF" ) ).end();
        html.tag( "td", YELLOW ).add( fix( left.toString() ) ).end();
        html.tag( "td", YELLOW ).add( fix( right.toString() ) ).end();
        
        counter.linesChanged ++;
        
      }
      else {
        
        // Equal lines
        html.tag( "td" ).add( fix( "" ) ).end();
        html.tag( "td" ).add( fix( left.toString() ) ).end();
        html.tag( "td" ).add( fix( right.toString() ) ).end();
        
        counter.linesEqual ++;
        
      }
      
      html.e( "tr" );
      
    }
    
    /**
     * Non-empty cell text passes through unchanged; the placeholder only applies when J.isNull is
     * true for the string.
     */
    private String fix( String string ) {
      return J.isNull( string ) ? "&nbsp;" : string;
    }
    
  }
  
}
