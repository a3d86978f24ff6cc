/*
 * Turns a sequence of formatting tokens into output by keeping a stack of open nested tokens and
 * calling an empty write or close hook for each token kind, which subclasses override to emit real
 * output. write() makes sure a Document sits at the bottom of the stack, pushes each nested token
 * and dispatches it to its write hook. close() pops a token after its close hook, and with
 * auto-close on it first closes whatever is still open above it. The stack also drives style
 * lookups: getFont, getBold and the other getters fall back from a token to its enclosing open
 * tokens, innermost first.
 */
package com.cyteto.v20.format.writer;

import com.cyteto.v20.format.Font;
import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.NestedToken;
import com.cyteto.v20.format.SimpleToken;
import com.cyteto.v20.format.Token;
import com.cyteto.v20.format.Writer;
import com.cyteto.v20.format.token.Cell;
import com.cyteto.v20.format.token.Document;
import com.cyteto.v20.format.token.Image;
import com.cyteto.v20.format.token.LineBreak;
import com.cyteto.v20.format.token.Link;
import com.cyteto.v20.format.token.Page;
import com.cyteto.v20.format.token.Paragraph;
import com.cyteto.v20.format.token.Section;
import com.cyteto.v20.format.token.Table;
import com.cyteto.v20.format.token.Text;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.locale.encoding.EncodingManager;

import java.awt.Color;
import java.util.Stack;

public abstract class AbstractWriter implements Writer {

  /**
   * Open nested tokens; index 0 holds the Document and the top holds the innermost open token.
   */
  private Stack<Token> nestedTokenStack = new Stack<Token>();
  /**
   * When true, closing a token first closes all tokens opened inside it, a new Section closes open
   * sections of the same or a deeper level, and close() closes everything still open.
   */
  private boolean autoClose = true;

  /**
   * Set by writeDocument, and replaced by writePage only when the page brings its own.
   */
  protected TokenStream header;
  protected TokenStream footer;

  /**
   * These defaults are only stored and returned here; the style getters below never fall back to
   * them.
   */
  private byte defaultFont = Font.TIMES;
  private float defaultFontSize = 10;
  private Color defaultForegroundColor = Color.black;
  private Color defaultBackgroundColor = Color.white;
  protected EncodingManager encodingManager;


  public void
      write(Token token )
          throws FormatterException {

    // The first token must be a Document; any other first token gets an implicit Document written
    // ahead of it, so the stack bottom is always a Document, and a second Document is rejected.
    if (getDocument() == null) {
      if (token instanceof Document == false) {
        // Document-Objekt einfuegen
        write(new Document());
      }
    }
    else {
      if (token instanceof Document) {
        throw new RuntimeException(
            "Token of type 'Document' cannot be processed now. "
            + "Document was already created" );
      }
    }


    // Auto-Close, wenn gleiche oder hoehere Ebene
    if (token instanceof Section) {
      if (autoClose) {
        Section section = (Section)token;
        // Scans from the bottom, so the outermost matching section is found. Example: with stack
        // [Document, Section level 1, Section level 2, Paragraph] and a new level-2 Section, i is
        // 2, so the Paragraph and then the old level-2 Section are closed; a new level-1 Section
        // would stop at i = 1 and also close the level-1 Section.
        for (int i = 0; i < nestedTokenStack.size(); i++) {
          NestedToken t = (NestedToken)nestedTokenStack.get(i);
          if (t instanceof Section
              && ((Section)t).getLevel() >= section.getLevel()
              && t != section) {
            // Closes top-down, so each close() finds its token on top of the stack.
            for (int j = nestedTokenStack.size() - 1; j >= i; j--) {
              close((NestedToken)nestedTokenStack.get(j));
            }
            break;
          }
        }
      }
    }

    // Nested tokens that are also SimpleTokens are dispatched but never pushed, so they are never
    // closed through the stack.
    if (token instanceof NestedToken && !(token instanceof SimpleToken)) {
      nestedTokenStack.push(token);
    }


    // Only the first matching branch runs, so this order decides which hook a token gets if it
    // matches more than one type.
    if (token instanceof Cell) {
      writeCell((Cell)token);
    }
    else if (token instanceof Image) {
      writeImage((Image)token);
    }
    else if (token instanceof LineBreak) {
      writeLineBreak((LineBreak)token);
    }
    else if (token instanceof Document) {
      writeDocument((Document)token);
    }
    else if (token instanceof Section) {
      writeSection((Section)token);
    }
    else if (token instanceof Page) {
      writePage((Page)token);
    }
    else if (token instanceof Table) {
      writeTable((Table)token);
    }
    else if (token instanceof Link) {
      writeLink((Link)token);
    }
    else if (token instanceof Text) {
      writeText((Text)token);
    }
    else if (token instanceof Paragraph) {
      writeParagraph((Paragraph)token);
    }
    else if (token instanceof TokenStream) {
      ((TokenStream)token).flush(this);
    }
  }


