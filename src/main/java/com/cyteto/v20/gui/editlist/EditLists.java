package com.cyteto.v20.gui.editlist;

/**
 * This is a marker interface for marking views
 * associated to a row of an Edit List view.
 */
public interface EditLists {
}
