/*
 * Implements ListViewConfig with an empty body and adds no members.
 */
package com.cyteto.v20.gui.impl;

import com.cyteto.v20.gui.ListViewConfig;

public class ListViewConfigImpl implements ListViewConfig {
  
}
