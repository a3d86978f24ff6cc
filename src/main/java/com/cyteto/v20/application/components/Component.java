package com.cyteto.v20.application.components;

/**
 * All components within the DMS system must
 * implement this base interface.
 */
public interface Component
{

}
