/*
 * Serves a file's bytes to the browser for a logged-in session. The file name comes from request
 * parameter f (open inline) or d (download). doGet forwards to doPost, which resolves the name by
 * one of four routes: a registered-file id after $APPREG_, a profile image after $AVA_, a path
 * below the file manager directory after $FMGR, or a symbolic name replaced by resolveLink. Names
 * ending in .htm or .html go through HTMLFileRewriter; every other file goes to pipe, which sets
 * the headers and copies the stream in chunks. A bsmjar: path is read as a classpath resource
 * instead of from disk.
 */
package com.cyteto.v20.gui.cgi;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.BsmRuntimeException;
import com.cyteto.v20.application.Constants;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.SymbolicNames;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.application.profiles.ProfileImage;
import com.cyteto.v20.application.profiles.ProfileUtils;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.cgi.html.HTMLFileRewriter;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.MimeTypes;
import com.cyteto.v20.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that accesses files on server. Use with care!
 */
public class FileServlet extends HttpServlet {


  private static final long serialVersionUID = 1L;

  public static final String SERVLET_NAME = "startFile";


  /**
   * GET requests are handled exactly like POST requests.
   */
  public void doGet( HttpServletRequest req, HttpServletResponse res )
    throws ServletException, IOException {

    doPost( req, res );

  }


