/*
 * Classifies a thread as foreground, background or other.
 */
package com.cyteto.v20.util.thread;

public enum ThreadType {

  Foreground,
  Background,
  Other;
}
