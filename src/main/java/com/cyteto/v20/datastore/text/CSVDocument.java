/*
 * Converts between delimited text files and documents: the constructor reads a whole file into a
 * CollectionDocument filtered by a Query, and static methods load one row by its keys, append
 * rows, write a header, delete a row, or update one by deleting and re-appending it. Every reader
 * follows the same path: readLine returns one row of bytes, an optional first row becomes a
 * positional template through createInputTemplate, and createDocumentFromLine tokenizes and
 * decodes each later row into a Document by column position. Writers open the file with
 * RandomAccessFile, build the same template from the header, move past the last row with seekEnd,
 * and emit each document through write and writeToFile as ISO-8859-1 bytes. The replacement table
 * is applied by replace on output and with its pairs swapped by unReplace on input, so reading and
 * writing must use the same table.
 */
package com.cyteto.v20.datastore.text;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.Int;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.Tokenizer;
import com.cyteto.v20.util.exception.ExceptionFormatter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**  CSVDocument is a utilityclass which makes
 *   csv documents from csv files and
 *   csv files from such a documents.
 *
 */

public class CSVDocument {

  /**
   * Kept from the constructor argument; the constructor itself passes its parameter on to
   * createDocumentFromLine, and the static methods take their own table, so this field is not read
   * anywhere in this class.
   */
  protected Hashtable replacementList;
  /**
   * Filled only by the constructor and handed out by getCollectionDocument; it stays empty when a
   * header is expected but the file is empty.
   */
  protected CollectionDocument result;

  /**
   * Wraps the name in a File and delegates, so both constructors behave identically.
   */
  public CSVDocument( Application application,
                      Datastore datastore,
                      String filename,
                      Query query,
                      DocumentTemplate template,
                      String itemSeperator,
                      String stringIndicator,
                      boolean headerLine,
                      String type,
                      boolean encoded,
                      boolean stringForced,
                      boolean encodedHeaderLine,
                      Hashtable replacementList,
                      boolean createMostLikely )

      throws FileNotFoundException,
      IOException {
    this( application,
          datastore,
          new File( filename ),
          query,
          template,
          itemSeperator,
          stringIndicator,
          headerLine,
          type,
          encoded ,stringForced,
          encodedHeaderLine,
          replacementList,
          createMostLikely );
  }

  /**
   * Reads every row, turns each into a Document, and keeps those the query accepts. The query must
   * be non-null because its name and sorting are read first. An IOException from reading closes
   * the stream and is rethrown, while a row that fails to parse is only logged.
   */
  public CSVDocument( Application application,
                      Datastore datastore,
                      File inputfile,
                      Query query,
                      DocumentTemplate template,
                      String itemSeperator,
                      String stringIndicator,
                      boolean headerLine,
                      String type,
                      boolean encoded,
                      boolean stringForced,
                      boolean encodedHeaderLine,
                      Hashtable replacementList,
                      boolean createMostLikely )

      throws FileNotFoundException,
      IOException {
    // The second argument is the stream's buffer size, 0x19000 or 102400 bytes, so readLine's
    // byte-at-a-time reads mostly come from memory.
    BufferedInputStream file = new BufferedInputStream( new FileInputStream( inputfile ),
                               0x19000 );
    StringBuffer line = null;
    result = new CollectionDocument( application, query.getName() );

    // The comparator is set on the collection before any document is added.
    if( query.getSorting() != null )
      result.sort( query.getSorting().getComparator( application ) );

    DocumentTemplate templateForm = null;

    this.replacementList = replacementList;

    // An empty file with a header expected ends construction early, leaving result as an empty
    // collection and the stream closed.
    if( headerLine ) {
      try {
        line = readLine( file );
      } catch( EOF e ) {
        file.close();
        return;
      } catch( IOException e ) {
        file.close();
        throw e;
      }

      // The header row is consumed here, so the loop below starts at the first data row. When no
      // template can be built from it, the error is logged and templateForm stays null, so the
      // first data row becomes the template below.
      if( line != null ) {
        try {
          templateForm = createInputTemplate(
                           line,
                           template,
                           itemSeperator,
                           stringIndicator,
                           application,
                           datastore,
                           encodedHeaderLine );
        } catch( Exception ex ) {
          application.log( ex );
        }
      }

      line = null;

    } else templateForm = template;

    Document actualDoc;
    boolean eof = false;
    // One counter serves the whole file, so surplus columns are named "unknown 0", "unknown 1" and
    // so on in order across all rows, not per row.
    Int counter = new Int( 0 );

    // At EOF readLine throws before assigning, so line keeps the null set at the end of the
    // previous pass and actualDoc stays null. Each continue jumps to the eof test, not to the top,
    // so a skipped row after the last one still ends the loop.
    do {

      try {
        line = readLine( file );
      } catch( EOF e ) {
        eof = true;
      } catch( IOException e ) {
        file.close();
        throw e;
      }

      actualDoc = null;

      if( line != null ) {

        // Rows of only whitespace, including the empty buffer that a bare "\r\n" gives, are
        // skipped before parsing.
        if( line.toString().trim().equals("") ) {
          line = null;

          continue;

        }

        try {

          actualDoc = createDocumentFromLine(
                        line,
                        datastore,
                        templateForm,
                        template,
                        itemSeperator,
                        stringIndicator,
                        counter,
                        application,
                        encoded,
                        stringForced,
                        replacementList,
                        createMostLikely );
        } catch( Exception ex ) {
          application.log( ex );
          line = null;
          continue;
        }
      }

      line = null;

      // Only the end of the file leaves no document; a line that fails to parse is logged and
      // skipped above, and reading goes on with the following rows.
      if( actualDoc == null )
        break;

      // Every row document gets the same caller-given type string.
      actualDoc.setType( type );

      // With neither a header template nor a caller template, the first parsed row becomes the
      // template. Later rows then take that row's field names by position, and only unmatched
      // extra columns get "unknown" names.
      if( templateForm == null )
        templateForm = new DocumentBasedTemplate(
          actualDoc,
          ( datastore == null ) ? null : datastore.getName(),
          false );


      // Only documents the query accepts are marked SAVED, bound to the datastore and added.
      // Rejected rows are dropped, although they still count toward templateForm and the unknown
      // counter.
      if( query.evaluateDocument( actualDoc ) ) {
        actualDoc.setState( Document.SAVED );
        actualDoc.setDatastore( datastore );

        result.addDocument( actualDoc );
        actualDoc.getTemplate();
      }
    } while( !eof );

    file.close();
  }

