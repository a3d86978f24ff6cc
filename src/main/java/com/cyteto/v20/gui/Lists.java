/*
 * Adds nothing to EditLists and only gives that interface a name in this package.
 */
package com.cyteto.v20.gui;

import com.cyteto.v20.gui.editlist.EditLists;

public interface Lists extends EditLists {

}
