/*
 * Action listener variant whose handler may throw any checked exception.
 */
package com.cyteto.v20.application;

import java.awt.event.ActionEvent;

public interface ExtendedActionListener
  {
  void actionPerformed( ActionEvent e ) throws Exception;
  }
