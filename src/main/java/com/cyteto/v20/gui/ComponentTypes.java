/*
 * Numbers the kinds of GUI components as byte codes 0 to 18, one per kind; as interface fields
 * they are implicitly public, static and final.
 */
package com.cyteto.v20.gui;

public interface ComponentTypes {

    byte EMPTY = 0;
    byte LABEL = 1;
    byte BUTTON = 2;
    byte FIELD = 3;
    byte SUB_VIEW = 4;
    byte TOOLBAR = 5;
    byte TABS = 6;
    byte TABLE = 7;
    byte HYPERGRID = 8;
    byte BROWSE = 9;
    byte ACTIONMENU = 10;
    byte CONTAINER = 11;
    byte WEB_PAGE = 12;
    byte VELOCITY = 13;
    byte HTML = 14;
    byte GAUGE = 15;
    byte TREE = 16;
    byte LIST = 17;
    byte PORTAL = 18;
}
