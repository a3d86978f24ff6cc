/*
 * Builds the timeline action that opens a report designer for one stored report definition. The
 * action is identified by ReportDesignerView.REF, shows a fixed icon and sits in the reporting and
 * charts area. The instance part of the action's ref carries a document link. getCaption uses that
 * link to add the document's caption to the base caption. createView loads the linked document and
 * opens it in a ReportDesignerView, or shows a message view when no document is found.
 */
package com.cyteto.v20.report.designer;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.area2.Area;
import com.cyteto.v20.area2.Areas;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.timelineaction.TimelineViewAction;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;

public class ReportDesignerViewAction implements TimelineViewAction {


  public static final LocalizedString CAPTION = Loc.name( "ReportDesigner" );

  public static final String ICON = "report";


  @Override
  public Gui5Ref getName() {
    return ReportDesignerView.REF;
  }


  @Override
  public String getIcon( ActionString actionString ) {
    return ICON;
  }


  @Override
  public LocalizeableObject getCaption( Application application, ActionString actionString ) {
    // A new LocalizedString is built from CAPTION, and the document caption is appended to that
    // object.
    LocalizedString caption = new LocalizedString( CAPTION );
    String instanceId = actionString.getRef().getInstance();
    // Without an instance id there is no link to resolve, so the caption stays the plain designer
    // caption.
    if ( J.notEmpty( instanceId ) ) {
      try {
        DocumentLink link = new DocumentLink( instanceId );
        caption.append( application.getCaption( link, false ) );
      }
      catch ( MalformedDocumentLinkException ex ) {
        // ok
      }
    }
    return caption;
  }


  @Override
  public Area getArea( Areas areas, ActionString actionString ) {
    return Areas.getReportingAndChartsArea();
  }


  @Override
  public Gui5EnabledView createView( Gui5Application application, Gui5Ref ref ) {
    // A malformed link is treated as a programming error and rethrown unchecked. A link that
    // points at a missing document is a normal case and gets a "not found" message view that names
    // the instance id.
    Document definition = null;
    try {
      DocumentLink link = new DocumentLink( ref.getInstance() );
      definition = application.load( link );
    }
    catch ( MalformedDocumentLinkException ex ) {
      throw new RuntimeException( ex );
    }
    catch ( DataNotFoundException ex ) {
      return application.createMessageView( ex, Phrase.notFound(
        Loc.name( "Report" ).append( ref.getInstance() ) ).toString( application ) );
    }
    return new ReportDesignerView( definition, null );
  }

}
