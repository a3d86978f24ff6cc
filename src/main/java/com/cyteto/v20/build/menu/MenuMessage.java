package com.cyteto.v20.build.menu;

import com.cyteto.v20.locale.LocalizedString;

/**
 * Collects messages to bring to the users attention while working in the
 * application. Messages are usually visible as links in the main menu.
 */
public interface MenuMessage {


  /**
   * Registers a source of messages; when its messages are collected is up to the implementation.
   */
  void add( MenuMessagePlugin plugin );


  /**
   * Gets the messages to display in the menu.
   */
  LocalizedString getMessages();


  /**
   * Indicates the number of active messages.
   */
  int getMessageCount();

}
