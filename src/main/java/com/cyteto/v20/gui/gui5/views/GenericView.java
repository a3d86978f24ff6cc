/*
 * Turns a View into a Gui5ViewJson that the gui5 client can lay out. createGenericStructure gets
 * the view's structure by its ref and adds one tab per view tab, or a single unnamed tab when the
 * view has none, each with a root field set. dumpTable then places the tab's components into a
 * Grid by geometry and emits rows, spacers and typed cell elements. Table components recurse into
 * nested field sets, and sub views recurse into createGenericStructure before being merged into
 * the parent JSON. Along the way it adds empty values to the document for missing fields and puts
 * sub views into the application's commit buffer.
 */
package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.gui.ComponentTypes;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.Grid;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.cgi.html.HTMLFileRewriter;
import com.cyteto.v20.gui.cgi.html.URLRewriter;
import com.cyteto.v20.gui.cgi.list.ColumnConfigContainer;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.json.JSONMaker;
import com.cyteto.v20.gui.gui5.protocol.Button;
import com.cyteto.v20.gui.gui5.protocol.CellElement;
import com.cyteto.v20.gui.gui5.protocol.Field;
import com.cyteto.v20.gui.gui5.protocol.FieldSet;
import com.cyteto.v20.gui.gui5.protocol.Gui5ViewJson;
import com.cyteto.v20.gui.gui5.protocol.Label;
import com.cyteto.v20.gui.gui5.protocol.Row;
import com.cyteto.v20.gui.gui5.protocol.Structure;
import com.cyteto.v20.gui.gui5.protocol.Watch;
import com.cyteto.v20.gui.gui5.protocol.WatchElement;
import com.cyteto.v20.gui.gui5.protocol.Xtype;
import com.cyteto.v20.gui.layouts.base.DocumentFieldWrapper;
import com.cyteto.v20.gui.tabs.Tab;
import com.cyteto.v20.gui.tabs.Tabs;
import com.cyteto.v20.gui.view.AbstractViewComponent;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.HtmlComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.LocalizeableComponent;
import com.cyteto.v20.gui.view.SubViewComponent;
import com.cyteto.v20.gui.view.TableComponent;
import com.cyteto.v20.gui.view.WebPageComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.report.watch.WatchComponent;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.file.WebPage;
import com.cyteto.v20.watch.WatchRange;
import com.cyteto.v20.watch.WatchResult;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GenericView {

  /**
   * Dump title/tabs of a view into a generic JSON structure.
   * 
   * @param view
   */
  public static Gui5ViewJson createGenericStructure( View view ) {
    // The ref identifies this view's structure inside the JSON's structures; the same ref is
    // handed down to every dumpTable call.
    Gui5Ref ref = view.getRef();
    Gui5ViewJson json = new Gui5ViewJson();
    Structure structure = json.getStructures().getView( ref, true );

    // collect all tabs
    List<String> tabNames = new ArrayList<>();
    Tabs tabs = view.getTabs();
    // A view without tabs gets one tab named "", so later lookups of components and of the height
    // property use the empty tab name.
    if ( tabs == null ) {
      tabNames.add( "" );
    }
    else {
      for ( Tab tab : tabs ) {
        tabNames.add( tab.getName() );
      }
    }

    Application application = view.getApplication();
    // Looked up once per view and handed to every field conversion in JSONMaker.makeField.
    ColumnConfigContainer columnConfigContainer
      = application.getComponentOfType( ColumnConfigContainer.class );

    // create all tabs
    for ( String tabName : tabNames ) {
      // The tab id is the raw tab name, while its caption is that name localized for the
      // application.
      com.cyteto.v20.gui.gui5.protocol.Tab tab
        = structure.addTab(
          tabName, 
          Loc.name( tabName ).toString( application ) 
        );
      FieldSet fieldSet = tab.addFieldSet( "" );
      // The root field set of a tab carries no xtype; nested table field sets created by dumpTable
      // keep theirs.
      fieldSet.xtype = null; // it's the root fieldset

      // fill tab
      Value tabHeightValue
        = view.getDocument().getProperty( tabName + "_Height" );
      if( tabHeightValue != null ) {
        tab.setHeight( tabHeightValue.intValue() );
      }
      // Top-level components are requested with table name "0"; nested tables recurse with their
      // own component name instead.
      dumpTable( 
        tabName, "0", view, 
        structure,
        tab, fieldSet, 
        columnConfigContainer,
        application,
        json,
        ref
      );

    }

    return json;
  }



  /**
   * Fills fieldSet with rows built from the components of tabName that belong to tableName,
   * recursing for each TABLE component into a nested field set on the same tab and JSON.
   */
  private static void dumpTable(
    String tabName, String tableName, View view,
    Structure structure,
    com.cyteto.v20.gui.gui5.protocol.Tab tab, FieldSet fieldSet,
    ColumnConfigContainer columnConfigContainer,
    Application application,
    Gui5ViewJson json,
    Gui5Ref ref
  ) {

    Document document = view.getDocument();
    DocumentTemplate documentTemplate = document.getTemplate();
    if (documentTemplate == null) {
      // generate template
      documentTemplate = new DocumentBasedTemplate(document, document.getDatastoreName(), false);
    }

    // gather all view components of this tab
    Grid<ViewComponent> grid = new Grid<>();
    // Each Geometry is built as width (columns), height (rows), x and y, so the grid can later
    // answer overlap queries for spacer cells.
    for (ViewComponent vc : view.getAll((byte) -1, null, tableName, tabName)) {
      Geometry geometry = new Geometry( 
        vc.getColumns(), vc.getRows(),vc.getX(), vc.getY() 
      );
      grid.put( geometry, vc );
    }

    // dump view components of this tab
    Integer rowNumber = null;
    int x = 0;
    Row row = null;

    for (Map.Entry<Geometry, ViewComponent> entry : grid.entrySet()) {
      Geometry geometry = entry.getKey();
      ViewComponent vc = entry.getValue();
      String name = vc.getName();
      // Despite the variable's name this is the component's width string; it later becomes a label
      // width or, parsed as a number, an HTML field width.
      String height = vc.getWidth();
      int columns = geometry.getW();
      int rows = geometry.getH();

      // insert new row?
      if (rowNumber == null || geometry.getY() > rowNumber) {
        row = fieldSet.addRow();
        // The row takes the table name only when its opening component is a table.
        if ( vc instanceof TableComponent ) {
          row.setBsmTableName( vc.getName() );
        }
        rowNumber = geometry.getY();
        x = 0;
      }
      // add spacers before?
      for ( ; x < geometry.getX(); x++) {
        Geometry spacerGeometry 
          = new Geometry(1, 1, x, geometry.getY());
        if (grid.getOverlap(spacerGeometry).isEmpty()) {
          row.addSpacer("0");
        }
      }

      // insert invisible?
      if (!vc.getVisible()) {
        // Invisible components still become an empty label spanning their rows and columns, so
        // later cells in the row keep their positions.
        addLabel(row, "", false, null, null, rows, columns, height, null, true );
        x += columns;
        continue;
      }

      // table
      if (vc.getType() == ComponentTypes.TABLE) {
          // The table becomes a nested field set spanning its grid cells, filled by the recursive
          // dumpTable call below using the component's name as table name.
          FieldSet sub = row.addFieldSet( name );
          setRowspanColspan( sub, rows, columns );
          TableComponent tableComponent = (TableComponent) vc;
          // With a toggle caption the field set gets a localized title, a border and can collapse;
          // without one it is borderless with zero padding.
          if (J.notEmpty(tableComponent.getToggleCaption())) {
            sub.caption = Loc.name( tableComponent.getToggleCaption() )
              .toString( application );
            sub.border = true;
            sub.collapsible = true;
          }
          else {
            sub.border = false;
            sub.padding = 0;
          }

          String htmlDesc = tableComponent.getDescription();
          // The description is attached as a label styled with the fieldset description CSS class.
          if (J.notNull(htmlDesc)) {
            Label descLabel = new Label();
            descLabel.caption = htmlDesc;
            descLabel.fieldCls = "pcl-fieldset-description";
            sub.description = descLabel;
          }

          if (J.notEmpty(tableComponent.getToggleCaption())) {
            sub.caption = Loc.name( tableComponent.getToggleCaption() )
              .toString( application );
          }
          dumpTable(
            tabName, name, view, structure, tab, sub, columnConfigContainer,
            application, json, ref
          );
      }

      // label
      else if (vc.getType() == ComponentTypes.LABEL) {
        LabelComponent labelComponent = (LabelComponent) vc;
        String caption
          = getCaption(application, (LocalizeableComponent) vc, labelComponent.getCaption());
        Color foreground = labelComponent.getForegroundColor();
        Color background = labelComponent.getBackgroundColor();
        String iconUrl = labelComponent.getImage();
        // A bare caption is enough only for a 1x1, non-bold label with no colors, image or width;
        // any of those forces a full label cell.
        if (rows == 1 && columns == 1
          &&!labelComponent.getBold()
          && foreground == null && background == null
          && iconUrl == null && height == null
        ) {
          // no reason to write a field/cell, simple label will do the job!
          row.addSimpleLabel(caption);
        }
        else {
          // put label into a field/cell
          addLabel(
            row, caption, labelComponent.getBold(), foreground, background,
            rows, columns, height, iconUrl, labelComponent.getIsLocalImage()
          );
        }
      }

      // button
      else if (vc.getType() == ComponentTypes.BUTTON) {
        ButtonComponent buttonComponent = (ButtonComponent) vc;
        Button button = row.addButton();
        // Text and tooltip go through getCaption, so an empty caption or tooltip becomes null; the
        // button's action is the component name.
        button.text = getCaption(application, buttonComponent, buttonComponent.getCaption());
        button.tooltip = getCaption(application, buttonComponent, buttonComponent.getToolTip());
        button.action = buttonComponent.getName();
        String iconUrl = buttonComponent.getImage();
        // A local image becomes an icon path under images/, while a remote image replaces the
        // button text with an img tag, dropping the caption text.
        if (J.notEmpty(iconUrl)) {
          if (buttonComponent.getIsLocalImage()) {
            button.icon = "images/" + iconUrl;
          }
          else {
            button.text = "<img src=\"" + iconUrl + "\"/>";
          }
        }
        setRowspanColspan( button, rows, columns );
      }

      // field
      else if (vc.getType() == ComponentTypes.FIELD) {
        // An empty value is added for a field name the document lacks, so getField below finds a
        // field to wrap.
        if (!document.has(name)) {
          document.addValue(name, "");
        }

        FieldComponent editField = (FieldComponent) vc;
        DocumentFieldWrapper fieldWrapper
          = new DocumentFieldWrapper(view.getDocument().getField(name));

        Field jsonField = JSONMaker.makeField(
          view, fieldWrapper, editField, json, columnConfigContainer
        );
        boolean hasOptions = view.hasOptions(name);
        JSONMaker.setTextColumnsRows(
          fieldWrapper, editField, document, name, jsonField, hasOptions
        );
        // List fields marked important go to the tab's list area instead of the row. Other fields
        // join the row unless shown as overview; either way the name and spans are still set on
        // the field.
        if (Xtype.isList(jsonField.getXtype())
          && fieldWrapper.getImportantList()
        ) {
          tab.addList( jsonField );
        }
        else {
          if (!fieldWrapper.getShowAsOverview()) {
            row.addField( jsonField, null );
          }
        }
        jsonField.name = name;

        setRowspanColspan( jsonField, rows, columns );
      }

      // sub view
      else if( vc.getType() == ComponentTypes.SUB_VIEW ) {

          // Sub views require the application to be a Gui5Application, which the cast assumes; the
          // sub view is also placed in its commit buffer.
          Gui5Application gui5App = (Gui5Application) application;
          View subView = ( (SubViewComponent) vc ).getSubView();
          row.addView( subView );
          gui5App.getCommitBuffer().put( subView );
          
          // use the sub view's own JSON if present, otherwise build a generic one
          Gui5ViewJson subViewJson = subView.getGui5Json( false );
          if( subViewJson == null ) {
            subViewJson = createGenericStructure( subView );
          }
          subViewJson.addToParent( json );
      }

      else if( vc.getType() == ComponentTypes.ACTIONMENU ) {
        // ignored
      }

      // empty cell, possibly with colors or image
      else if( vc.getType() == ComponentTypes.EMPTY ) {
        // An empty cell is an empty label that keeps the component's colors, and its image only
        // when the component is a LabelComponent; otherwise no image is set and the local flag has
        // no effect.
        String iconUrl = null;
        boolean isLocalImage = true;
        if( vc instanceof LabelComponent ) {
          iconUrl = ( (LabelComponent) vc ).getImage();
          isLocalImage = ( (LabelComponent) vc ).getIsLocalImage();
        }
        addLabel(
          row, "", false, vc.getForegroundColor(), vc.getBackgroundColor(),
          rows, columns, height, iconUrl, isLocalImage
        );
      }

      else if( vc.getType() == ComponentTypes.TOOLBAR ) {
        // ignored
      }

      // web page
      else if( vc.getType() == ComponentTypes.WEB_PAGE ) {
        WebPageComponent webpageComponent = (WebPageComponent) vc;
        WebPage page = webpageComponent.getWebPage();
        // Each file of the page becomes a RAW field with its rewritten HTML; with more than one
        // file every file is still emitted and a message is logged.
        for( int i = 0; i < page.size(); i++ ) {
          File htmlFile = page.get( i );
          Field jsonField = new Field();
          jsonField.setXtype( Xtype.RAW );
          jsonField.html = getHtml( 
            (WebBasedApplication) application, htmlFile
          );
          row.addField( jsonField, null );
        }
        if( page.size() > 1 ) {
          BsmLogger.logger.log( "Not yet supported in gui5 generic view: WebPageComponent with more than one file" );
        }
      }

      // raw html
      else if( vc.getType() == ComponentTypes.HTML ) {
        HtmlComponent htmlComponent = (HtmlComponent) vc;
        Field f = new Field();
        f.setXtype( Xtype.RAW );
        f.html = htmlComponent.getRawHTML();
        // The width string is applied only when it parses as an integer, e.g. "300" sets width
        // 300; any other text leaves the width unset.
        if( height != null ) {
          try {
            int heightInt = Integer.parseInt( height );
            f.width = heightInt;
          }
          catch( NumberFormatException e ) {
            // ignore
          }
        }
        row.addField( f, null );
      }
      
      else if( vc.getType() == ComponentTypes.TABS ) {
        // ignored
      }
      
      // watch
      else if( vc.getType() == 19 ) {
        // Each WatchResult of the component becomes one Watch inside a single watch element that
        // spans the component's cells.
        WatchComponent watchComponent = (WatchComponent) vc;
        WatchElement watchElement = new WatchElement();
        for (WatchResult watchResult : watchComponent.getWatches()) {
          Watch watch = createWatch( watchResult );
          watchElement.addWatch( watch );
        }
        row.addWatch( watchElement );
        setRowspanColspan( watchElement, rows, columns );
      }
      
      else {
        // Unsupported types are only logged, yet x still advances by their columns below, so later
        // cells keep their positions.
        BsmLogger.logger.log( "Not yet supported in gui5 generic view: "
          + AbstractViewComponent.typeName( (byte) vc.getType() ) );
      }

      // advance column position
      x += columns;
    }
  }

  /**
   * Copies title, description, normalized value and value caption, then builds three parallel
   * lists where index i holds range i's formatted color, start caption and normalized start
   * position.
   */
  private static Watch createWatch(WatchResult watchResult) {
    Watch watch = new Watch();

    watch.setTitle( watchResult.getTitle() );
    watch.setText( watchResult.getDescription() );
    watch.setCurrentPosition( watchResult.getNormalizedValue().floatValue() );
    watch.setCurrentMark( watchResult.getValueCaption() );

    List<String> colors = new ArrayList<>();
    List<String> marks = new ArrayList<>();
    List<Float> positions = new ArrayList<>();
    for ( WatchRange range : watchResult.getRanges() ) {
      String color = HtmlUtils.format( range.getColor() );
      colors.add( color );
      marks.add( range.getStartCaption() );
      positions.add( range.getStartNormalized().floatValue() );
    }
    watch.setColors( colors );
    watch.setMarks( marks );
    watch.setPositions( positions );

    return watch;
  }
  
  /**
   * Streams the HTML file through HTMLFileRewriter into a string, rewriting each URL it meets. On
   * a malformed URL or I/O error the exception is logged and whatever was written so far, possibly
   * nothing, is returned.
   */
  private static String getHtml( final WebBasedApplication app, File file ) {
    final StringWriter sw = new StringWriter(); // buffer content
    
    try {
      // Files next to the HTML file are the candidate attachments that the rewriter maps to
      // download URLs.
      final File[] files = file.getParentFile().listFiles(); // list necessary
                                                      // file attachments
      
      // filter HTML copy data content
      URL url = new URL( "file", "", file.getAbsolutePath() );
      HTMLFileRewriter.filterHTMLFast(url, new PrintWriter( sw ), new URLRewriter() {
        
        @Override
        public String rewrite( String url ) {
          
          // file attachments
          for( int i = 0; i < files.length; i++ ) {
            File f = files[i];
            // The first file in listing order whose name ends the URL wins, e.g. "img/logo.png"
            // maps to the download URL of "logo.png". Every URL, matched or not, then passes
            // through app.rewrite.
            if( url.endsWith( f.getName() ) ) {
              url = app.getFileDownloadURL( f );
              break;
            }
          }
          
          return app.rewrite( url );
        }
      }
      );
    }
    catch( MalformedURLException e ) {
      app.log( e );
    }
    catch( IOException e ) {
      app.log( e );
    }
    
    return sw.toString();
  }

  /**
   * Adds a label cell to the row with the caption and bold flag, colors only when non-null, width
   * when given and spans above 1. Images follow the same rule as buttons: local ones become an
   * icon under images/, remote ones replace the caption with an img tag.
   */
  private static void addLabel( Row row, final String caption,
    boolean bold, final Color foreground, Color background, int rows,
    int columns, String height, String iconUrl, 
    boolean isLocalImage
  ) {
    Label jsonLabel = row.addLabel();
    jsonLabel.caption = caption;
    jsonLabel.setBold( bold );
    if( foreground != null ) {
      jsonLabel.setColor( foreground );
    }
    if( background != null ) {
      jsonLabel.setBackgroundColor( background );
    }
    if (height != null) {
      jsonLabel.setWidth( height );
    }
    setRowspanColspan( jsonLabel, rows, columns );
    if (J.notEmpty( iconUrl )) {
      if (isLocalImage) {
        jsonLabel.iconUrl = "images/" + iconUrl;
      }
      else {
        jsonLabel.caption = "<img src=\"" + iconUrl + "\"/>";
      }
    }
  }
  
  /**
   * Spans are set only when larger than 1, so 1x1 cells keep the element's defaults.
   */
  private static void setRowspanColspan(
    CellElement cellElement,
    int rowspan,
    int colspan
  ) {
    if (rowspan > 1) {
      cellElement.setRowspan(rowspan);
    }
    if (colspan > 1) {
      cellElement.setColspan(colspan);
    }
  }

  /**
   * Returns null for an empty caption. Labels with auto translation turned off keep the caption as
   * it is. Every other caption is translated in the component's caption category, or in "Document"
   * when that category is empty.
   */
  private static String getCaption( 
    Translator translator, LocalizeableComponent localizeableComponent, String caption 
  ) {
    if (!J.notEmpty(caption)) {
      return null;
    }
    else {
      // labels without auto translation keep their caption as is
      if (localizeableComponent.getType() == ComponentTypes.LABEL
        && !localizeableComponent.getAutoTranslate()) {
        return caption;
      }

      String fieldPropsCaptionCategory
        = localizeableComponent.getCaptionsCategory();
      if (J.notEmpty(fieldPropsCaptionCategory)) {
        return translator.getCaption(
          fieldPropsCaptionCategory, caption
        );
      }
      else {
        return translator.getCaption("Document", caption);
      }
    }
  }
  
}
