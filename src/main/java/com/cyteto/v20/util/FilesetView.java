/*
 * Builds a view of a Fileset from the FilesetView.rav layout, with a FILES tab and a PREVIEWS tab.
 * The FILES tab has one row per file: number, open link, download link, public-directory chooser
 * with save button, name, size and modification time. Each file is registered with the application
 * to obtain an id, and that id is put into "File?f=" and "File?d=" URLs. The PREVIEWS tab shows
 * images and size-limited HTML pages. SavePublic_<i> commands and allSavePublic copy files into a
 * chosen public directory and show a log. finalize unregisters the ids, and static createDownload
 * helpers wrap plain file collections.
 */
package com.cyteto.v20.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.Constants;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.gui5.UidRef;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.LocalizeableComponent;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.util.file.WebPage;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Displays the files in a fileset with name, size, date of last modification, an "open"
 * link, a "save" link and a link to save the file to the public directory.
 * Also shows previews for HTMLs and pictures.
 */
public class FilesetView extends View implements Constants,
    ExtendedActionListener
{

  /**
   * Registration id per file index. The table loop fills it, or in preview-only mode the image
   * preview loop does. It is used in URLs and released in finalize, and entries that are never set
   * stay 0.
   */
  private long[] fileIds;
  private ActionListenerHelper actionListenerHelper;
  private Fileset files;
  /**
   * When non-null, loadRav enables the COMMENT definition and puts this text into lblComment.
   */
  private LocalizedString dataCreationTimeComment;


  public FilesetView( Application application, String header,
      Fileset files, String target )
  {
    // Preview-only when every file is an image or HTML page, dependent images hidden, no comment,
    // previews on.
    this( application, header, files, target, true, false );
  }


  public FilesetView( Application application, String header,
      Fileset files, String target, boolean showPreviews )
  {
    // Never preview-only, and dependent images are hidden.
    this( application, header, files, target, false, false, null, showPreviews );
  }


  public FilesetView( Application application, String header,
      Fileset files, String target, boolean previewOnlyIfHtml,
      boolean showDependentFilesInPreview )
  {
    this( application, header, files, target, previewOnlyIfHtml, showDependentFilesInPreview, null );
  }


  public FilesetView( Application application, String header,
      Fileset files, String target, boolean previewOnlyIfHtml,
      boolean showDependentFilesInPreview, LocalizedString dataCreationTimeComment )
  {
    this( application, header,
        files, target, previewOnlyIfHtml, showDependentFilesInPreview, dataCreationTimeComment, true );
  }


  public FilesetView( Application application, String header,
      Fileset files, String target, boolean previewOnlyIfHtml,
      boolean showDependentFilesInPreview, LocalizedString dataCreationTimeComment, boolean showPreviews )
  {

    super( application );

    this.files = files;
    this.dataCreationTimeComment = dataCreationTimeComment;

    setRef( new UidRef( "FilesetView" ) );

    boolean previewOnly = false;

    // previewOnly stays true only when every name ends in .jpg, .gif, .png, .html or .htm,
    // ignoring case. One "data.csv" switches back to the table, and an empty fileset stays
    // preview-only.
    if ( previewOnlyIfHtml )
    {
      previewOnly = true;
      for ( int i = 0; i < files.size(); i++ )
      {
        String filename = files.get( i ).getName().toLowerCase();
        if ( !filename.endsWith( ".jpg" ) && !filename.endsWith( ".gif" ) &&
            !filename.endsWith( ".png" ) &&
            !filename.endsWith( ".html" ) && !filename.endsWith( ".htm" ) )
        {
          previewOnly = false;
          break;
        }
      }
    }

    actionListenerHelper = new ActionListenerHelper( this );
    setActionListener( this );

    // Create collection of all public directories
    ValueList publicDirectories = application.getCollectionManager().get( "FilesetView.PublicDirectories" );
    // The shared collection is cleared and refilled from the current public directory names each
    // time a view is built. Every chooser field below points to it by the name
    // "FilesetView.PublicDirectories".
    publicDirectories.clear();
    for ( String name : application.getPublicDirectories().getNames() )
    {
      publicDirectories.add( new Value( name ) );
    }

    // Must run before the getFromTab calls, because the PRINT, FILES and lPub components come from
    // the layout file.
    loadRav();

    // kiloFormat shows up to two decimals with grouping; byteFormat shows whole numbers.
    DecimalFormat kiloFormat = new DecimalFormat( "#,##0.##" );
    DecimalFormat byteFormat = new DecimalFormat( "#,##0" );

    setComponentSpacing( 2 );
    setName( "Fileset" );
    setCaption( application.getCaption( "Document", "Fileset" ) );
    fileIds = new long[files.size()];

    Geometry g = new Geometry( 1, 1, 0, 1 );

    ViewComponent c;

    int previewCount = 0;

    Document document = getDocument();

    // The PRINT tab is shown only in preview-only mode under gui5.
    getFromTab( null, "PRINT" ).setVisible( previewOnly &&
        application.gui5() );

    if ( previewOnly )
    {
      getFromTab( null, "FILES" ).setVisible( false );
    }
    else
    {
      long size = 0;

      String fieldName;

      // With no public directories, the column header text is blanked and each row skips the
      // chooser cells.
      if ( publicDirectories.size() == 0 )
      {
        ( (LabelComponent) getFromTab( null, "lPub" ) ).setCaption( "" );
      }

      // Summary row for several files. Its three empty labels fill the number, open and save
      // columns, so it has the same eight cells as a file row.
      if ( files.size() > 1 && publicDirectories.size() > 0 )
      {

        c = addLabel( g, "", "FILES" );
        g = g.next();
        c = addLabel( g, "", "FILES" );
        g = g.next();
        c = addLabel( g, "", "FILES" );
        g = g.next();

        if ( publicDirectories.size() > 0 )
        {
          fieldName = "PublicDirectory_All";

          try
          {
            // If the document already holds this field, the exception is ignored and the existing
            // field and its selection are reused.
            document.addValue( fieldName, new Value( Value.STRING ), false );
            document.setProperty( fieldName, "Collection",
                new Value( "FilesetView.PublicDirectories" ) );
          }
          catch ( DuplicateValueException e )
          {
          }

          c = addField( g, fieldName, "FILES" );
          g = g.next();
          c = addButton( g, null,
              "save_database_b1_lightgray_22.gif",
              "Save to public directory",
              "actionEvent:AllSavePublic", "FILES" );
          g = g.next();
        }
        else
        {
          g = g.next().next();
        }

        c = addLabel( g, application.getCaption( "System", "All files" ), "FILES" );
        g = g.next();

        size = 0L;

        // Adds up the byte lengths of all files; File.length returns 0 for a missing file.
        for ( int i = 0; i < files.size(); i++ )
        {
          size += files.get( i ).length();
        }

        String sizeText = "  (" + byteFormat.format( size ) + ")";

        // Example: 500 gives "500 Byte", 1536 gives "1.5 kB  (1,536)", and 3,145,728 gives "3 MB
        // (3,145,728)". Only the kB and MB forms keep the exact byte count in brackets.
        if ( size < 1024 )
        {
          sizeText = size + " Byte";
        }
        else if ( size < 1024 * 1024 )
        {
          sizeText = kiloFormat.format( size / 1024.0 ) + " kB" + sizeText;
        }
        else
        {
          sizeText = kiloFormat.format( size / ( 1024.0 * 1024.0 ) ) + " MB" + sizeText;
        }

        c = addLabel( g, sizeText, "FILES" );
        g = g.next();
        c = addLabel( g, "", "FILES" );
        g = g.next();
        g = g.newLine();
      }

      for ( int i = 0; i < files.size(); i++ )
      {
        File file = files.get( i );
        // The returned id makes the file reachable through the URLs below. It must be released
        // again, which finalize does.
        fileIds[i] = application.registerFile( file );
        String filename = file.getName();

        String filenameLower = filename.toLowerCase();
        // previewCount counts HTML files within the size limit and images, skipping dependent
        // images unless showDependentFilesInPreview is set. The preview tab is built only if the
        // count is above zero.
        if ( ( filenameLower.endsWith( ".html" ) ||
            filenameLower.endsWith( ".htm" ) ) && htmlPreviewSizeOk( file ) )
        {
          previewCount++;
        }
        if ( ( filenameLower.endsWith( ".jpg" ) || filenameLower.endsWith( ".gif" ) ||
            filenameLower.endsWith( ".png" ) ) && ( !files.isDependentFile( file ) ||
                showDependentFilesInPreview || showDependentFilesInPreview ) )
        {
          previewCount++;
        }

        String encodedFilename = HtmlUtils.encodeReservedCharsInUrl( filename );

        // Open Link
        String openURL = application.getApplicationURL() + "File?f=$APPREG_" +
            fileIds[i] + "_" + encodedFilename;

        // Web-based applications may rewrite the URL before it is used in the link.
        if ( application instanceof WebBasedApplication )
        {
          openURL = ( (WebBasedApplication) application ).rewrite( openURL );
        }

        // Save Link
        String saveURL = application.getApplicationURL() + "File?d=$APPREG_" +
            fileIds[i] + "_" + encodedFilename;

        if ( application instanceof WebBasedApplication )
        {
          saveURL = ( (WebBasedApplication) application ).rewrite( saveURL );
        }

        c = addLabel( g, "" + ( i + 1 ), "FILES" );
        g = g.next();

        // The open link gets a target attribute only when a target was given.
        String link = "<a href=\"" + openURL +
            "\" STYLE=\"text-decoration:none\"" +
            ( target != null ? " target=\"" + target + "\"" : "" ) +
            " ><img src=\"images/new_b1_lightgray_22.gif\" border=\"0\" ></a>";

        c = addHtml( g, link, "FILES" );
        g = g.next();

        link = "<a href=\"" + saveURL + "\" STYLE=\"text-decoration:none\"";
        // The save link gets the target only for the IE browser class.
        if ( application.getBrowserClass() == BROWSER_CLASS_IE )
        {
          link += " target=\"" + target + "\"";
        }
        link += "><img src=\"images/save_b1_lightgray_22.gif\" border=\"0\" ></a>";

        c = addHtml( g, link, "FILES" );
        g = g.next();

        if ( publicDirectories.size() > 0 )
        {

          // The suffix is the file index, which actionPerformed parses back out of the
          // "SavePublic_<i>" command to find this field and the file.
          fieldName = "PublicDirectory_" + i;

          try
          {
            document.addValue( fieldName, new Value( Value.STRING ), false );
            document.setProperty( fieldName, "Collection",
                new Value( "FilesetView.PublicDirectories" ) );
          }
          catch ( DuplicateValueException e )
          {
          }

          c = addField( g, fieldName, "FILES" );
          g = g.next();
          c = addButton( g, null,
              "save_database_b1_lightgray_22.gif",
              "Save to public directory",
              "actionEvent:SavePublic_" + i, "FILES" );
          g = g.next();
        }
        else
        {
          // Skips the chooser and button cells so that the name, size and date columns stay
          // aligned.
          g = g.next().next();
        }

        c = addLabel( g, filename, "FILES" );
        g = g.next();

        size = file.length();

        String sizeText = "  (" + byteFormat.format( size ) + ")";

        if ( size < 1024 )
        {
          sizeText = size + " Byte";
        }
        else if ( size < 1024 * 1024 )
        {
          sizeText = kiloFormat.format( size / 1024.0 ) + " kB" + sizeText;
        }
        else
        {
          sizeText = kiloFormat.format( size / ( 1024.0 * 1024.0 ) ) + " MB" + sizeText;
        }

        c = addLabel( g, sizeText, "FILES" );
        g = g.next();

        // Built from the epoch milliseconds of File.lastModified, which is 0 for a missing file.
        DateTime lastModified = new DateTime( file.lastModified() );

        c = addLabel( g, lastModified.getDateTimeString(), "FILES" );
        g = g.newLine();
      }
    }

    // Fresh geometry, since previews go on their own tab.
    g = new Geometry( 1, 1, 0, 0 );

    // && binds tighter, so this is previewOnly || (showPreviews && previewCount > 0). In
    // preview-only mode the header is always added, but the loop below adds nothing when
    // showPreviews is false.
    if ( previewOnly || showPreviews && previewCount > 0 )
    {
      c = addLabel( g, "Previews", "PREVIEWS" );
      ( (LocalizeableComponent) c ).setAutoTranslate( true );

      for ( int i = 0; showPreviews && i < files.size(); i++ )
      {
        File file = files.get( i );
        String filename = file.getName();
        String filenameLower = filename.toLowerCase();
        if ( filenameLower.endsWith( ".jpg" ) ||
            filenameLower.endsWith( ".gif" ) ||
            filenameLower.endsWith( ".png" ) )
        {
          if ( !files.isDependentFile( file ) || showDependentFilesInPreview ||
              showDependentFilesInPreview )
          {
            // Images are registered here only when the file table is hidden; otherwise the id
            // stored in the table loop is reused and unregistered in finalize.
            if ( previewOnly )
            {
              fileIds[i] = application.registerFile( file );
            }
            String encodedFilename = HtmlUtils.encodeReservedCharsInUrl( filename );
            String imageUrl = application.getApplicationURL() + "File?f=$APPREG_" +
                fileIds[i] + "_" + encodedFilename;

            if ( application instanceof WebBasedApplication )
            {
              imageUrl = ( (WebBasedApplication) application ).rewrite( imageUrl );
            }

            // The file name caption is shown only next to the table; preview-only mode shows bare
            // content.
            if ( !previewOnly )
            {
              c = addLabel( g, filename + ":", "PREVIEWS" );
              g = g.newLine();
            }
            String img = "<img src=\"" + imageUrl + "\" border=\"0\" >";
            c = addHtml( g, img, "PREVIEWS" );
            g = g.newLine();
          }
        }
        else if ( ( filenameLower.endsWith( ".html" ) ||
            filenameLower.endsWith( ".htm" ) ) && htmlPreviewSizeOk( file ) )
        {
          if ( !previewOnly )
          {
            c = addLabel( g, filename + ":", "PREVIEWS" );
            g = g.newLine();
          }
          WebPage webPage;
          // Outside gui5, the page also receives the whole fileset.
          if ( application.gui5() )
          {
            webPage = new WebPage( file );
          }
          else
          {
            webPage = new WebPage( file, files );
          }
          addWebPage( g, webPage, "PREVIEWS" );
          g = g.newLine();
        }
      }
    }
  }


  public static boolean htmlPreviewSizeOk( File file )
  {
    // The limit is read from the system property bsm.gui.preview.html.maxSize, defaulting to
    // 10,000,000 bytes, and a value of 0 or less turns it off. Example: with the default, a
    // 12,000,000-byte page gets no preview.
    long maxSize = Value.toLong( System.getProperty( "bsm.gui.preview.html.maxSize", "10000000" ) );
    if ( maxSize > 0 && file.length() > maxSize )
    {
      return false;
    }
    return true;
  }


  @Override
  public boolean equals( Object o )
  {
    // Equality is identity; two views of the same fileset are never equal.
    if ( this == o )
    {
      return true;
    }

    return false;
  }


  @Override
  protected void finalize() throws Throwable
  {

    // Each stored id is released. The null checks cover an object finalized before the application
    // or the id array was set.
    for ( int i = 0; application != null &&
        fileIds != null && i < fileIds.length; i++ )
    {
      application.unregisterFile( fileIds[i] );
    }
  }


  private void loadRav()
  {

    try
    {
      // The COMMENT definition lets the layout include its comment part only when a comment text
      // exists.
      Set<String> definitions = new HashSet<String>();
      if ( dataCreationTimeComment != null )
      {
        definitions.add( "COMMENT" );
      }
      RapidView rapidView = new RapidView( application, this, "FilesetView.rav", definitions );
      rapidView.install( this );
      if ( dataCreationTimeComment != null )
      {
        ( (LabelComponent) getFromTab( null, "lblComment" )
            ).setCaption( dataCreationTimeComment.toString( application ) );
      }
      // An IOException while loading the layout is only logged, and the view is left without the
      // layout components.
      redisplay();
    }
    catch ( IOException ex )
    {
      application.log( ex );
    }
  }


  @Override
  public void actionPerformed( ActionEvent actionEvent ) throws Exception
  {

    Document document = getDocument();

    if ( actionEvent.getActionCommand().startsWith( "SavePublic_" ) )
    {
      // Example: "SavePublic_3" gives index 3, which reads field PublicDirectory_3 and copies
      // files.get(3). A non-numeric suffix throws NumberFormatException out of this method.
      int fileIndex = Integer.parseInt(
          StringUtils.after( actionEvent.getActionCommand(), "SavePublic_" ) );
      String publicDirectoryName = document.stringValue( "PublicDirectory_" + fileIndex );

      // A null selection means no directory was chosen, so the user gets a warning instead of a
      // copy.
      if ( publicDirectoryName == null )
      {
        showWarning( application.getCaption(
            "System", "Please select a public directory" ) );
      }
      else
      {
        MemoryLog log = new MemoryLog( application );

        File publicDirectory = application.getPublicDirectories().getPath(
            document.stringValue( "PublicDirectory_" + fileIndex ) );

        copyToPublic( files.get( fileIndex ), publicDirectory, log );

        showLog( log, false );
      }
    }
    else
    {
      // Every other command is handed to the helper.
      actionListenerHelper.handle( actionEvent );
    }
  }


  /**
   * Copies every file into one chosen directory and collects all results in one log. copyToPublic
   * catches IOException, so one failed copy does not stop the rest.
   */
  public void allSavePublic( ActionEvent actionEvent, View source )
  {

    Document document = getDocument();
    String publicDirectoryName = document.stringValue( "PublicDirectory_All" );

    if ( publicDirectoryName == null )
    {
      showWarning( application.getCaption(
          "System", "Please select a public directory" ) );
    }
    else
    {

      File publicDirectory = application.getPublicDirectories().getPath( publicDirectoryName );

      MemoryLog log = new MemoryLog( application );
      for ( int i = 0; i < files.size(); i++ )
      {
        copyToPublic( files.get( i ), publicDirectory, log );
      }
      showLog( log, false );
    }
  }


  private void copyToPublic( File file, File publicDirectory, Log log )
  {
    try
    {
      // Creates the target directory first, so that a newly configured public directory path can
      // be used.
      publicDirectory.mkdirs();
      FileUtils.copy( file, publicDirectory );

      log.log( Log.INFO, new LocalizedString(
          "System", "Copied file $0", file.getName() ) );
    }
    catch ( IOException ex )
    {
      // Failures become ERROR entries with the wrapped exception instead of being thrown, so
      // callers always reach showLog.
      log.log( new LogMessage( Log.ERROR,
          new LocalizedString( "System", "Error copying file $0", file.getName() ),
          new BsmException( ex ) ) );
    }
  }


  public static void showDownload( Application application, File file )
  {
    // Wraps the single file in a one-element set.
    showDownload( application, Collections.singleton( file ) );
  }


  public static void showDownload( Application application, Collection<File> files )
  {
    application.show( createDownload( application, files ) );
  }


  public static View createDownload( Application application, File file )
  {
    return createDownload( application, Collections.singleton( file ) );
  }


  public static View createDownload( Application application, Collection<File> files )
  {
    // The fileset is not temporary, so the caller's files are never deleted when it is finalized.
    Fileset fileset = new Fileset( false );
    for ( File file : files )
    {
      fileset.add( file );
    }
    // previewOnlyIfHtml is false, so the file table is always shown, with previews on and the
    // target "download".
    return new FilesetView( application,
        application.getCaption( "System", "Download" ), fileset, "download", false, false );
  }


  public static View createDownload( Application application, File[] files )
  {
    // Same as the collection overload, for an array.
    Fileset fileset = new Fileset( false );
    for ( File file : files )
    {
      fileset.add( file );
    }
    return new FilesetView( application,
        application.getCaption( "System", "Download" ), fileset, "download", false, false );
  }
}
