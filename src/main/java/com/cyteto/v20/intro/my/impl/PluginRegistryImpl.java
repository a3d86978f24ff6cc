/*
 * An empty class with no fields or methods.
 */
package com.cyteto.v20.intro.my.impl;

public class PluginRegistryImpl {

}
