/*
 * Turns a rapid-view layout into a fixed token stream. createNew loads the view from the
 * definition's rav file and passes it to the constructor, with the definition serving as the
 * template context. The constructor opens a full-width table, then for each grid component writes
 * a cell filled from the user field whose number matches the component's name. The stream is built
 * only once, and evaluate returns it for any context. Date, date-time and creator text are
 * therefore taken when the block is created.
 */
package com.cyteto.v20.format.block;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.format.Context;
import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.token.Cell;
import com.cyteto.v20.format.token.Image;
import com.cyteto.v20.format.token.PageNumber;
import com.cyteto.v20.format.token.Table;
import com.cyteto.v20.format.token.Text;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.Grid;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.util.DateTime;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * A block defined by a rapid-view.
 */
public class ViewBasedBlock extends TemplateBlock {


   /**
    * Filled completely by the constructor and never changed afterwards.
    */
   private TokenStream tokenStream;


   /**
    *
    * @param view View.
    * @param templateContext Definition, how to interpet the view.
    * @throws FormatterException
    */
   public ViewBasedBlock ( View view, TemplateContext templateContext )
           throws FormatterException {

      super ( templateContext );

      Grid grid = view.getComponents ();
      Application application = view.getApplication ();
      tokenStream = new TokenStream ();

      // The table has as many columns as the grid is wide, so the column spans of the cells below
      // refer to grid units.
      Table table = new Table ( grid.getWidth () );
      table.setWidthPercent ( 100.0F );
      // The table is written before its cells and closed only after the loop, so every cell is
      // nested inside it.
      tokenStream.write ( table );

      Iterator i = grid.keySet ().iterator ();
      while ( i.hasNext () ) {

         Geometry geometry = (Geometry) i.next ();
         ViewComponent component = (ViewComponent) grid.get ( geometry );

         // -1 marks a component that is not bound to any user field. Its cell is still written,
         // but it stays empty.
         int index = -1;
         try {
            index = Integer.parseInt ( component.getName () );
         } catch ( NumberFormatException ex ) {
            Logger.getLogger ( "bsm" ).warn ( "Only components named '1' to '10' are allowed in view based block. Ignoring component: " + component );
         }
         // A non-numeric name logs a warning twice: once from the parse failure and once here,
         // because -1 is out of range.
         if ( index < 1 || index > 10 ) {
            Logger.getLogger ( "bsm" ).warn ( "Only components named '1' to '10' are allowed in view based block. Ignoring component: " + component );
            index = -1;
         }

         // Create cell
         Cell cell = new Cell ();
         // The cell spans as many columns as the component is wide in the grid.
         cell.setColSpan ( geometry.getW () );
         String width = component.getWidth ();
         if ( width != null && width.trim ().length () > 0 ) {
            // Example: a width of "25%" becomes 25.0 percent, and "120" becomes an absolute width
            // of 120. If the text cannot be parsed, the error is logged and the cell gets no
            // width.
            if ( width.trim ().endsWith ( "%" ) ) {
               width = width.trim ();
               width = width.substring ( 0, width.length () - 1 );
               try {
                  cell.setWidthPercent ( Float.parseFloat ( width ) );
               } catch ( NumberFormatException ex ) {
                  Logger.getLogger ( "bsm" ).error ( ex.getMessage (), ex );
                  ex.printStackTrace ();
               }
            } else {
               width = width.trim ();
               try {
                  cell.setWidthAbsolute ( Integer.parseInt ( width ) );
               } catch ( NumberFormatException ex ) {
                  Logger.getLogger ( "bsm" ).error ( ex.getMessage (), ex );
                  ex.printStackTrace ();
               }
            }
         }
         // The cell is written even for ignored components, so the table layout keeps their space.
         tokenStream.write ( cell );

         // Only the column span is used, so a component taller than one row still occupies a
         // single row here.
         if ( geometry.getH () > 1 ) {
            Logger.getLogger ( "bsm" ).warn ( "A row span > 1 is currently not supported in view based block. Ignoring row span. Warning: this  may lead to incorrect rendering of the block." );
         }

         if ( index != -1 ) {

            // An empty or missing type falls back to plain text.
            String type = templateContext.getType ( index );
            if ( type == null || type.trim ().length () == 0 ) {
               type = TemplateContext.TYPE_TEXT;
            }
            String value = templateContext.getValue ( index );
            if ( value == null || value.trim ().length () == 0 ) {
               // When no value is given, the component's caption is used. At this point the
               // component must be a LabelComponent, or the cast throws ClassCastException.
               value = ((LabelComponent) component).getCaption ();
            }

            // Types that match none of these branches write nothing, which leaves the cell empty.
            if ( type.equals ( TemplateContext.TYPE_TEXT ) ) {
               // Text field
               Text text = new Text ( value );
               // Only a positive font size is applied; otherwise the text keeps its default size.
               if ( ((LabelComponent) component).getFontSize () > 0 ) {
                  text.setFontSize ( ((LabelComponent) component).getFontSize () );
               }
               tokenStream.write ( text );
            } else
            if ( type.equals ( TemplateContext.TYPE_IMAGE ) ) {
               // Image field
               if ( value != null && value.trim ().length () > 0 ) {
                  try {
                     // The value must be a full URL. A malformed one is logged and the cell is
                     // left empty.
                     tokenStream.write ( new Image ( new URL ( value ) ) );
                  } catch ( MalformedURLException ex ) {
                     Logger.getLogger ( "bsm" ).error ( "Error creating image in block", ex );
                  }
               }
            } else
            if ( type.equals ( TemplateContext.TYPE_PAGENUMBER ) ) {
               // Page number
               PageNumber pageNumber = new PageNumber ( value );
               if ( ((LabelComponent) component).getFontSize () > 0 ) {
                  pageNumber.setFontSize ( ((LabelComponent) component).getFontSize () );
               }
               // The page number token gets the field value, or the caption if the value is empty.
               tokenStream.write ( pageNumber );
            } else
            if ( type.equals ( TemplateContext.TYPE_CREATOR ) ) {
               // Document creator
               DirectoryService directoryService = application.getComponentOfType ( DirectoryService.class );
               // The display name comes from the directory service. If that is null it falls back
               // to the user's name, and after that to an empty string.
               User user = application.getUser ();
               Object userEntity = directoryService.remapUser ( user );
               String entityDisplayName = directoryService.getProperty ( user.getClientId(), userEntity, "DisplayName" );
               if ( entityDisplayName == null ) {
                  entityDisplayName = user.getName ();
               }
               tokenStream.write ( new Text ( entityDisplayName == null ? "" : entityDisplayName ) );
            } else
            if ( type.equals ( TemplateContext.TYPE_DATE ) ) {
               // Current date
               tokenStream.write ( new Text ( new DateTime (
                       application.getLocalTime ().now () ).getDateString () ) );
            } else
            if ( type.equals ( TemplateContext.TYPE_DATETIME ) ) {
               // Current date time
               tokenStream.write ( new Text ( new DateTime (
                       application.getLocalTime ().now () ).getDateTimeString () ) );
            }

         } // else: a non user field header
         // The cell is closed after its content. Date and date-time cells use the application's
         // local time at the moment of construction.
         tokenStream.close ( cell );

      }
      tokenStream.close ( table );

   }


   /**
    * The context is ignored: every call returns the same stream object that was built in the
    * constructor.
    */
   @Override
   public TokenStream evaluate ( Context context ) {
      return tokenStream;
   }


   /**
    * Load a view based block.
    *
    * @param application Application.
    * @param definition The block's definition.
    * @return The block.
    * @throws FileNotFoundException
    * @throws IOException
    * @throws FormatterException
    */
   public static ViewBasedBlock createNew (
           Application application,
           ViewBasedBlockDefinition definition
   )
           throws FileNotFoundException, IOException, FormatterException {

      View view = new View ( application );

      String ravFile = definition.getRavFile ();
      // A missing or blank rav file is reported as FileNotFoundException, naming the block
      // definition.
      if ( ravFile == null || ravFile.trim ().isEmpty () ) {
         throw new FileNotFoundException ( "no rav file defined in block definition '" + definition.getName () + "'" );
      }
      String filename = Fullname.fullname ( ravFile );
      // Installing the rapid view fills the view's component grid, which the constructor then
      // reads.
      RapidView rapidView = new RapidView ( application, filename );
      rapidView.install ( view );

      // The definition passes its user fields to the constructor as the TemplateContext.
      return new ViewBasedBlock ( view, definition );

   }


}