  public void
      close( NestedToken nestedToken )
          throws FormatterException {

    if (autoClose) {
      autoClose(nestedToken);
    }


    // Without auto-close, closing a token that is not the innermost open one fails here instead of
    // closing its children.
    if (nestedTokenStack.peek() != nestedToken) {
      throw new FormatterException(
          "Token nesting error. Open token is: '"
          + nestedTokenStack.peek() + "' when trying to close token: '"
          + nestedToken + "'" );
    }


    if (nestedToken instanceof Cell) {
      closeCell((Cell)nestedToken);
    }
    else if (nestedToken instanceof Document) {
      closeDocument((Document)nestedToken);
    }
    else if (nestedToken instanceof Section) {
      closeSection((Section)nestedToken);
    }
    else if (nestedToken instanceof Page) {
      closePage((Page)nestedToken);
    }
    else if (nestedToken instanceof Table) {
      closeTable((Table)nestedToken);
    }
    else if (nestedToken instanceof Cell) {
      closeCell((Cell)nestedToken);
    }
    else if (nestedToken instanceof Paragraph) {
      closeParagraph((Paragraph)nestedToken);
    }

    // Popped only after the hook, so the close hook still sees the token through
    // getCurrentNestedToken().
    nestedTokenStack.pop();
  }


  public void autoClose( NestedToken nestedToken )
      throws FormatterException {

    // A token that is not open is ignored; null is never on the stack, so autoClose(null) closes
    // every open token until the stack is empty.
    if (nestedToken != null && !nestedTokenStack.contains(nestedToken)) {
      return;
    }

    while (nestedTokenStack.size() > 0
        && nestedTokenStack.peek() != nestedToken) {
      close((NestedToken)nestedTokenStack.peek());
    }

  }


  public void writeCell( Cell toke )
      throws FormatterException {
  }


  public void writeImage( Image toke )
      throws FormatterException {
  }


  public void writePage( Page toke )
      throws FormatterException {
    // A null header or footer on the page keeps the one already set, such as the document's.
    if (toke.getHeader() != null) {
      header = toke.getHeader();
    }
    if (toke.getFooter() != null) {
      footer = toke.getFooter();
    }
  }


  public void writeDocument( Document toke )
      throws FormatterException {
    // Assigned unconditionally, so a null header or footer on the Document clears them.
    header = toke.getHeader();
    footer = toke.getFooter();
  }


  public void writeSection( Section toke )
      throws FormatterException {
  }


  public void writeLineBreak( LineBreak toke )
      throws FormatterException {
  }


  public void writeTable( Table toke )
      throws FormatterException {
  }


  public void writeText( Text toke )
      throws FormatterException {
  }


  public void writeLink( Link toke )
      throws FormatterException {
  }


  public void writeParagraph( Paragraph toke )
      throws FormatterException {
  }


  public void closeCell( Cell toke )
      throws FormatterException {
  }


  public void closePage( Page toke )
      throws FormatterException {
  }


  public void closeDocument( Document toke )
      throws FormatterException {
  }


  public void closeSection( Section toke )
      throws FormatterException {
  }


  public void closeTable( Table toke )
      throws FormatterException {
  }


  public void closeParagraph( Paragraph toke )
      throws FormatterException {
  }


  public boolean getAutoClose() {
    return autoClose;
  }


  public void setAutoClose( boolean autoClose ) {
    this.autoClose = autoClose;
  }


  public void close()
      throws FormatterException {

    // With auto-close, every open token, the Document included, gets its close hook; without it,
    // any token left open raises an error.
    if (autoClose) {
      autoClose(null);
    }
    else {
      if (nestedTokenStack.size() > 0) {
        throw new RuntimeException("There were open nested tokens");
      }
    }
  }


