/*
 * Vertical alignment choices for ViewComponent's get/setVAlign.
 */
package com.cyteto.v20.gui;

public enum VAlign {
    TOP, MIDDLE, BOTTOM;
}