  /**
   * Builds a positional template from the header row: column i of later rows maps to the field
   * added i-th here. Names the caller's template knows take its field type and key flag. Any other
   * name becomes a STRING field marked as a key, because the third addValue argument is the key
   * flag.
   */
  protected static DocumentTemplate createInputTemplate(
    StringBuffer line,
    DocumentTemplate template,
    String itemSeperator,
    String stringIndicator,
    Application application,
    Datastore datastore,
    boolean encodedHeaderLine )
    throws Exception {
    Document templateForm = null;
    // Unlike data rows, the header is tokenized and decoded with encodedHeaderLine, so header and
    // data may use different quoting.
    List<String> items = Tokenizer.tokenize( line.toString(),
                           itemSeperator,
                           stringIndicator,
                           false,
                           encodedHeaderLine );
    templateForm = new Document( application );
    templateForm.setDatastore( datastore );

    String value;

    for( int i = 0; i < items.size(); i++ ) {
      value = items.get( i );
      value = BasicTextDatabase.decode( value, stringIndicator, encodedHeaderLine );

      try {

        if( template != null ) {

          if( template.getIndex( value ) != -1 ) {
            templateForm.addValue( value,
                                   new Value(
                                     template.getField( value ).getType() ),
                                   template.isKey( value ) );

          } else {
            templateForm.addValue( value, Value.create( Value.STRING ), true );

          }
        } else {
          templateForm.addValue( value, Value.create( Value.STRING ), true );
        }
      } catch( DuplicateValueException e ) {
        // A repeated column name raises DuplicateValueException, which is logged when an
        // application is given, and the loop goes on with the next name.
        if( application != null )
          application.log( e );
      }
    }

    return new DocumentBasedTemplate( templateForm,
                                      ( datastore == null ) ? null : datastore.getName(),
                                      false );
  }

