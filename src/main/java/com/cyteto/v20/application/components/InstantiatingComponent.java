package com.cyteto.v20.application.components;

/**
 * Marker interface for application components.
 */
public interface InstantiatingComponent
{

}
