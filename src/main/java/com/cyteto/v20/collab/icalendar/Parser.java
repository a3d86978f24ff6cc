/*
 * Declares a class with no fields or methods.
 */
package com.cyteto.v20.collab.icalendar;

public class Parser {

}