  /**
   * Parses one data row into a Document. Each token is decoded, unReplace is applied, and the
   * value is stored in the field named by the template at the same position. Tokens past the
   * template end get an extra "unknown" field. With no template at all, each token becomes a field
   * named after its value's type.
   */
  protected static Document createDocumentFromLine(
    StringBuffer line,
    Datastore datastore,
    DocumentTemplate templateForm,
    DocumentTemplate template,
    String itemSeperator,
    String stringIndicator,
    Int unknownCounter,
    Application application,
    boolean encoded,
    boolean stringForced,
    Hashtable replacementList,
    boolean createMostLikely )
    throws Exception {

    Document actualDoc;


    // The caller's template takes priority for the document's starting fields; templateForm, built
    // from the header or the first row, is used only when no template was passed.
    if( template != null )
      actualDoc = template.createQuietly( application, datastore );

    else
      if( templateForm != null )
        actualDoc = templateForm.createQuietly( application, datastore );

      else
        actualDoc = new Document( application );

    // Notifications stay off while the fields are filled and are turned back on only on the normal
    // return path.
    actualDoc.setNotifyOn( false );
    String value;

    int index;
    int i;

    // The encoded flag tells the tokenizer whether quoted items are expected; stringForced is then
    // passed as the third decode argument for every token.
    List<String> items = Tokenizer.tokenize( line.toString(),
                           itemSeperator,
                           stringIndicator,
                           false,
                           encoded );

    for( i = 0; i < items.size(); i++ ) {
      value = items.get( i );
      value = BasicTextDatabase.decode(
                value, stringIndicator, stringForced );

      if( templateForm != null ) {

        // Example: with a two-field template and the row "a;b;c", position 2 gets a field named
        // "unknown 0: type " plus the type name of "c", and the shared counter moves to 1.
        // createMostLikely lets Value pick a type from the text instead of the plain Value
        // constructor.
        if( templateForm.size() <= i ) {
          Value v = null;

          if( createMostLikely )
            v = Value.createMostLikely( value );

          else
            v = new Value( value );

          try {

            // Each surplus column is also printed to standard output, along with the whole row.
            System.out.println( "at parsing line\"" + line + "\": unknown element \"" + value + "\" at position " + i );
            actualDoc.addValue(
              "unknown " + unknownCounter.value + ": type " + Value.typeName( v.getType() ),
              v,
              false );
            ++unknownCounter.value;
          } catch( DuplicateValueException e ) {

            if( application != null )
              application.log( e );

            else
              ExceptionFormatter.handle( e );

          }
        }

        // unReplace runs only on the value stored below, after the unknown field was already
        // created from the raw token.
        value = unReplace( value, replacementList );
        // The index starts at the last field, which is used when no field with the template's name
        // for this position exists and none is added below.
        index = actualDoc.size() - 1;

        if( actualDoc.hasValue( templateForm.getName( i ) ) )
          index = actualDoc.getIndex( templateForm.getName( i ) );
        else if( templateForm.size() > i ) {
          // A template name missing from the document, possible when the document came from a
          // different template, is added as a STRING field at the end.
          actualDoc.addValue( templateForm.getName( i ), Value.create( Value.STRING ), false );
          index = actualDoc.size() - 1;
        }

        // type 7 holds a collection
        if( actualDoc.getValue( index ).getType() == Value.COLLECTION ) {
          try {
            // A collection field expects text in the form parseCollection reads. Text it cannot
            // parse leaves an empty ValueList rather than failing the row.
            ValueList temp = parseCollection( value );
            actualDoc.setValue( index, temp );
          } catch( Exception ex ) {
            actualDoc.setValue( index, new ValueList( application ) );
          }
        } else
          actualDoc.setValue( index, value );

      } else {

        // With no template, a row like "x;y" gives two fields named after the same type name. The
        // second one collides, and its DuplicateValueException is logged only when an application
        // is given.
        try {
          if( createMostLikely ) {
            Value v = Value.createMostLikely( value );
            actualDoc.addValue( Value.typeName( v.getType() ), v, false );
          } else {
            Value v = new Value( value );
            actualDoc.addValue( Value.typeName( v.getType() ), v, false );
          }
        } catch( DuplicateValueException e ) {

          if( application != null )
            application.log( e );

        }
      }
    }

    actualDoc.setNotifyOn( true );
    return actualDoc;
  }

  /**
   * Returns the collection filled by the constructor, including its sorting and only the
   * query-accepted rows.
   */
  public CollectionDocument getCollectionDocument() {
    return result;
  }

  /**
   * EOF extends Throwable, not Exception, so the catch (Exception) blocks in this class never
   * catch it; each readLine caller must catch it by name.
   */
  static class EOF
      extends Throwable {
    private static final long serialVersionUID = 1L;

    public EOF() {
      super( "end of file reached" );
    }

    public EOF( String filename ) {
      super( "end of file reached: " + filename );
    }
  }

  /**
   * Returns bytes up to '\n' with every '\r' dropped, each byte cast to a char, so multi-byte
   * encodings are not decoded. Text after the last '\n' is returned as the final line; EOF is
   * raised only when nothing is left.
   */
  public static StringBuffer readLine( BufferedInputStream file )
  throws EOF,
         IOException {
    StringBuffer line = new StringBuffer();
    int actualByte;

    do {
      actualByte = file.read();

      // A file ending "a\n" gives "a" and then EOF on the next call. A file ending "a" without a
      // line break also gives "a" first.
      if( actualByte == -1 ) {
        if( line.length() > 0 )
          return line;
        throw new EOF();
      }

      if( ( char )actualByte != '\n' &&
          actualByte != '\r' )
        line.append( ( char )actualByte );

    } while( ( char )actualByte != '\n' );


    return line;
  }

  /**
   * Same row rules as the stream version, read directly from the RandomAccessFile. The file
   * pointer ends just past the '\n', which delete uses as the end offset of the row it removes.
   */
  public static StringBuffer readLine( RandomAccessFile file )
  throws EOF,
         IOException {
    StringBuffer line = new StringBuffer();
    int actualByte;

    do {
      actualByte = file.read();

      if( actualByte == -1 ) {
        if( line.length() > 0 )
          return line;
        throw new EOF();
      }

      if( ( char )actualByte != '\n' &&
          actualByte != '\r' )
        line.append( ( char )actualByte );

    } while( ( char )actualByte != '\n' );


    return line;
  }

  /**
   * Moves to the end of the file, ending first a last row that lacks its line break, so that an
   * appended row starts a line of its own.
   */
  private static void seekEnd( RandomAccessFile file ) throws IOException {
    if( file.length() > 0 ) {
      // Only the last byte is checked, so a file ending in a lone '\r' still gets a further
      // "\r\n". An empty file is left as is.
      file.seek( file.length() - 1 );
      if( file.read() != '\n' )
        writeToFile( file, "\r\n" );
    }
    // The length is re-read after any appended line break, so the pointer lands after it.
    file.seek( file.length() );
  }

