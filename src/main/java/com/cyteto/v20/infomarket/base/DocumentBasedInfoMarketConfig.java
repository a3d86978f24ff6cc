/*
 * Reads InfoMarket settings from a Document into a BasicInfoMarketConfig delegate during
 * loadFields, and answers most getters from that delegate. A document field replaces the
 * delegate's default only when the document has that field, so absent fields keep
 * BasicInfoMarketConfig's defaults. The version is the exception: it is read and written straight
 * in the document. The "MultiClient" field goes to a static flag, so it affects every config
 * instance.
 */
package com.cyteto.v20.infomarket.base;

import com.cyteto.v20.access.model.CreateAccessRights;
import com.cyteto.v20.access.model.GeneralAccessRights;
import com.cyteto.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.infomarket.InfoMarketConfig;
import com.cyteto.v20.infomarket.TopListMode;

import java.awt.Color;
import java.text.ParseException;

/**
 * InfoMarketConfig stored in a document.
 */
public class DocumentBasedInfoMarketConfig extends
        DefaultDocumentBasedModuleConfig implements InfoMarketConfig {

    public DocumentBasedInfoMarketConfig( Document aDocument ) {
        super( aDocument );
    }

    @Override
    protected void loadFields() {
        // The superclass's fields are loaded first, and then the InfoMarket-specific ones.
        super.loadFields();
        // The delegate is created only once, so a later call to loadFields updates the same
        // object. The field has no initializer, so a value assigned during the superclass
        // constructor is not reset afterwards.
        if( infoMarketConfig == null ) infoMarketConfig = new BasicInfoMarketConfig();
        // If the document has no "TopListSizeMenu", the delegate keeps its default of 10.
        String field = "TopListSizeMenu"; 
        if( document.hasValue( field ) ) {
            infoMarketConfig.setTopListSizeMenu( document.intValue( field ) );
        }
        field = "TopListSizeView"; 
        if( document.hasValue( field ) ) {
            infoMarketConfig.setTopListSizeView( document.intValue( field ) );
        }
        field = "CreateAccessRights"; 
        if( document.hasValue( field ) ) {
            // A ParseException is logged with the field name, and the delegate keeps whatever
            // rights it already held.
            try{
                infoMarketConfig.setCreateAccessRights(new CreateAccessRights(document.stringValue( field )));
            }catch(ParseException ex){
                document.getApplication().log(ex,"Invalid infomarket configuration: "+field);
            }
        }
        field = "GeneralAccessRights"; 
        if( document.hasValue( field ) ) {
            try{
                infoMarketConfig.setGeneralAccessRights(new GeneralAccessRights(document.stringValue( field )));
            }catch(ParseException ex){
                document.getApplication().log(ex,"Invalid infomarket configuration: "+field);
            }
        }
        field = "OneStarPerSession";
        if( document.hasValue( field ) ) {
            infoMarketConfig.setOneStarPerSession( 
                    document.booleanValue( field ) );
        }
        field = "TopListMode0";
        if( document.hasValue( field ) ) {
            // When TopListMode.forName throws ClassNotFoundException for the stored name, the
            // exception is logged and the previous mode is kept. The same holds for modes 1 and 2
            // below.
            try {
                infoMarketConfig.setTopListMode0( 
                    TopListMode.forName( document.stringValue( field ) ) );
            } catch( ClassNotFoundException ex ) {
                document.getApplication().log( ex );
            }
        }
        field = "TopListMode1";
        if( document.hasValue( field ) ) {
            try {
                infoMarketConfig.setTopListMode1( 
                    TopListMode.forName( document.stringValue( field ) ) );
            } catch( ClassNotFoundException ex ) {
                document.getApplication().log( ex );
            }
        }
        field = "TopListMode2";
        if( document.hasValue( field ) ) {
            try {
                infoMarketConfig.setTopListMode2( 
                    TopListMode.forName( document.stringValue( field ) ) );
            } catch( ClassNotFoundException ex ) {
                document.getApplication().log( ex );
            }
        }
        field = "Color0";
        if( document.hasValue( field ) ) {
            infoMarketConfig.setColor0( 
                    document.colorValue( field ) );
        }
        field = "Color1";
        if( document.hasValue( field ) ) {
            infoMarketConfig.setColor1( 
                    document.colorValue( field ) );
        }
        field = "Color2";
        if( document.hasValue( field ) ) {
            infoMarketConfig.setColor2( 
                    document.colorValue( field ) );
        }
        field = "Caption0";
        if( document.hasValue( field ) ) {
            infoMarketConfig.setCaption0( 
                    document.stringValue( field ) );
        }
        field = "Caption1";
        if( document.hasValue( field ) ) {
            infoMarketConfig.setCaption1( 
                    document.stringValue( field ) );
        }
        field = "Caption2";
        if( document.hasValue( field ) ) {
            infoMarketConfig.setCaption2( 
                    document.stringValue( field ) );
        }
        field = "Category0";
        if( document.hasValue( field ) ) {
            infoMarketConfig.setCategory0( 
                    document.stringValue( field ) );
        }
        field = "Category1";
        if( document.hasValue( field ) ) {
            infoMarketConfig.setCategory1( 
                    document.stringValue( field ) );
        }
        field = "Category2";
        if( document.hasValue( field ) ) {
            infoMarketConfig.setCategory2( 
                    document.stringValue( field ) );
        }
        field = "MultiClient";
        if( document.hasValue( field ) ) {
            // Sets a static flag, so loading any one config document changes the value that all
            // BasicInfoMarketConfig users see.
            BasicInfoMarketConfig.setMultiClient( 
                    document.booleanValue( field ) );
        }
    }

    /**
     * These getters read the delegate, so they require loadFields to have run first. Before that
     * the delegate is null.
     */
    @Override
    public int getTopListSizeMenu() {
        return infoMarketConfig.getTopListSizeMenu();
    }

    @Override
    public int getTopListSizeView() {
        return infoMarketConfig.getTopListSizeView();
    }

    @Override
    public CreateAccessRights getCreateAccessRights() {
        return infoMarketConfig.getCreateAccessRights();
    }

    @Override
    public GeneralAccessRights getGeneralAccessRights() {
        return infoMarketConfig.getGeneralAccessRights();
    }

    /**
     * Read from the document on every call rather than from the delegate. If "Version" is absent,
     * the result is 0.
     */
    @Override
    public int getVersion() {
        if( document.hasValue( "Version" ) ) {
            return document.intValue( "Version" );
        }
        return 0;
    }

    @Override
    public void setVersion( int aVersion ) {
        // On the first call the value is added and its "Enabled" property is set to false. Later
        // calls only replace the value, so the property set here is kept.
        if( !document.hasValue( "Version" ) ) {
            document.addValue( "Version", new Value( aVersion ), false );
            document.setProperty( "Version", "Enabled", new Value( false ) );
        } else {
            document.setValue( "Version", aVersion );
        }
    }

    @Override
    public boolean getOneStarPerSession() {
        return infoMarketConfig.getOneStarPerSession();
    }

    @Override
    public TopListMode getTopListMode0() {
        return infoMarketConfig.getTopListMode0();
    }

    @Override
    public TopListMode getTopListMode1() {
        return infoMarketConfig.getTopListMode1();
    }

    @Override
    public TopListMode getTopListMode2() {
        return infoMarketConfig.getTopListMode2();
    }

    @Override
    public Color getColor0() {
        return infoMarketConfig.getColor0();
    }

    @Override
    public Color getColor1() {
        return infoMarketConfig.getColor1();
    }

    @Override
    public Color getColor2() {
        return infoMarketConfig.getColor2();
    }

    @Override
    public String getCaption0() {
        return infoMarketConfig.getCaption0();
    }

    @Override
    public String getCaption1() {
        return infoMarketConfig.getCaption1();
    }

    @Override
    public String getCaption2() {
        return infoMarketConfig.getCaption2();
    }

    @Override
    public String getCategory0() {
        return infoMarketConfig.getCategory0();
    }

    @Override
    public String getCategory1() {
        return infoMarketConfig.getCategory1();
    }

    @Override
    public String getCategory2() {
        return infoMarketConfig.getCategory2();
    }

    /**
     * Created lazily in loadFields, and the only source for every getter except getVersion.
     */
    private BasicInfoMarketConfig infoMarketConfig;

}
