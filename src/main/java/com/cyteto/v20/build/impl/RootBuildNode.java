/*
 * Top node of the build tree, with a fixed key, no icon, and a GuiAcl.MENU access key.
 */
package com.cyteto.v20.build.impl;

import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.gui.access.GuiAcl;
import com.cyteto.v20.locale.LocalizedString;

public class RootBuildNode extends SimpleBuildNode {
    
    /**
     * Has no parent, so this key ends every parent chain that starts from it.
     */
    public static final BuildKey ROOT_BUILD_KEY = new SimpleBuildKey ( null, "root" );

    public RootBuildNode () {
        super ( ROOT_BUILD_KEY, null, new LocalizedString ( "Build", "Root" ), GuiAcl.MENU );
    }

}
