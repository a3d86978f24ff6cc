/*
 * Holds the InfoMarket module settings in memory, each with a default that a setter can replace.
 * DocumentBasedInfoMarketConfig creates one of these and overwrites only the values its document
 * supplies. The getters then serve as its source. Most state belongs to the instance, but the
 * multi-client flag is static and so is shared by every instance.
 */
package com.cyteto.v20.infomarket.base;

import com.cyteto.v20.access.model.CreateAccessRights;
import com.cyteto.v20.access.model.GeneralAccessRights;
import com.cyteto.v20.application.components.impl.SimpleModuleConfig;
import com.cyteto.v20.infomarket.InfoMarketConfig;
import com.cyteto.v20.infomarket.TopListMode;

import java.awt.Color;

/**
 * InfoMarket module configuration held in memory.
 */
public class BasicInfoMarketConfig extends SimpleModuleConfig implements InfoMarketConfig {

/**
 * Reads a static flag, so the value is the same for every config instance whichever one last set
 * it.
 */
public static boolean getMultiClient() {
	return multiClientDatastore;
}

/**
 * Called from DocumentBasedInfoMarketConfig when a document has a "MultiClient" value, which
 * changes the flag for all instances at once.
 */
public static void setMultiClient(boolean aMultiClientDatastore) {
	multiClientDatastore = aMultiClientDatastore;
}

/**
 * Stays true unless some loaded document sets "MultiClient".
 */
private static boolean multiClientDatastore = true;

@Override
public int getTopListSizeMenu() {
    return topListSizeMenu;
}

public void setTopListSizeMenu( int aTopListSizeMenu ) {
    topListSizeMenu = aTopListSizeMenu;
}

private int topListSizeMenu = 10;

/**
 * Both rights are parsed from strings. If either parse throws, the exception is discarded and that
 * field, and any not yet assigned, stays null, so the matching getter returns null.
 */
public BasicInfoMarketConfig() {
    try{
        generalAccessRights= new GeneralAccessRights("50");;
        createAccessRights= new CreateAccessRights("5555");;
    }catch(Exception e){}
}

@Override
public int getTopListSizeView() {
    return topListSizeView;
}

public void setTopListSizeView( int aTopListSizeView ) {
    topListSizeView = aTopListSizeView;
}

private int topListSizeView = 20;

@Override
public CreateAccessRights getCreateAccessRights() {
    return createAccessRights;
}

public void setCreateAccessRights( CreateAccessRights anAccessRights ) {
    createAccessRights = anAccessRights;
}

/**
 * Has no initializer and is assigned only in the constructor or a setter.
 */
private CreateAccessRights createAccessRights;

@Override
public GeneralAccessRights getGeneralAccessRights() {
    return generalAccessRights;
}

public void setGeneralAccessRights( GeneralAccessRights anAccessRights ) {
    generalAccessRights = anAccessRights;
}

private GeneralAccessRights generalAccessRights;

@Override
public int getVersion() {
    return version;
}

@Override
public void setVersion( int aVersion ) {
    version = aVersion;
}

private int version = 0;

/**
 * Does nothing, so changes made through the setters last only as long as this object.
 */
@Override
public void save() {
}

@Override
public boolean getOneStarPerSession() {
    return oneStarPerSession;
}

public void setOneStarPerSession( boolean aOneStarPerSession ) {
    oneStarPerSession = aOneStarPerSession;
}

private boolean oneStarPerSession = true;

@Override
public TopListMode getTopListMode0() {
    return topListMode0;
}

public void setTopListMode0( TopListMode aMode ) {
    topListMode0 = aMode;
}

/**
 * Starts from an inherited default constant, and is replaced only by setTopListMode0.
 */
private TopListMode topListMode0 = DEFAULT_TOPLISTMODE_0;

@Override
public TopListMode getTopListMode1() {
    return topListMode1;
}

public void setTopListMode1( TopListMode aMode ) {
    topListMode1 = aMode;
}

private TopListMode topListMode1 = DEFAULT_TOPLISTMODE_1;

@Override
public TopListMode getTopListMode2() {
    return topListMode2;
}

public void setTopListMode2( TopListMode aMode ) {
    topListMode2 = aMode;
}

private TopListMode topListMode2 = DEFAULT_TOPLISTMODE_2;

@Override
public Color getColor0() {
    return color0;
}

public void setColor0( Color aColor ) {
    color0 = aColor;
}

private Color color0 = DEFAULT_COLOR_0;

@Override
public Color getColor1() {
    return color1;
}

public void setColor1( Color aColor ) {
    color1 = aColor;
}

private Color color1 = DEFAULT_COLOR_1;

@Override
public Color getColor2() {
    return color2;
}

public void setColor2( Color aColor ) {
    color2 = aColor;
}

/**
 * Captions start as fixed English text, and a document's "Caption0" to "Caption2" values replace
 * them.
 */
public String getCaption0() {
    return caption0;
}

public void setCaption0( String aCaption ) {
    caption0 = aCaption;
}

private String caption0 = "Most visited key words";

public String getCaption1() {
    return caption1;
}

public void setCaption1( String aCaption ) {
    caption1 = aCaption;
}

private String caption1 = "Latest key words";

public String getCaption2() {
    return caption2;
}

public void setCaption2( String aCaption ) {
    caption2 = aCaption;
}

private String caption2 = "News board";

public String getCategory0() {
    return category0;
}

public void setCategory0( String aCategoryName ) {
    category0 = aCategoryName;
}

/**
 * Has no initializer here, because the instance initializer block at the end of the class sets it
 * to DEFAULT_CATEGORY_0.
 */
private String category0;

public String getCategory1() {
    return category1;
}

public void setCategory1( String aCategoryName ) {
    category1 = aCategoryName;
}

private String category1;

public String getCategory2() {
    return category2;
}

public void setCategory2( String aCategoryName ) {
    category2 = aCategoryName;
}

/**
 * Unlike categories 0 and 1, this default is a literal rather than a DEFAULT_ constant.
 */
private String category2 = "News";

/**
 * Declared after getColor2 and setColor2. Field initializers run in textual order before the
 * constructor body, so it is already set by the time any method can run.
 */
private Color color2 = DEFAULT_COLOR_2;

{
	// Runs after the earlier field initializers and before the constructor body, so categories 0
	// and 1 hold their defaults from construction on.
	category0 = DEFAULT_CATEGORY_0;
	category1 = DEFAULT_CATEGORY_1;
}

}
