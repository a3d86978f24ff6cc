/*
 * Creates a new document from action parameters and shows it. perform reads the datastore and
 * document type from the parameter map, asks the application to create the document and shows it,
 * and turns any exception into a problem on the reply. The caption is the localized name of the
 * document type. The area is the one the registry maps to the same datastore and type pair that
 * perform uses.
 */
package com.cyteto.v20.gui.gui5.timelineaction;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.area2.Area;
import com.cyteto.v20.area2.Areas;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.protocol.Problem;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.Phrase;

import java.util.Map;

public class Create implements TimelinePerformAction {

    public static final Gui5Ref NAME = new Gui5Ref( "Create" );


    @Override
    public void perform(
        Gui5Application app, Map<String, Value> params, Reply reply ) {

        try {
            // A missing "Datastore" parameter falls back to "Default". A missing "DocumentType"
            // parameter throws here, and the catch below turns that into a problem on the reply.
            Value dsv = params.get( "Datastore" );
            String datastore = dsv == null ? "Default" : dsv.stringValue();
            String type = params.get( "DocumentType" ).stringValue();
            // The datastore and type strings are handed to app.create unchecked, and the result
            // goes straight to app.show.
            Document person = app.create( datastore, type );
            app.show( person );
        } catch( Exception ex ) {
            // The problem carries the exception and the application with no second argument, and
            // the exception is not rethrown, so perform returns normally.
            reply.addProblem(
                new Problem(
                    ex,
                    null,
                    app ) );
        }
    }

    @Override
    public String getIcon( ActionString a ) {
        return "fff_page_add";
    }

    @Override
    public Gui5Ref getName() {
        return NAME;
    }

    @Override
    public LocalizeableObject getCaption(
        Application a, ActionString as ) {
        // Unlike perform, nothing catches a missing DocumentType here, so getCaption throws for
        // such an action string; getArea behaves the same way.
        String type =
            as.getParameters().get( "DocumentType" ).stringValue();
        return Phrase.create(
            Loc.name( type ) );
    }

    @Override
    public Area getArea( Areas areas, ActionString as ) {
        Value dsv = as.getParameters().get( "Datastore" );
        String type = as.getParameters().get( "DocumentType" ).stringValue();
        // Without a "Datastore" parameter the area is looked up in "Default", as perform does.
        Area area = areas.getAreaForDocumentType(
            dsv == null ? "Default" : dsv.stringValue(),
            type );
        return area;
    }

}
