/*
 * Decides at runtime which toolbar buttons a field shows. It starts from the design-time button
 * flags and narrows them by access rights and installed modules. Each getter goes through
 * get(Button), which works out a button's visibility once, stores it in buttonMap and returns the
 * stored value afterwards. Setters write only to the design-time buttons and do not clear
 * buttonMap, so a button already queried keeps its cached answer. The document and field index are
 * used to read the field's AllowedDocumentType property.
 */
package com.cyteto.v20.gui.runtime;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.access.DocumentAcl;
import com.cyteto.v20.document.access.ShowNewKey;
import com.cyteto.v20.gui.layouts.Button;
import com.cyteto.v20.gui.layouts.Buttons;
import com.cyteto.v20.gui.layouts.base.AbstractButtons;

import java.util.HashMap;
import java.util.Map;

public class RuntimeButtons extends AbstractButtons {

    /**
     * Design-time flags: the starting point for every visibility check and the target of every
     * setter.
     */
    private com.cyteto.v20.gui.layouts.Buttons designtimeButtons;

    /**
     * Cache of the computed visibility for each button, filled the first time get is called for
     * it.
     */
    private Map< Button, Boolean > buttonMap = new HashMap< Button, Boolean >();

    private Application application;

    private Document document;

    /**
     * Index of the field within the document, used when reading the field's properties.
     */
    private int index;

    public RuntimeButtons( Buttons designtimeButtons, Application application, Document document, int index ) {
        this.designtimeButtons = designtimeButtons;
        this.application = application;
        this.document = document;
        this.index = index;
    }

    @Override
    public boolean getNew() {
        return get( Button.New );
    }

    @Override
    public void setNew( boolean nu ) {
        designtimeButtons.setNew( nu );

    }

    @Override
    public boolean getCut() {
        return get( Button.Cut );
    }

    @Override
    public void setCut( boolean cut ) {
        designtimeButtons.setCut( cut );

    }

    @Override
    public boolean getCopy() {
        return get( Button.Copy );
    }

    @Override
    public void setCopy( boolean copy ) {
        designtimeButtons.setCopy( copy );

    }

    @Override
    public boolean getPaste() {
        return get( Button.Paste );
    }

    @Override
    public void setPaste( boolean paste ) {
        designtimeButtons.setPaste( paste );

    }

    @Override
    public boolean getRemove() {
        return get( Button.Remove );
    }

    @Override
    public void setRemove( boolean remove ) {
        designtimeButtons.setRemove( remove );

    }

    @Override
    public boolean getNavigator() {
        return get( Button.Navigator );
    }

    @Override
    public void setNavigator( boolean navigator ) {
        designtimeButtons.setNavigator( navigator );

    }

    @Override
    public boolean getUpload() {
        return get( Button.Upload );
    }

    @Override
    public void setUpload( boolean upload ) {
        designtimeButtons.setUpload( upload );

    }

    @Override
    public boolean getSort() {
        return get( Button.Sort );
    }

    @Override
    public void setSort( boolean sort ) {
        designtimeButtons.setSort( sort );

    }

    @Override
    public boolean getFind() {
        return get( Button.Find );
    }

    @Override
    public void setFind( boolean find ) {
        designtimeButtons.setFind( find );

    }

    @Override
    public boolean getGoto() {
        return get( Button.Goto );
    }

    @Override
    public void setGoto( boolean goTo ) {
        designtimeButtons.setGoto( goTo );

    }

    @Override
    public boolean getInvert() {
        return get( Button.Invert );
    }

    @Override
    public void setInvert( boolean invert ) {
        designtimeButtons.setInvert( invert );

    }

    @Override
    public boolean getReport() {
        return get( Button.Report );
    }

    @Override
    public void setReport( boolean report ) {
        designtimeButtons.setReport( report );

    }

    @Override
    public void set( Button button, boolean set ) {
        designtimeButtons.set( button, set );

    }

    @Override
    public boolean get( Button button ) {

        // Work is done only on the first query for a button. Buttons other than New and Report
        // take the design-time flag unchanged.
        if ( !buttonMap.containsKey( button ) ) {
            boolean show = designtimeButtons.get( button );
            // New stays visible only if the field has no AllowedDocumentType, or if the ACL
            // enables the ShowNewKey for that type. enabledOrNull gets false here, while the
            // Report check below passes true.
            if ( button == Button.New ) {
                if ( show ) {
                    Value allowedDocumentType = document.getProperty( index,
                            "AllowedDocumentType" );
                    if ( allowedDocumentType != null ) {
                        // prüfen, ob auf dem Dokument "Neu"-Rechte bestehen
                        AccessControlKey aclKey = new ShowNewKey(
                                allowedDocumentType.stringValue() );
                        if ( !application.getAcl().enabledOrNull( aclKey,
                                false ) ) {
                            show = false;
                        }
                    }
                }
            } else if ( button == Button.Report ) {
                // Report needs the design-time flag, the "Report" module and the report-maker ACL
                // entry. For example, a flag of true with the module missing gives false without
                // asking the ACL.
                if ( show ) {
                    if ( !application.hasModule( "Report" ) ) {
                        // Report nur anzeigen wenn Modul aktiv
                        show = false;
                    } else if ( !application.getAcl().enabledOrNull(
                            DocumentAcl.COLLECTION_REPORTMAKER, true ) ) {
                        // Report nur anzeigen wenn Report-Rechte vorhanden
                        show = false;
                    }
                }
            }
            // The result is cached even when false, so a hidden button is not checked again on
            // later calls.
            buttonMap.put( button, show );
        }
        return buttonMap.get( button );
    }

}
