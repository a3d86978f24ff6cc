/*
 * Root access-control keys for GUI features. GUI sits under the root, and TOP_BAR is nested under
 * GUI. MENU, TOOL and IDQL hang directly from the root.
 */
package com.cyteto.v20.gui.access;

import com.cyteto.v20.access.acl.RootKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

public interface GuiAcl {

	// Top level keys
	public static final SimpleKey GUI			= new SimpleKey(RootKey.ROOT,	"gui",		new LocalizedString("ACL", "Base for GUI features"));

	public static final SimpleKey TOP_BAR		= new SimpleKey(GUI,			"topBar",	new LocalizedString("ACL", "Base for top bar features"));
	/**
	 * Parent of every MenuEntryKey, just as TOOL is the parent of every ToolEntryKey.
	 */
	public static final SimpleKey MENU			= new SimpleKey(RootKey.ROOT,	"menu",		new LocalizedString("ACL", "Base for menu features"));
	public static final SimpleKey TOOL			= new SimpleKey(RootKey.ROOT,	"tool",		new LocalizedString("ACL", "Base for tool tag features"));
	public static final SimpleKey IDQL			= new SimpleKey(RootKey.ROOT,	"idql",		new LocalizedString("ACL", "Base for idql access"));

}
