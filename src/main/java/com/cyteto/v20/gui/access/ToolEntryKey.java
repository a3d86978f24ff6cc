/*
 * Access-control key under TOOL. A leading TOOL name and dot is removed from the given name, which
 * also serves as the caption in the "Tool" category.
 */
package com.cyteto.v20.gui.access;

import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.StringUtils;

public class ToolEntryKey extends SimpleKey {

	public ToolEntryKey( String name ) {
		super( GuiAcl.TOOL, realName(name), new LocalizedString("Tool",realName(name)) );
	}


	private static String realName(String name) {
		if( name.startsWith( GuiAcl.TOOL.getName()+"." ) ) {
			name = StringUtils.after(name, GuiAcl.TOOL.getName()+".");
		}
		
		return name;
	}
}