  public static void writeToFile( RandomAccessFile file, String text )
  throws IOException {

    // A null text writes nothing. ISO-8859-1 maps each char to one byte, and chars above 255
    // become '?', so only chars 0 to 255 survive the round trip through readLine's byte-to-char
    // cast.
    if( text != null )
      file.write( text.getBytes( StandardCharsets.ISO_8859_1 ) );

  }

  /**
   * Writes one field value without any separator. In encoded mode, collections go out through
   * their toString(true) text, and every value is encoded and then run through replace. A null
   * collection is written as encode of a null string.
   */
  public static void writeToFile( RandomAccessFile file,
                                  Value value,
                                  String stringIndicator,
                                  boolean encoded,
                                  boolean stringForced,
                                  Hashtable replacementList )
  throws IOException {

    if( encoded ) {

      if( value.getType() == Value.COLLECTION ) {
        ValueList temp = value.collectionValue();

        if( temp != null ) {
          writeToFile( file,
                       replace( BasicTextDatabase.encode( temp.toString( true ),
                                stringIndicator,
                                stringForced ),
                                replacementList ) );
        } else
          writeToFile( file,
                       BasicTextDatabase.encode(
                         ( String )null,
                         stringIndicator,
                         stringForced ) );

      } else
        writeToFile( file,
                     replace( BasicTextDatabase.encode( value.stringValue(),
                              stringIndicator,
                              stringForced ),
                              replacementList ) );
    } else {

      // In plain mode the replacement table is applied only when stringForced wraps the value in
      // stringIndicator; an unforced value is written as its raw stringValue.
      if( stringForced )
        writeToFile( file, stringIndicator +
                     replace( value.stringValue(), replacementList ) +
                     stringIndicator );

      else
        writeToFile( file, value.stringValue() );

    }
  }

  /**
   * Writes one document as a row: template fields in template order first, then document fields
   * the template lacks, in document order, ending with "\r\n". Example: template [a,b,c] and a
   * document with fields a, c and d give "A;;C;D" plus "\r\n". The missing b leaves an empty slot,
   * and c gets a separator because d is still pending.
   */
  public static void write( RandomAccessFile file,
                            DocumentTemplate template,
                            Document document,
                            String itemSeperator,
                            String stringIndicator,
                            boolean encoded,
                            boolean stringForced,
                            Hashtable replacementList )
  throws IOException {
    Document written = new Document( ( Application )null );

    // The written document tracks emitted field names. With a null template this loop is skipped
    // and every field is written by the second loop.
    for( int i = 0; template != null && i < template.size(); i++ ) {

      if( document.getIndex( template.getName( i ) ) != -1 ) {
        try {
          written.addValue( template.getName( i ),
                            document.getValue( template.getName( i ) ),
                            document.isKey( template.getName( i ) ) );
        } catch( DuplicateValueException e ) {
        }

        writeToFile( file,
                     document.getValue( template.getName( i ) ),
                     stringIndicator,
                     encoded,
                     stringForced,
                     replacementList );
      }

      // A separator follows every template slot except the last, and after the last one too when
      // fields outside the template remain to be written.
      if( i != template.size() - 1 ||
          document.size() != written.size() )
        writeToFile( file, itemSeperator );

    }

    // When the template covered all fields, the row ends here without a trailing separator.
    if( document.size() == written.size() ) {
      writeToFile( file, "\r\n" );
      return;
    }

    for( int i = 0; i < document.size(); i++ ) {

      if( written.getIndex( document.getName( i ) ) == -1 ) {
        try {
          written.addValue( document.getName( i ),
                            document.getValue( i ),
                            document.isKey( i ) );
        } catch( DuplicateValueException e ) {
        }

        writeToFile( file,
                     document.getValue( i ),
                     stringIndicator,
                     encoded,
                     stringForced,
                     replacementList );

        // A separator goes between the extra fields and stops once every document field has been
        // emitted.
        if( document.size() != written.size() )
          writeToFile( file, itemSeperator );

      }
    }

    writeToFile( file, "\r\n" );
  }

  /**
   * Appends one document after checking it is not stored yet: a successful datastore.load of a
   * copy raises DuplicateKeyException, while DataNotFoundException means the row may be added.
   * Mode "rw" creates the file if missing. On an empty file with a header expected, the template
   * stays null and all fields are written without a header.
   */
  public static void insert( Application application,
                             Datastore datastore,
                             String filename,
                             DocumentTemplate template,
                             Document document,
                             String itemSeperator,
                             String stringIndicator,
                             boolean headerLine,
                             boolean encoded,
                             boolean stringForced,
                             boolean encodedHeaderLine,
                             Hashtable replacementList )
  throws DuplicateKeyException,
         IOException {

    try {
      Document d = new Document( document );
      // The copy is loaded so the caller's document is not changed by the lookup.
      datastore.load( d );

      throw new DuplicateKeyException( document );

    } catch( DataNotFoundException e ) {
    }

    DocumentTemplate templateForm = null;
    StringBuffer line = null;

    RandomAccessFile file = new RandomAccessFile( filename, "rw" );


    if( headerLine ) {
      try {
        line = readLine( file );
      } catch( EOF e ) {}

      if( line != null ) {
        try {
          templateForm = createInputTemplate(
                           line, template, itemSeperator, stringIndicator,
                           application, datastore, encodedHeaderLine );
        } catch( Exception e ) {}
      }

      line = null;

    } else templateForm = template;

    // The header read moved the pointer, so seekEnd is needed to append instead of overwriting.
    seekEnd( file );
    write( file,
           templateForm,
           document,
           itemSeperator,
           stringIndicator,
           encoded,
           stringForced,
           replacementList );
    file.close();


    // State and datastore are set only after the row is written and the file closed.
    document.setState( Document.SAVED );
    document.setDatastore( datastore );
  }

