/*
 * Access-control key under MENU. A leading MENU name and dot is removed from the given name, which
 * also serves as the caption in the "Menu" category.
 */
package com.cyteto.v20.gui.access;

import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.StringUtils;

public class MenuEntryKey extends SimpleKey {

	public MenuEntryKey( String name ) {
		super( GuiAcl.MENU, realName(name), new LocalizedString("Menu",realName(name)) );
	}


	private static String realName(String name) {
		if( name.startsWith( GuiAcl.MENU.getName()+"." ) ) {
			name = StringUtils.after(name, GuiAcl.MENU.getName()+".");
		}
		return name;
	}

}
