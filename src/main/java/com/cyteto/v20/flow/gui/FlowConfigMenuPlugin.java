/*
 * Declares a public class in the flow GUI package with no members.
 */
package com.cyteto.v20.flow.gui;

public class FlowConfigMenuPlugin {

}