  public void doPost( HttpServletRequest req, HttpServletResponse res )
    throws ServletException, IOException {

    // Without an application bound to this session nothing is served, and the user gets a short
    // HTML notice instead.
    WebBasedApplication application =
      WebBasedApplication.getInstance( req, null );

    if( application == null ) {

      res.setContentType( "text/html" );
      PrintWriter w = res.getWriter();
      w.write( "<br><br>No valid session has been identified. Please log in." );
      w.close();
      return;

    }

    Request request = new Request( req, Long.MAX_VALUE );

    if( application.getBrowserClass() != Constants.BROWSER_CLASS_IE ) {

      res.setHeader( "Pragma", "no-cache" );

    }

    // Parameter f wins over d, and d is read only when f is absent, which switches the mode to
    // download. Example: ?f=x&d=y opens x inline.
    String filename = request.get( "f" );
    char downloadOrOpen = 'o';

    {

      if( filename == null ) {

        filename = request.get( "d" );

        if( filename != null ) downloadOrOpen = 'd';

      }

    }

    File file = null;  // find file object
    // alias is filled only on the $APPREG_ route; when set, pipe shows it to the browser in place
    // of the file name.
    String alias = null;

    // to avoid possible hacking attempts, we only accept a
    // valid file name if it use the correct prefix
    if( filename == null ) {

      // With neither parameter present, the request ends after logging and no response body is
      // written.
      application.logError( "No file name given" );
      return;
    }
    else if( filename.startsWith( "$APPREG_" ) ) {

      // Registered files are looked up by numeric id, so the name itself is never used as a path.
      // Example: $APPREG_00003_Call.html gives id 3.
      long fileId = -1;

      try {

        fileId = parseFileId( filename );

        file = application.getRegisteredFile( fileId );

        alias = application.getFileAlias( fileId );

      }
      catch( NumberFormatException ex ) {

        // A non-numeric id is logged and the request ends with no body.
        application.log( ex );
        return;

      }

    }
    else {

      if( filename.startsWith( "$AVA_" ) ) {

        // The text after $AVA_ is either "mine", meaning the current user's own image, or an
        // encrypted user id that is decrypted and converted to an int.
        String id = J.afterFirst( filename, "$AVA_" );
        ProfileImage profileImage = null;

        if( id.equals( "mine" ) ) {

          profileImage = ProfileUtils.getUserProfileImage(
            application, application.getUserId() );

        }
        else {

          String userIdText = ProfileUtils.decryptUserId( id );
          int userId = Value.toInt( userIdText );
          profileImage = ProfileUtils.getUserProfileImage( application, userId );

        }

        // Profile images skip the file checks below and are always sent inline, with their own
        // name and size.
        int size = profileImage.getSize();
        String name = profileImage.getFilename();
        InputStream data = profileImage.getData();

        pipe( data, name, null, res, 'o', size, application );
        return;

      }

      if( filename.startsWith( "$FMGR" ) ) {

        // The five-character $FMGR prefix is replaced by the file manager's absolute directory, so
        // $FMGR/a/b.txt becomes <dir>/a/b.txt. Two checks must then pass: isBelow on the joined
        // string, and isWithin on canonical paths.
        filename = Server.getServer().getFileManager().getDir().
          getAbsolutePath() + filename.substring( 5 );
        // $FMGR must be stripped, only its length counts

        if( FileUtils.isBelow(
          Server.getServer().getFileManager().getDir().getAbsolutePath(),
          filename ) && isWithin(
          Server.getServer().getFileManager().getDir(), new File( filename ) ) ) {

          // all right

        }
        else {

          // If either check fails, the user sees a refusal and a fatal log entry records the
          // requested path.
          res.setContentType( "text/html" );
          PrintWriter w = res.getWriter();
          w.write( "<br><br>Not allowed. Log will be generated." );
          w.close();
          application.logFatal( "Access to file '" + filename +
            "' was prevented by file manager." );
          return;

        }

      }
      else {

        // Outside the file manager, any ".." segment, split on / or \, is refused before symbolic
        // names are resolved.
        if( hasParentReference( filename ) ) {

          res.setContentType( "text/html" );
          PrintWriter w = res.getWriter();
          w.write( "<br><br>Not allowed. Log will be generated." );
          w.close();
          application.logFatal( "Access to file '" + filename +
            "' was prevented." );
          return;

        }

        // resolve symbolic name
        filename = resolveLink( application, filename );

      }

      if( filename == null ) {

        application.logError( "No file name given: " + filename );
        return;

      }

      // The File is built from the resolved string. A bsmjar: prefix marks a classpath resource,
      // which is handled below.
      file = new File( filename );  // resolved symbolic filename

    }

    // now pipe it
    if( file == null ) {

      // Only the $APPREG_ route can leave file null, when no file is registered under the id.
      application.logError( "File " + filename + " not found." );
      return;
    }
    else {

      if( application.debug() >= Application.INFO ) {

        System.out.println( "Looking up " + file.getAbsolutePath() );
        System.out.println( "Exists = " + file.exists() );

      }

      // bsmjar: paths skip the exists check, because File.exists cannot see classpath resources.
      if( file.exists() || file.getPath().startsWith( "bsmjar:" ) ) {

        // ok
      }
      else {

        application.logError( "File " + file + " not found." );
        return;

      }

    }

    InputStream fin = null;

    // The text after bsmjar: is a resource name resolved relative to this class. A leading slash
    // therefore makes it absolute on the classpath.
    if( file.getPath().startsWith( "bsmjar:" ) )  {

      String inJarName = J.after( file.getPath(), "bsmjar:" );
      fin = getClass().getResourceAsStream( inJarName );

    }

    // HTML is chosen from the extension of the requested or resolved name, ignoring case and
    // surrounding spaces. For example, $APPREG_00003_Call.html is rewritten as HTML.
    if( filename.trim().toUpperCase().endsWith( ".HTM" ) ||
      filename.trim().toUpperCase().endsWith( ".HTML" ) ) {

      PrintWriter sout = new PrintWriter( res.getOutputStream() );
      // The rewriter reads from a URL: the classpath resource URL when the resource stream was
      // found, otherwise a file URL built from the absolute path.
      URL url = fin != null ?
        getClass().getResource( J.after( file.getPath(), "bsmjar:" ) ) :
        new URL( "file", "", file.getAbsolutePath() );

      try {

        // The rewriter is bound to this response before filtering. Filtering errors are logged,
        // and whatever was written so far is still flushed.
        application.setRewriter( res );
        HTMLFileRewriter.filterHTMLFast( url, sout, application );

      }
      catch( Exception ex ) {

        BsmLogger.logger.fatal( "error filtering html", ex );

      }

      sout.flush();

      // The resource stream is not read on this branch, because the rewriter reads through the
      // URL, so it is only closed.
      if( fin != null ) fin.close();

    }
    else {
      
      // len stays 0 for classpath resources, so pipe sends no Content-Length for them.
      int len = 0;
      
      if( fin == null ) { 
        
        fin = new FileInputStream( file );
        len = (int) file.length();
        
      }
      
      // file is non-null at this point, so the browser sees the file's own name unless an alias
      // applies.
      pipe( fin, file == null ? filename : file.getName(), alias, res,
        downloadOrOpen, len, application );

    }

  }


