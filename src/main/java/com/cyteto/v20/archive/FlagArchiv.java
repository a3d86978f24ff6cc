/*
 * Subclass of ArchiveManager that adds no behaviour; construction and all archive handling are
 * inherited unchanged.
 */
package com.cyteto.v20.archive;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ServerCollectionManager;

public class FlagArchiv extends ArchiveManager {


    public FlagArchiv(Application application, ArchiveConfig config, ArchiveManagerContainer container,
                      ServerCollectionManager serverCollectionManager) {

        super(application, config, container, serverCollectionManager);

    }


}
