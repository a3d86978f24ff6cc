/*
 * Declares an empty interface with no methods or constants.
 */
package com.cyteto.v20.gui.impl;

public interface ListViewConfigFields {

}
