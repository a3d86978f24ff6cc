package com.cyteto.v20.build;

/** The key for navigating through the build nodes. */
public interface BuildKey {

  /** Returns the key of the parent. */
  BuildKey getParent();

  /** Returns the name of the key. */
  String getName();

}