  /**
   * Appends like insert but without the duplicate lookup; update relies on this right after
   * deleting the old row. An empty file with a header expected is closed and nothing is written.
   * The document's state is left unchanged.
   */
  public static void insertWithoutCheck( Application application,
                                         Datastore datastore,
                                         String filename,
                                         DocumentTemplate template,
                                         Document document,
                                         String itemSeperator,
                                         String stringIndicator,
                                         boolean headerLine,
                                         boolean encoded,
                                         boolean stringForced,
                                         boolean encodedHeaderLine,
                                         Hashtable replacementList )
  throws DuplicateKeyException,
         IOException {

    DocumentTemplate templateForm = null;
    StringBuffer line = null;

    RandomAccessFile file = new RandomAccessFile( filename, "rw" );


    if( headerLine ) {
      try {
        line = readLine( file );
      } catch( EOF e ) {
        file.close();
        return;
      }

      if( line != null ) {
        try {
          templateForm = createInputTemplate(
                           line,
                           template,
                           itemSeperator,
                           stringIndicator,
                           application,
                           datastore,
                           encodedHeaderLine );
        } catch( Exception e ) {}
      }

      line = null;

    } else templateForm = template;

    seekEnd( file );
    write( file,
           templateForm,
           document,
           itemSeperator,
           stringIndicator,
           encoded,
           stringForced,
           replacementList );

    file.close();
  }

  /**
   * Appends one row of field names from the document's template, or from a template derived from
   * the document. It seeks straight to the end without seekEnd, so it is meant for an empty file
   * or one whose last row is terminated.
   */
  public static void writeHeaderLine( String filename, Document document,
                                      String itemSeperator, String stringIndicator, boolean encoded )
  throws IOException {
    RandomAccessFile file = new RandomAccessFile( filename, "rw" );
    file.seek( file.length() );

    DocumentTemplate template = document.getTemplate();

    if( template == null )
      template = new DocumentBasedTemplate(
        document, ( document.getDatastore() == null ) ? null : document.getDatastore().getName(), false );

    for( int i = 0; i < template.size(); i++ ) {

      // In encoded mode each name is encoded with the forcing flag set, whatever the data rows
      // use.
      if( encoded )
        writeToFile( file, BasicTextDatabase.encode(
                       template.getName( i ), stringIndicator, true ) );

      else
        writeToFile( file, template.getName( i ) );

      if( i != template.size() - 1 )
        writeToFile( file, itemSeperator );

    }

    writeToFile( file, "\r\n" );
    file.close();
  }

  /**
   * Returns the first row whose keys equal those of the given document, checked by equalKeys or by
   * myCompare on key fields. The row is marked SAVED and bound to the datastore. An empty file
   * with a header expected yields null, and no match throws a FileNotFoundException without a
   * message.
   */
  public static Document load( Application application,
                               Datastore datastore,
                               String filename,
                               Document document,
                               DocumentTemplate template,
                               String itemSeperator,
                               String stringIndicator,
                               boolean headerLine,
                               boolean encoded,
                               boolean stringForced,
                               boolean encodedHeaderLine,
                               Hashtable replacementList,
                               boolean createMostLikely )
  throws FileNotFoundException,
         IOException {
    BufferedInputStream file = new BufferedInputStream( new FileInputStream( filename ),
                               0x19000 );
    StringBuffer line = null;
    DocumentTemplate templateForm = null;

    if( headerLine ) {
      try {
        line = readLine( file );
      } catch( EOF e ) {
        file.close();
        return null;
      }

      if( line != null ) {
        try {
          templateForm = createInputTemplate(
                           line,
                           template,
                           itemSeperator,
                           stringIndicator,
                           application,
                           datastore,
                           encodedHeaderLine );
        } catch( Exception e ) {}
      }

      line = null;

    } else templateForm = template;

    Document actualDoc;
    boolean eof = false;
    Int counter = new Int( 0 );

    do {

      try {
        line = readLine( file );
      } catch( EOF e ) {
        eof = true;
      }

      actualDoc = null;

      // Unlike the constructor, blank rows are not skipped here; they go to createDocumentFromLine
      // like any other row.
      if( line != null ) {
        try {

          actualDoc = createDocumentFromLine(
                        line,
                        datastore,
                        templateForm,
                        template,
                        itemSeperator,
                        stringIndicator,
                        counter,
                        application,
                        encoded,
                        stringForced,
                        replacementList,
                        createMostLikely );
        } catch( Exception e ) {
          if( application != null )
            application.log( e );

          line = null;
          continue;
        }
      }

      line = null;

      if( actualDoc == null )
        break;

      if( templateForm == null )
        templateForm = new DocumentBasedTemplate(
          actualDoc,
          ( datastore == null ) ? null : datastore.getName(),
          false );


      // With keys only, myCompare returns true when neither document has key fields, so such a
      // document matches the first parsed row.
      if( actualDoc.equalKeys( document ) ||
          myCompare( actualDoc, document, true ) ) {
        actualDoc.setState( Document.SAVED );
        actualDoc.setDatastore( datastore );
        file.close();
        return actualDoc;
      }
    } while( !eof );

    file.close();
    throw new FileNotFoundException();

  }

