/*
 * Gives access to the root build node and looks up nodes by BuildKey.
 */
package com.cyteto.v20.build;

import com.cyteto.v20.build.impl.RootBuildNode;

public interface ApplicationBuilding {

  RootBuildNode getRoot();

  BuildNode getNode( BuildKey key );

}
