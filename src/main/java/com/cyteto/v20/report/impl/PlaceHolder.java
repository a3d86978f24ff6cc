/*
 * Declares an empty class with no fields or methods.
 */
package com.cyteto.v20.report.impl;

public class PlaceHolder {
    
}
