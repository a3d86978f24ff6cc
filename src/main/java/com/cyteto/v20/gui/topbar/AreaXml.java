/*
 * XStream binding for an Area element: its attributes map to the string fields and the separator
 * flag, and child elements fill the entries and submenus lists. Because EntryXml extends this
 * class, entries can nest to any depth. Only getters exist, so the values come only from parsing.
 */
package com.cyteto.v20.gui.topbar;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("Area")
public class AreaXml {

	@XStreamAlias("Name")
	@XStreamAsAttribute
	private String name;

	@XStreamAlias("Icon")
	@XStreamAsAttribute
	private String icon;

	@XStreamAlias("Caption")
	@XStreamAsAttribute
	private String caption;

	@XStreamAlias("CaptionCategory")
	@XStreamAsAttribute
	private String captionCategory;

	@XStreamAlias("Menu")
	@XStreamAsAttribute
	private String menu;
	
	@XStreamAlias("Area")
	@XStreamAsAttribute
	private String area;

	/**
	 * Entry elements appear directly inside the Area element; EntryAdapter still checks this list
	 * for null before use.
	 */
	@XStreamAlias("Entries")
	@XStreamImplicit
	private List<EntryXml> entries = new ArrayList<>();
	
	@XStreamAlias("ActionCommand")
	@XStreamAsAttribute
	private String actionCommand;
	
	@XStreamAlias("VisibleCondition")
	@XStreamAsAttribute
	private String visibleCondition;
	
	/**
	 * Stays false when the attribute is absent.
	 */
	@XStreamAlias("Separator")
	@XStreamAsAttribute
	private boolean separator = false;
	
	/**
	 * No initializer, so this is null when the Area has no Submenu children; callers guard with
	 * J.notNull.
	 */
	@XStreamAlias("Submenus")
	@XStreamImplicit
	private List<SubmenuXml> submenus;

	
	public String getName() {
		return name;
	}

	public String getIcon() {
		return icon;
	}

	public String getCaption() {
		return caption;
	}

	public String getCaptionCategory() {
		return captionCategory;
	}

	public String getMenu() {
		return menu;
	}
	
	public String getArea() {
		return area;
	}

	public List<EntryXml> getEntries() {
		return entries;
	}

	public List<SubmenuXml> getSubmenus() {
		return submenus;
	}

	public String getActionCommand() {
		return actionCommand;
	}

	public String getVisibleCondition() {
		return visibleCondition;
	}
	
	public boolean isSeparator() {
		return separator;
	}

	
}
