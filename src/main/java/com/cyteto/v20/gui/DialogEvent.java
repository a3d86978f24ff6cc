/*
 * An empty class with no fields or methods, so its instances carry no data.
 */
package com.cyteto.v20.gui;

public class DialogEvent {

}
