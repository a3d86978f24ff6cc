package com.cyteto.v20.macro.engine;

/**
 * Names the kinds of macro engine; Webtest is the only constant.
 */
public enum MacroEngineType {

    Webtest

}