  public Document getDocument() {
    if (nestedTokenStack.size() == 0) {
      return null;
    }
    // The cast holds because write() always puts a Document on the stack before anything else.
    return (Document)nestedTokenStack.get(0);
  }


  public NestedToken getCurrentNestedToken() {
    return getCurrentNestedToken(0);
  }


  public NestedToken getCurrentNestedToken( int parent ) {

    // parent 0 is the innermost open token, 1 the token enclosing it, and so on. Example: with 3
    // open tokens, parent 1 gives index 1, and parent 3 or more gives null.
    int index = nestedTokenStack.size() - 1 - parent;
    if (index < 0) {
      return null;
    }

    return (NestedToken)nestedTokenStack.get(index);
  }


  public byte getDefaultFont() {
    return defaultFont;
  }


  public void setDefaultFont( byte defaultFont ) {
    this.defaultFont = defaultFont;
  }


  public float getDefaultFontSize() {
    return defaultFontSize;
  }


  public void setDefaultFontSize( float defaultFontSize ) {
    this.defaultFontSize = defaultFontSize;
  }


  public Color getDefaultForegroundColor() {
    return defaultForegroundColor;
  }


  public void setDefaultForegroundColor( Color defaultForegroundColor ) {
    this.defaultForegroundColor = defaultForegroundColor;
  }


  public Color getDefaultBackgroundColor() {
    return defaultBackgroundColor;
  }


  public void setDefaultBackgroundColor( Color defaultBackgroundColor ) {
    this.defaultBackgroundColor = defaultBackgroundColor;
  }


  public byte getFont( Token leaf ) {
    // 0 means unset: the leaf's font is used if set, otherwise the first non-zero font found
    // walking outward from the innermost open token, and 0 if none sets one. A null leaf starts
    // the walk directly.
    byte result = (leaf == null ? 0 : leaf.getFont());

    int i = nestedTokenStack.size() - 1;
    while (result == 0 && i >= 0) {
      result = nestedTokenStack.get(i).getFont();
      i--;
    }

    return result;
  }


  public float getFontSize( Token leaf ) {
    // Same lookup as getFont, applied to the size, with 0 meaning unset.
    float result = (leaf == null ? 0 : leaf.getFontSize());

    int i = nestedTokenStack.size() - 1;
    while (result == 0 && i >= 0) {
      result = nestedTokenStack.get(i).getFontSize();
      i--;
    }

    return result;
  }


  public boolean getBold( Token leaf ) {
    // Unlike getFont, the leaf must not be null here. The result is true if the leaf or any open
    // token is bold, so an inner token cannot switch off bold set further out.
    boolean result = leaf.getBold();

    int i = nestedTokenStack.size() - 1;
    while (!result && i >= 0) {
      result = nestedTokenStack.get(i).getBold();
      i--;
    }

    return result;
  }


  public boolean getItalic( Token leaf ) {
    boolean result = leaf.getItalic();

    int i = nestedTokenStack.size() - 1;
    while (!result && i >= 0) {
      result = nestedTokenStack.get(i).getItalic();
      i--;
    }

    return result;
  }


  public boolean getUnderline( Token leaf ) {
    boolean result = leaf.getUnderline();

    int i = nestedTokenStack.size() - 1;
    while (!result && i >= 0) {
      result = nestedTokenStack.get(i).getUnderline();
      i--;
    }

    return result;
  }


  public Color getForegroundColor( Token leaf ) {
    // null means unset: the leaf's colour wins, then the innermost open token's, and the result is
    // null if none sets one.
    Color result = leaf.getForegroundColor();

    int i = nestedTokenStack.size() - 1;
    while (result == null && i >= 0) {
      result = nestedTokenStack.get(i).getForegroundColor();
      i--;
    }

    return result;
  }


  public Color getBackgroundColor( Token leaf ) {
    Color result = leaf.getBackgroundColor();

    int i = nestedTokenStack.size() - 1;
    while (result == null && i >= 0) {
      result = nestedTokenStack.get(i).getBackgroundColor();
      i--;
    }

    return result;
  }


  public EncodingManager getEncodingManager() {
    // Fetched on first use unless a manager was set before.
    if (encodingManager == null) {
      encodingManager = EncodingManager.getInstance();
    }
    return encodingManager;
  }


  public void setEncodingManager( EncodingManager encodingManager ) {
    this.encodingManager = encodingManager;
  }
}
