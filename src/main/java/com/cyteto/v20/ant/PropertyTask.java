/*
 * Base for document tasks that take one property name.
 */
package com.cyteto.v20.ant;

public abstract class PropertyTask extends DocumentTask {

    protected String property;
    
    
    public void setProperty(String property) {
        this.property = property;
    }
    
    
}
