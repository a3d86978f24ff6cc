/*
 * Exposes the module's settings: top-list sizes, access rights, a version that can be saved, the
 * one-star-per-session switch, and three numbered top-list slots. Each slot has a mode, color,
 * caption and category. The DEFAULT_ constants give the initial values for slots 0 to 2.
 */
package com.cyteto.v20.infomarket;

import com.cyteto.v20.access.model.CreateAccessRights;
import com.cyteto.v20.access.model.GeneralAccessRights;
import com.cyteto.v20.application.components.ModuleConfig;
import com.cyteto.v20.document.Value;

import java.awt.Color;

public interface InfoMarketConfig extends ModuleConfig {

    public final static String DEFAULT_CAPTION_0 = "Most visited key words";
	public final static String DEFAULT_CAPTION_1 = "Latest key words";
	public final static String DEFAULT_CAPTION_2 = "News board";
	/**
	 * Slots 0 and 1 default to no category; only slot 2 defaults to one.
	 */
	public final static String DEFAULT_CATEGORY_0 = null;
	public final static String DEFAULT_CATEGORY_1 = null;
	public final static String DEFAULT_CATEGORY_2 = "News";
	public final static TopListMode DEFAULT_TOPLISTMODE_0 = TopListMode.MOST_VISITED;
	public final static TopListMode DEFAULT_TOPLISTMODE_1 = TopListMode.LAST_MODIFIED;
	public final static TopListMode DEFAULT_TOPLISTMODE_2 = TopListMode.LAST_CREATED;
	public final static Color DEFAULT_COLOR_0 = new Color((int) Value.parseHex("#9C71AA"));
	public final static Color DEFAULT_COLOR_1 = new Color((int) Value.parseHex("#3F8E3F"));
	public final static Color DEFAULT_COLOR_2 = new Color((int) Value.parseHex("#9999FF"));

	public final static String DEFAULT_CREATE_ACCESS_RIGHTS = "5555";
	public final static String DEFAULT_GENERAL_ACCESS_RIGHTS = "50";

    /**
     * InfoMarketClient.getTopList loads the larger of the menu and view sizes, so one cached list
     * covers both.
     */
    public int getTopListSizeMenu();

    public int getTopListSizeView();

    public CreateAccessRights getCreateAccessRights();

    public GeneralAccessRights getGeneralAccessRights();

    public int getVersion();

    public void setVersion(int version);

    public void save();

    /**
     * Read by InfoMarketClient.addStar to limit each node to one star per client instance.
     */
    public boolean getOneStarPerSession();

	public TopListMode getTopListMode0();

	public TopListMode getTopListMode1();

	public TopListMode getTopListMode2();

	public Color getColor0();

	public Color getColor1();

	public Color getColor2();

	public String getCaption0();

	public String getCaption1();

	public String getCaption2();

	public String getCategory0();

	public String getCategory1();

	public String getCategory2();
}
