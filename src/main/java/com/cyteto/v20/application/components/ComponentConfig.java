package com.cyteto.v20.application.components;

/**
 * All Config Documents which are used to configure
 * popsle-base components must implement a ComponentConfig.
 */
public interface ComponentConfig
{

}
