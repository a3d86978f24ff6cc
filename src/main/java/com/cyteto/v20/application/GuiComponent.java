package com.cyteto.v20.application;

/**
 * Markerinterface für Klassen, die im Rahmen einer
 * GUI-Anwendung genutzt werden sollen.
 */
public interface GuiComponent
  {
  }
