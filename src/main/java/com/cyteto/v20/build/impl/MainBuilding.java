/*
 * Holds one root build node for the application and finds nodes by key: the key is turned into a
 * path of names, and that path is followed down from the root. getInstance returns whatever
 * component the application registered as ApplicationBuilding.
 */
package com.cyteto.v20.build.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.build.ApplicationBuilding;
import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.build.BuildNode;
import com.cyteto.v20.build.util.BuildUtils;

import java.util.List;

public class MainBuilding implements ApplicationBuilding, ApplicationComponent {
    
    private RootBuildNode root = new RootBuildNode ();

    public RootBuildNode getRoot () {
        return root;
    }

    /**
     * Does nothing; the tree is not rebuilt here.
     */
    public void reload () {
    }

    /**
     * Converts the key to a list of names and walks it from the root, starting at position 0.
     */
    public BuildNode getNode ( BuildKey key ) {
        List<String> path = BuildUtils.getPath ( key );
        return BuildUtils.followPath ( root, path, 0 );
    }

    /**
     * The result can be any registered ApplicationBuilding implementation, not necessarily a
     * MainBuilding.
     */
    public static ApplicationBuilding getInstance ( Application application ) {
        return application.getComponentOfType ( ApplicationBuilding.class );
    }

}
