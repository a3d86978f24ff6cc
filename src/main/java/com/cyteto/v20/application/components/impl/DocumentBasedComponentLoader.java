/*
 * Abstract ComponentLoader that declares nothing and leaves every interface method to its
 * subclasses.
 */
package com.cyteto.v20.application.components.impl;

import com.cyteto.v20.application.components.ComponentLoader;

public abstract class DocumentBasedComponentLoader implements ComponentLoader {
}
