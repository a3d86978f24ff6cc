/*
 * A nested Entry element with the same attributes and children as Area.
 */
package com.cyteto.v20.gui.topbar;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("Entry")
public class EntryXml 
	extends AreaXml {
	}
