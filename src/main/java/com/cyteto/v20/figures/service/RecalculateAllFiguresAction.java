/*
 * Sets up figure recalculation by passing true as the first argument to RecalculateFiguresAction,
 * with the client manager and figures config handed on unchanged.
 */
package com.cyteto.v20.figures.service;

import com.cyteto.v20.figures.FiguresConfig;
import com.cyteto.v20.multiclient.ClientManager;

public class RecalculateAllFiguresAction extends RecalculateFiguresAction {



    public RecalculateAllFiguresAction( ClientManager clientManager, FiguresConfig figuresConfig ) {
        super( true, clientManager, figuresConfig );
    }

}
