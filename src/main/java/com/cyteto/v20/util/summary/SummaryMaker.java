/*
 * Writes a plain-text summary of a document and the documents reachable from it. It has up to two
 * sections, chosen by the options: a tree of display names and a dump of every field. Both
 * sections come from one recursive walk, writeDocument. The walk follows the links named in the
 * options, either through a link or collection field, or through a query for documents that refer
 * back to the current one. The structure argument sets the mode: a prefix string gives the tree,
 * and null gives the field dump.
 */
package com.cyteto.v20.util.summary;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.StringUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class SummaryMaker {
  
  /**
   * Line of 80 dashes that frames sections and document headers.
   */
  private static final String HR = StringUtils.repeat( "-", 80 );
  
  /**
   * Kept by reference and read during each walk, so changes made to the options object later
   * affect later summaries.
   */
  private SummaryOptions options;
  
  
  public SummaryMaker( SummaryOptions options ) {
    this.options = options;
  }
  
  
  /**
   * Holds the state of one call, so the maker keeps only its options and can write several
   * summaries.
   */
  class Context {
    Application application;
    Document topDocument;
    PrintWriter writer;
    // Links of the documents on the current path, so links that loop back are not followed again.
    Set<String> path = new HashSet<String>();
  }
  
  
  public void createSummary( Document document, Writer writer,
      boolean closeWriter ) throws IOException {
    // Sections are written in fixed order, structure first, and each walk starts at the top
    // document with no parent.
    Context context = new Context();
    context.application = document.getApplication();
    context.topDocument = document;
    // PrintWriter keeps write errors in its error flag instead of throwing, so the declared
    // IOException can only come from closing the given writer.
    context.writer = writer instanceof PrintWriter
        ? (PrintWriter) writer
        : new PrintWriter( writer );
    if( options.createStructureInfo ) {
      context.writer.println( HR );
      context.writer.println( "Structure info" );
      context.writer.println( "" );
      // The empty prefix prints the top document flush left; each level adds structureIndent, so
      // with the default "--" the third level reads "----" before the name.
      writeDocument( context, document, null, "" );
    }
    if( options.createDataInfo ) {
      context.writer.println( HR );
      context.writer.println( "Data info" );
      context.writer.println( "" );
      // The path set is empty again here because every key is removed on the way back, so the data
      // walk sees the same tree.
      writeDocument( context, document, null, null );
    }
    if( closeWriter ) {
      writer.close();
    }
  }

  
  /**
   * Recursive walk; structure is null in data mode, otherwise it is the prefix for this level. A
   * document already on the current path is skipped, so links that loop back end the walk.
   */
  private void writeDocument( Context context, Document document,
      Document parentDocument, String structure ) {
    // The string form of the document link is the identity used to detect loops.
    String key = "" + document.createDocumentLink();
    if( !context.path.add( key ) ) {
      return;
    }
    if( structure != null ) {
      context.writer.println( structure 
          + document.getDisplayName( true ) );
    } else {
      writeDocumentHeader( context, document, parentDocument );
      writeDocumentFields( context, document );
    }
    // Data mode stays null through the whole walk; structure mode grows the prefix by one indent
    // per level.
    String subStructure = structure == null ? null
        : options.structureIndent + structure;
    // The entries come from a sorted set, so links are followed in alphabetical order of their
    // option strings, and every entry whose type matches the document is applied.
    for( String follow : options.followLinks ) {
      // A query entry, in the form "Query:Type.FindType.field", finds FindType documents whose
      // field equals the current document and walks each one as its child, in the order the query
      // returns them.
      if( follow.startsWith( "Query:" ) ) {
        follow = J.after( follow, "Query:" ).trim();
        String documentType = J.beforeFirst( follow, "." );
        if( document.getType().equals( documentType ) ) {
          follow = J.afterFirst( follow, "." );
          String findDocumentType = J.beforeFirst( follow, "." );
          String field = J.afterFirst( follow, "." );
          Query query = Query.create( false, findDocumentType );
          query.add( Query.exp( field, "=", new Value( document ) ) );
          CollectionDocument documents = context.application.perform( query );
          for( Document subDocument: documents ) {
            writeDocument( context, subDocument, document, subStructure );
          }
        }
      } else {
        String documentType = J.beforeFirst( follow, "." );
        if( document.getType().equals( documentType ) ) {
          String field  = J.afterFirst( follow, "." );
          Value value = document.get( field );
          // type 8: document link, type 7: collection
          if( value.getType() == Value.DOCUMENT_LINK ) {
            follow( context, value.documentLinkValue(), document, subStructure );
          } else if( value.getType() == Value.COLLECTION ) {
            ValueList collection = value.collectionValue();
            // Sorting makes the linked children appear in a stable order; values of other types
            // are not followed.
            collection.sort();
            for( Value entry: collection ) {
              follow( context, entry.documentLinkValue(), document, subStructure );
            }
          }
        }
      }
    }
    // Removing the key on the way back lets the same document appear again under another branch;
    // only a document already on the path above it is cut.
    context.path.remove( key );
  }
  
  
  private void follow(
      Context context, DocumentLink link, Document parentDocument, String structure ) {
    // A null link is skipped. A link whose document cannot be found prints the framed broken-link
    // block in either mode, even inside the structure tree.
    if( link != null ) {
      try {
        Document document = context.topDocument.getApplication().load( link );
        writeDocument( context, document, parentDocument, structure );
      } catch( DataNotFoundException ex ) {
        writeHeaderForBrokenLink( context, link );
      }
    }
  }
  
  
  private void writeDocumentHeader( Context context, Document document,
      Document parentDocument ) {
    context.writer.println( HR );
    context.writer.println( document.getDisplayName( true ) );
    context.writer.println( document.createDocumentLink() );
    if( parentDocument != null ) {
      context.writer.println( "Parent name: " 
          + parentDocument.getDisplayName( true ) );
      context.writer.println( "Parent link: "
          + parentDocument.createDocumentLink() );
    }
    context.writer.println( HR );
  }
  
  
  private void writeHeaderForBrokenLink( Context context, DocumentLink documentLink ) {
    context.writer.println( HR );
    context.writer.println( "Cannot load document" );
    context.writer.println( documentLink );
    context.writer.println( HR );
  }

  
  private void writeDocumentFields( Context context, Document document ) {
    // The sorted set prints fields in alphabetical order; collections get their own layout, and
    // every other value gets one name-value line.
    SortedSet<String> sorted = new TreeSet<String>();
    J.addAll( sorted, document.getNames() );
    for( String name: sorted ) {
      // type 7: collection
      if( document.get( name ).getType() == Value.COLLECTION ) {
        writeCollection( context, document, name );
      } else {
        context.writer.println( name + options.assignText 
            + formatScalarValue( context, document, name ) );
      }
    }
  }
  
  
  private String formatScalarValue( Context context, Document document,
      String name ) {
    Value value = document.get( name );
    // Null values print nullText; others use their string form.
    return value.isNull() ? options.nullText : "" + value;
  }
  
  
  private void writeCollection( Context context, Document document, String name ) {
    ValueList collection = document.collectionValue( name );
    int size = collection.size();
    if( options.sortedCollections ) {
      collection.sort();
    }
    String line = name + options.assignText;
    // An empty collection prints like a null value, with no size and no entries.
    if( size == 0 ) {
      context.writer.println( line + options.nullText );
    } else {
      if( options.showCollectionSize ) {
        line = line + collection.size() + ": ";
      }
      // With the defaults, a two-entry field named tags prints "tags = 2: " and then "  > 1:" and
      // "  > 2:", each followed by its entry.
      if( options.oneCollectionEntryPerRow ) {
        int index = 1;
        context.writer.println( line );
        for( Value value: collection ) {
          String entryLine = options.collectionIndent;
          if( options.showCollectionIndexes ) {
            entryLine = entryLine + index;
          }
          if( !J.isEmpty( entryLine ) ) {
            entryLine = entryLine + ":";
          }
          context.writer.println( entryLine + value );
          index++;
        }
      } else {
        // Single-row layout: each entry, with an index and a colon in front if enabled, goes into
        // a StringList built with collectionEntrySeparator, which prints after the name and size.
        StringList prepared = new StringList( 
            options.collectionEntrySeparator );
        int index = 1;
        for( Value value: collection ) {
          String entryLine = "" + value;
          if( options.showCollectionIndexes ) {
            entryLine = index + ":" + entryLine;
          }
          prepared.add( entryLine );
          index++;
        }
        context.writer.println( line + prepared );
      }
    }
  }

}
