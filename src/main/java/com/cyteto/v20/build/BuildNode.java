package com.cyteto.v20.build;

import com.cyteto.v20.gui.browse.Browseable;

/**
 * A browseable node in the build tree, addressed by its BuildKey.
 */
public interface BuildNode extends Browseable {

  /** Returns the key of this build node. */
  BuildKey getKey();

}
