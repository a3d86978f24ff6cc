/*
 * Abstract class with no members; it defines nothing for subclasses to inherit.
 */
package com.cyteto.v20.application.components.impl;

public abstract class DefaultModuleLoader {

}
