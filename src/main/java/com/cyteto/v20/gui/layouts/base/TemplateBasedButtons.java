/*
 * Exposes which action buttons a list shows as flags stored in a template DocumentField's
 * properties, one "Show…" key per button, so the flags are kept on the field and not in this
 * object. Each getter reads its key and falls back to a fixed default when J.isNull holds for the
 * stored Value. Each setter writes the same key. The generic get and set map a Button constant
 * onto the matching getter or setter, and noApp wraps this instance in a SimpleButtons.
 */
package com.cyteto.v20.gui.layouts.base;

import com.cyteto.v20.J;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.gui.layouts.Button;
import com.cyteto.v20.gui.layouts.Buttons;

public class TemplateBasedButtons extends AbstractButtons {


    /**
     * Only state of the class; no flag is cached here, so every getter and setter goes straight to
     * this field's properties.
     */
    private DocumentField field;


    public TemplateBasedButtons( DocumentField field ) {

        this.field = field;
    }


    @Override
    public boolean getCopy() {

        // Copy is the one default that depends on the field: when J.isNull holds for ShowCopy, the
        // button is shown only for a field of type Value.COLLECTION, so a collection field gives
        // true and any other type gives false.
        Value copy = field.getProperty( "ShowCopy" );
        return J.isNull( copy ) ? field.getType() == Value.COLLECTION : copy.booleanValue();
    }


    @Override
    public boolean getCut() {

        Value cut = field.getProperty( "ShowCut" );
        return J.isNull( cut ) ? true : cut.booleanValue();
    }


    @Override
    public boolean getNew() {

        Value newButton = field.getProperty( "ShowNew" );
        return J.isNull( newButton ) ? true : newButton.booleanValue();
    }


    @Override
    public boolean getPaste() {

        Value paste = field.getProperty( "ShowPaste" );
        return J.isNull( paste ) ? true : paste.booleanValue();
    }


    @Override
    public boolean getRemove() {

        Value remove = field.getProperty( "ShowRemove" );
        return J.isNull( remove ) ? true : remove.booleanValue();
    }


    @Override
    public void setCopy( boolean copy ) {

        // Writes under the key getCopy reads, so after a call the COLLECTION-based default is no
        // longer consulted.
        field.setProperty( "ShowCopy", copy );

    }


    @Override
    public void setCut( boolean cut ) {

        field.setProperty( "ShowCut", cut );

    }


    @Override
    public void setNew( boolean newButton ) {

        field.setProperty( "ShowNew", newButton );

    }


    @Override
    public void setPaste( boolean paste ) {

        field.setProperty( "ShowPaste", paste );

    }


    @Override
    public void setRemove( boolean remove ) {

        field.setProperty( "ShowRemove", remove );

    }


    @Override
    public boolean getNavigator() {

        Value navigator = field.getProperty( "ShowNavigator" );
        // Navigator defaults to hidden, unlike Copy's type rule and the shown default of most
        // other buttons.
        return J.isNull( navigator ) ? false : navigator.booleanValue();
    }


    @Override
    public boolean getSort() {

        Value sort = field.getProperty( "ShowSort" );
        return J.isNull( sort ) ? true : sort.booleanValue();
    }


    @Override
    public boolean getUpload() {

        Value upload = field.getProperty( "ShowUpload" );
        // Upload is the other button that defaults to hidden when J.isNull holds for its value.
        return J.isNull( upload ) ? false : upload.booleanValue();
    }


    @Override
    public void setNavigator( boolean navigator ) {

        field.setProperty( "ShowNavigator", navigator );
    }


    @Override
    public void setSort( boolean sort ) {

        field.setProperty( "ShowSort", sort );
    }


    @Override
    public void setUpload( boolean upload ) {

        field.setProperty( "ShowUpload", upload );
    }


    @Override
    public boolean getFind() {

        Value find = field.getProperty( "ShowFind" );
        return J.isNull( find ) ? true : find.booleanValue();
    }


    @Override
    public void setFind( boolean find ) {

        field.setProperty( "ShowFind", find );
    }


    @Override
    public boolean getGoto() {

        Value goto_ = field.getProperty( "ShowGoto" );
        return J.isNull( goto_ ) ? true : goto_.booleanValue();
    }


    @Override
    public void setGoto( boolean goTo ) {

        field.setProperty( "ShowGoto", goTo );
    }


    @Override
    public boolean getInvert() {

        Value invert = field.getProperty( "ShowInvert" );
        return J.isNull( invert ) ? true : invert.booleanValue();
    }


    @Override
    public void setInvert( boolean invert ) {

        field.setProperty( "ShowInvert", invert );
    }


    @Override
    public boolean getReport() {

        Value report = field.getProperty( "ShowReport" );
        return J.isNull( report ) ? true : report.booleanValue();
    }


    @Override
    public void setReport( boolean report ) {

        field.setProperty( "ShowReport", report );
    }


    /**
     * Compares the argument by identity against each Button constant in turn. A constant not
     * listed here, or null, falls through to the exception, so a new Button value needs a branch
     * both here and in set.
     */
    @Override
    public boolean get( Button b ) {

        if ( b == Button.Copy )
            return getCopy();

        if ( b == Button.Cut )
            return getCut();

        if ( b == Button.Find )
            return getFind();

        if ( b == Button.Goto )
            return getGoto();

        if ( b == Button.Invert )
            return getInvert();

        if ( b == Button.Navigator )
            return getNavigator();

        if ( b == Button.New )
            return getNew();

        if ( b == Button.Paste )
            return getPaste();

        if ( b == Button.Remove )
            return getRemove();

        if ( b == Button.Report )
            return getReport();

        if ( b == Button.Sort )
            return getSort();

        if ( b == Button.Upload )
            return getUpload();

        throw new RuntimeException( "Unknown button type " + b );
    }


    @Override
    public void set( Button b, boolean set ) {


        // Mirrors get branch for branch; the else-if chain runs exactly one setter, and an
        // unmatched value throws before any property is written.
        if ( b == Button.Copy )
            setCopy( set );

        else if ( b == Button.Cut )
            setCut( set );

        else if ( b == Button.Find )
            setFind( set );

        else if ( b == Button.Goto )
            setGoto( set );

        else if ( b == Button.Invert )
            setInvert( set );

        else if ( b == Button.Navigator )
            setNavigator( set );

        else if ( b == Button.New )
            setNew( set );

        else if ( b == Button.Paste )
            setPaste( set );

        else if ( b == Button.Remove )
            setRemove( set );

        else if ( b == Button.Report )
            setReport( set );

        else if ( b == Button.Sort )
            setSort( set );

        else if ( b == Button.Upload )
            setUpload( set );


        else
            throw new RuntimeException( "Unknown button type " + b );

    }


    /**
     * Returns a SimpleButtons built around this instance; no property is read or written here.
     */
    public Buttons noApp() {

        return new SimpleButtons( this );
    }
}