  /**
   * The MIME type comes from the file name, except that download mode forces application/download.
   * Input is then copied to the response in 10000-byte chunks until read returns -1. A write
   * failure is logged and ends the copy early, and both streams are still closed afterwards.
   */
  private void pipe( InputStream input, String filename, String alias,
    HttpServletResponse response, char downloadOrOpen,
    int length, WebBasedApplication application ) throws IOException {

    String mimeType = MimeTypes.getMimeType( filename );

    if( downloadOrOpen == 'd' ) {

      mimeType = "application/download";

    }

    // The alias takes precedence. Example: alias Report.pdf on file tmp123.pdf yields
    // filename="Report.pdf".
    String browserFilename = alias != null ? alias : filename;
    response.setHeader( "Content-Disposition", "filename=\"" + browserFilename + "\"" );
    response.setContentType( mimeType );
    // A length of zero or less leaves Content-Length unset.
    if( length > 0 ) response.setContentLength( length );

    OutputStream sout;  // Response getOutputStream

    sout = response.getOutputStream();

    byte data[] = new byte[10000];
    int count;
    count = input.read( data );

    while( count != -1 ) {

      try {

        sout.write( data, 0, count );

      }
      catch( IOException ex ) {

        application.log( ex );
        break;

      }

      count = input.read( data );

    }  // WriteLoop

    try {

      sout.close();

    }
    catch( IOException ex ) {

      application.log( ex );

    }

    input.close();

  }  // pipe


  /**
   * Compares canonical paths, so ".." segments and links are resolved first. The separator is
   * appended to the base, so base /data/fm does not accept /data/fm2/x. The base directory itself
   * counts as within.
   */
  private static boolean isWithin( File base, File file ) throws IOException {

    String basePath = base.getCanonicalPath();
    String filePath = file.getCanonicalPath();
    String prefix = basePath.endsWith( File.separator ) ? basePath :
      basePath + File.separator;
    return filePath.equals( basePath ) || filePath.startsWith( prefix );

  }


  /**
   * Only whole segments count: "a/../b" matches, while "a..b" does not.
   */
  private static boolean hasParentReference( String name ) {

    for( String part : name.split( "[/\\\\]" ) ) {

      if( part.equals( ".." ) ) return true;

    }

    return false;

  }


  /**
   * Sample: "$APPREG_00003_Call.html"
   */
  public static long parseFileId( String filename ) {

    // Takes the text between $APPREG_ and the next underscore: $APPREG_00003_Call.html gives
    // 00003, which parses to 3. Leading zeros parse fine, but non-digits throw
    // NumberFormatException.
    String idName = StringUtils.after( filename, "$APPREG_" );
    idName = idName.substring( 0, idName.indexOf( '_' ) );
    return Long.parseLong( idName );

  }


  /**
   * Fetches the application's SymbolicNames component and delegates to the overload below.
   */
  public static String resolveLink( Application application, String link ) {

    SymbolicNames symbolicNames =
      application.getComponentOfType( SymbolicNames.class );

    return resolveLink( symbolicNames, link );
    
  }

  
  /** 
   * Everything from the first _-_-_ on is cut off before resolving.
   */
  public static String resolveLink(
    SymbolicNames symbolicNames, String link ) {
    
    // Null passes through as null.
    if( link == null ) {

      return null;
    }
    
    // Example: $docs/a.html_-_-_42 becomes $docs/a.html before aliases are applied.
    if( link.indexOf( "_-_-_" ) != -1 ) {
      
      link = link.substring( 0, link.indexOf( "_-_-_" ) );
      
    }
    
    // oldLink keeps the text before substitution, so the check below can tell whether any alias
    // matched.
    String oldLink = link;

    // Aliases are applied in the order aliases() returns them, and each step's output is the next
    // step's input.
    for( String symbolicName : symbolicNames.aliases() ) {

      String value = symbolicNames.get( symbolicName );

      link = StringUtils.change( symbolicName, value, link );

    }
    
    // An unchanged string means no symbolic name was used, so it is refused with a fatal log entry
    // and a runtime exception instead of being opened as a literal path.
    if( oldLink.equals( link ) ) {
      
      // a real path was used here -> this is a hacking attempt
      // or a programming error
      BsmLogger.logger.fatal( "Unauthorized File Access: " + link );
      throw new BsmRuntimeException( new LocalizedString( "Access",
        "Unauthorized File Access" ) );
      
    }

    return link;

  }  // resolveLink
  
  
  /**
   * The second entry of the directories returned for ./charts and $charts becomes the parent of
   * fileName, and that file's download URL is returned.
   */
  public static String getChartDownloadPath(
    WebBasedApplication application, String fileName ) {
    
    String[] directories = application.getDownloadableDirectories(
      "./charts", "$charts", true );

    return application.getFileDownloadURL(
      new File( directories[1], fileName ) );
    
  }
  

}  // class
