/*
 * Identifies a row that is not yet saved as a document by its field name, row index and the ref of
 * the parent view, and converts to and from the text form "+.|field|index|parent". A parsed link
 * carries no document, while createCopy passes on the document returned by checkDocument. Equality
 * adds field and index to the superclass check and leaves parent out.
 */
package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.J;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.gui5.Gui5Ref;

public class NewDocumentLink extends DocumentLink {
  private static final long serialVersionUID = 1L;

  private String field;
  private int index;
  /**
   * Ref of the view whose createEditRowView builds the editor for this new row when Refs resolves
   * a "+.|" ref.
   */
  private Gui5Ref parent;

  public NewDocumentLink(String field, int index, Gui5Ref parent, Document document) {
    super( document );
    this.parent = parent;
    this.field = field;
    this.index = index;
  }
  
  @Override
  public String toString() {
    return "+.|" + field + "|" + index + "|" + parent;
  }

  public String getField() {
    return field;
  }
  
  public int getIndex() {
    return index;
  }
  
  public static NewDocumentLink parse( String text )
          throws MalformedDocumentLinkException {
    // Any failure while splitting the text or converting the index becomes
    // MalformedDocumentLinkException. Because text is reassigned step by step, the message shows
    // the text as far as it had been consumed, not necessarily the original input.
    try {
      text = text.trim();
      text = J.after( text, "+.|" );
      String field = J.beforeFirst( text, "|" );
      text = J.afterFirst( text, "|" );
      String indexString = J.beforeFirst( text, "|" );
      int index = Value.toInt( indexString );
      text = J.afterFirst( text, "|" );
      Gui5Ref parent = new Gui5Ref( text );
      return new NewDocumentLink( field, index, parent, null );
    } catch( Exception ex ) {
      throw new MalformedDocumentLinkException( "Invalid ref for new" +
                " documents: '" + text + "'" );
    }
  }

  public DocumentLink createCopy() {
    return new NewDocumentLink( field, index, parent, checkDocument() );
  }

  public Gui5Ref getParent() {
    return parent;
  }
  
  @Override
  public boolean equals( Object o ) {
    if( !super.equals( o ) || !( o instanceof NewDocumentLink ) ) return false;
    NewDocumentLink otherLink = (NewDocumentLink)o;
    return J.equal( field, otherLink.field ) &&
            index == otherLink.index;
  }
}