  /**
   * Compares two documents field by field in both directions, so a field present in only one
   * document is still checked. Key flags must agree. When exactly one side is a STRING, that
   * side's copy is converted with convertTo to the other's type before the EQUAL comparison, so a
   * string read from a file can equal a typed value.
   */
  public static boolean myCompare( Document primeDocument, Document secondDocument, boolean keysOnly ) {

    for( int i = 0; i < primeDocument.size(); i++ ) {
      if( !keysOnly || primeDocument.isKey( i ) ) {
        if( secondDocument.isKey( primeDocument.getName( i ) ) != primeDocument.isKey( i ) )
          return false;

        // Copies are made so convertTo never changes the documents themselves.
        Value v1 = new Value( primeDocument.getValue( i ) );
        Value v2 = new Value( secondDocument.getValue( primeDocument.getName( i ) ) );


        if( ( v1.getType() == Value.STRING ) &&
            ( v2.getType() != Value.STRING ) )
        {
          v1.convertTo( v2.getType() );

          if( !v1.compareTo( Value.EQUAL, v2 ) )
            return false;
        }

        if( ( v2.getType() == Value.STRING ) &&
            ( v1.getType() != Value.STRING ) )
        {
          v2.convertTo( v1.getType() );

          if( !v1.compareTo( Value.EQUAL, v2 ) )
            return false;
        }

        if( ( v2.getType() != Value.STRING ) &&
            ( v1.getType() != Value.STRING ) &&
            !v1.compareTo( Value.EQUAL, v2 ) ) {
          return false;
        }

        if( ( v1.getType() == Value.STRING ) &&
            ( v2.getType() == Value.STRING ) &&
            !v1.compareTo( Value.EQUAL, v2 ) ) {
          return false;
        }

      }
    }

    // The second pass repeats the checks from the other document's side, catching key fields that
    // exist only in secondDocument.
    for( int i = 0; i < secondDocument.size(); i++ ) {
      if( !keysOnly || secondDocument.isKey( i ) ) {
        if( primeDocument.isKey( secondDocument.getName( i ) ) != secondDocument.isKey( i ) )
          return false;

        Value v1 = new Value( secondDocument.getValue( i ) );
        Value v2 = new Value( primeDocument.getValue( secondDocument.getName( i ) ) );

        if( ( v1.getType() == Value.STRING ) &&
            ( v2.getType() != Value.STRING ) ) {
          v1.convertTo( v2.getType() );

          if( !v1.compareTo( Value.EQUAL, v2 ) )
            return false;
        }

        if( ( v2.getType() == Value.STRING ) &&
            ( v1.getType() != Value.STRING ) ) {
          v2.convertTo( v1.getType() );

          if( !v1.compareTo( Value.EQUAL, v2 ) )
            return false;
        }

        if( ( v2.getType() != Value.STRING ) &&
            ( v1.getType() != Value.STRING ) &&
            !v1.compareTo( Value.EQUAL, v2 ) ) {
          return false;
        }

        if( ( v1.getType() == Value.STRING ) &&
            ( v2.getType() == Value.STRING ) &&
            !v1.compareTo( Value.EQUAL, v2 ) ) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Removes the first row matching the document's keys by copying every other byte into
   * "_tmpCpy_.del" beside the file and renaming it over the original. An empty file with a header
   * expected returns without error; no matching row throws DataNotFoundException.
   */
  public static void delete( Application application,
                             Datastore datastore,
                             String filename,
                             DocumentTemplate template,
                             Document document,
                             String itemSeperator,
                             String stringIndicator,
                             boolean headerLine,
                             boolean encoded,
                             boolean stringForced,
                             boolean encodedHeaderLine,
                             Hashtable replacementList,
                             boolean createMostLikely )

  throws IOException,
         DataNotFoundException
  {
    RandomAccessFile file = new RandomAccessFile( filename, "rw" );
    StringBuffer line = null;
    DocumentTemplate templateForm = null;

    if( headerLine ) {
      try {
        line = readLine( file );
      } catch( EOF e ) {
        file.close();
        return;
      }

      if( line != null ) {
        try {
          templateForm = createInputTemplate(
                           line, template, itemSeperator, stringIndicator,
                           application, datastore, encodedHeaderLine );
        } catch( Exception e ) {}
      }

      line = null;

    } else templateForm = template;

    Document actualDoc;
    boolean eof = false;
    Int counter = new Int( 0 );
    long pos = 0;


    do {
      // The row's start offset is taken before reading it, so it marks where the copy must skip.
      // The header was read before the loop, so it always lies before the first such offset and is
      // kept.
      pos = file.getFilePointer();

      try {
        line = readLine( file );
      } catch( EOF e ) {
        eof = true;
      }

      actualDoc = null;

      if( line != null ) {
        try {

          actualDoc = createDocumentFromLine(
                        line,
                        datastore,
                        templateForm,
                        template,
                        itemSeperator,
                        stringIndicator,
                        counter,
                        application,
                        encoded,
                        stringForced,
                        replacementList,
                        createMostLikely );
        } catch( Exception e ) {
          if( application != null )
            application.log( e );

          line = null;
          continue;
        }
      }

      line = null;

      if( actualDoc == null )
        break;

      if( templateForm == null )
        templateForm = new DocumentBasedTemplate(
          actualDoc, ( datastore == null ) ? null : datastore.getName(), false );


      String delFileName = new File( filename ).getAbsoluteFile().getParent() +
                           File.separatorChar + "_tmpCpy_.del";

      if( actualDoc.equalKeys( document ) ||
          myCompare( actualDoc, document, true ) )
      {
        // Example: header "a;b\r\n" and a matching row "1;x\r\n" give pos 5 and actualPos 10.
        // Bytes 0 to 4 and 10 to the end are copied, dropping exactly that row with its line
        // break.
        long actualPos = file.getFilePointer();

        // copy everything except the matching line into a temporary file
        BufferedOutputStream newFile = new BufferedOutputStream(
          new FileOutputStream( delFileName ) );


        file.seek( 0 );

        // Bytes are copied one read and one write at a time; write(int) stores the low byte of
        // each value read.
        for( long i = 0; i < pos; i++ )
          newFile.write( file.read() );

        file.seek( actualPos );

        for( long i = actualPos; i < file.length(); i++ )
          newFile.write( file.read() );

        file.close();
        newFile.close();

        newFile = null;
        file = null;

        // The original file is deleted and the copy renamed over it; a failed rename is reported
        // as an IOException, leaving the remaining rows in the temporary file.
        File f = new File( filename );
        f.delete();
        f = new File( delFileName );
        if( !f.renameTo( new File( filename ) ) )
          throw new IOException( "unable to rename " + delFileName + " to " + filename );

        return;
      }

    } while( !eof );

    file.close();

    // Reached only after every row was read without a match; the message names the document
    // through its toString.
    throw new DataNotFoundException(
      document,
      new LocalizedString( "Error",
                           "Error deleting document '$0'",
                           document.toString() ) );

  }

  /**
   * Deletes the stored row and appends the document as a new last row, so the row moves to the end
   * of the file. The document is marked SAVED afterwards.
   */
  public static void update( Application application,
                             Datastore datastore,
                             String filename,
                             DocumentTemplate template,
                             Document document,
                             String itemSeperator,
                             String stringIndicator,
                             boolean headerLine,
                             boolean encoded,
                             boolean stringForced,
                             boolean encodedHeaderLine,
                             Hashtable replacementList,
                             boolean createMostLikely )

  throws DuplicateKeyException,
         IOException,
         DataNotFoundException
  {
    // When no row matches, DataNotFoundException propagates and nothing is appended.
    delete( application, datastore, filename, template, document,
            itemSeperator, stringIndicator, headerLine, encoded,
            stringForced, encodedHeaderLine, replacementList, createMostLikely );


    insertWithoutCheck( application, datastore, filename, template, document,
                        itemSeperator, stringIndicator, headerLine, encoded,
                        stringForced, encodedHeaderLine, replacementList );

    document.setState( Document.SAVED );
    document.setDatastore( datastore );
  }

  /**
   * Applies every key and value pair of the table through StringUtils.change for output. Hashtable
   * gives no key order, so pairs whose strings overlap may apply in any order. A null data string
   * returns null before the table is touched; otherwise the table must not be null and must hold
   * only Strings.
   */
  public static String replace( String data, Hashtable replacements ) {

    if( data == null )
      return null;

    Enumeration keys = replacements.keys();

    while( keys.hasMoreElements() ) {
      String key = ( String )keys.nextElement();
      String value = ( String )replacements.get( key );

      data = StringUtils.change( key, value, data );
    }

    return data;
  }

  /**
   * Mirror of replace for input: each pair is passed with value and key swapped, so text changed
   * on output is changed back when the same table is used.
   */
  public static String unReplace( String data, Hashtable replacements ) {

    if( data == null )
      return null;

    Enumeration keys = replacements.keys();

    while( keys.hasMoreElements() ) {
      String key = ( String )keys.nextElement();
      String value = ( String )replacements.get( key );

      data = StringUtils.change( value, key, data );
    }

    return data;
  }

  /**
   * Appends every document of the collection to the file, using the header row as the template
   * when one is expected. An empty file with a header expected is closed with nothing written.
   * Without a header, the caller's template is required, since its type is read for each document.
   */
  public static void createCSV( Application application,
                                String filename,
                                DocumentTemplate template,
                                CollectionDocument data,
                                String itemSeparator,
                                String stringDelimiter,
                                boolean headerLine,
                                boolean encoded,
                                boolean stringForced,
                                boolean encodedHeaderLine,
                                Hashtable replacementList )
  throws DuplicateKeyException,
         IOException {

    DocumentTemplate templateForm = null;
    StringBuffer line = null;

    RandomAccessFile file = new RandomAccessFile( filename, "rw" );

    if( headerLine ) {
      try {
        line = readLine( file );
      } catch( EOF e ) {
        file.close();
        return;
      }

      if( line != null ) {
        try {
          // A null datastore is passed, so the template carries no datastore name.
          templateForm = createInputTemplate(
                           line, template, itemSeparator, stringDelimiter,
                           application, null, encodedHeaderLine );
        } catch( Exception e ) {}
      }

      line = null;

    } else templateForm = template;

    seekEnd( file );

    for( int i = 0; i < data.getDocumentCount(); i++ ) {
      Document document = data.getDocument( i );

      // Each document's type must equal the template's. On a mismatch the file is closed and a
      // NullPointerException carrying an assertion message is thrown, while documents before it
      // stay written.
      if( !document.getType().equals( templateForm.getType() ) ) {
        file.close();
        throw new NullPointerException( "Assertion failed: Cannot add document " +
                                        document + " of type '" + document.getType() + "' to a csv file of type '" +
                                        templateForm.getType() + "'" );
      }

      write( file, templateForm, document, itemSeparator, stringDelimiter,
             encoded, stringForced, replacementList );
    }

    file.close();

  }

  /**
   * Parses text of the form "Collection size=N:" followed by items separated by ", ". Each item is
   * a word, a type name and a quoted value. A size of "0" returns an empty list; any other size is
   * not compared with the number of items found.
   */
  public static ValueList parseCollection( String parseString )
  throws Exception {

    if( !parseString.startsWith( "Collection size=" ) )
      throw new Exception( "unable to parse collection from string" );

    ValueList collection = new ValueList();

    // The size is the text between the first '=' and the first ':', so neither may appear earlier
    // in the prefix.
    String size = parseString.substring( parseString.indexOf( "=" ) + 1, parseString.indexOf( ":" ) );

    if( size.equals( "0" ) ) {
      return collection;
    }

    parseString = parseString.substring( parseString.indexOf( ":" ) + 1 );

    // Passing true keeps the quote marks on each item, which the substring below strips.
    List<String> items = fromString( parseString, ", ", "\"", true );
    String item;
    StringBuffer id;
    StringBuffer type;
    int actualChar;
    boolean begin;
    Value value;

    for( int i = 0; i < items.size(); i++ ) {

      item = items.get( i );

      id = new StringBuffer();
      type = new StringBuffer();
      actualChar = 0;
      begin = true;

      // Leading spaces are skipped, then non-space chars are collected into id until the next
      // space. The second loop reads the type name the same way from where the first stopped.
      for( ; actualChar < item.length(); actualChar++ ) {
        if( item.charAt( actualChar ) == ' ' ) {
          if( begin ) {
            // Do Nothing
          } else break;
        } else {
          begin = false;
          id.append( item.charAt( actualChar ) );
        }
      }
      begin = true;

      for( ; actualChar < item.length(); actualChar++ ) {
        if( item.charAt( actualChar ) == ' ' ) {
          if( begin ) {
            // Do Nothing
          } else break;
        } else {
          begin = false;
          type.append( item.charAt( actualChar ) );
        }
      }

      // Example: the item 3 T "xy" stops the type loop at index 3, so substring(5, 7) skips the
      // space and opening quote and drops the closing one, giving xy.
      item = item.substring( actualChar + 2, item.length() - 1 );

      // Value.type maps the type name back to its code, and the Value is built from the text with
      // that type.
      value = new Value(
        item, Value.type( type.toString() ) );

      collection.add( value );
    }

    return collection;
  }

  /**
   * Splits text on a separator and decodes each token with StringUtils.decode, keeping or dropping
   * the string indicators as addStringIndicators says. With a null indicator the raw tokens are
   * returned unchanged.
   */
  public static List<String> fromString(
    String text,
    String separator,
    String stringIndicator,
    boolean addStringIndicators )
    throws Exception {

    // Quoted tokenizing is switched on exactly when a string indicator is given.
    List<String> data = Tokenizer.tokenize( text,
                          separator,
                          stringIndicator,
                          false,
                          stringIndicator != null );

    if( stringIndicator != null )
    {
      List<String> decoded = new ArrayList<>();

      for( int i = 0; i < data.size(); i++ )
        decoded.add( StringUtils.decode( data.get( i ), stringIndicator, addStringIndicators ) );

      return decoded;
    }
    else
      return data;
  }
}
