/*
 * Declares a class with no fields, constructors or methods of its own.
 */
package com.cyteto.v20.multiclient;

public class ClientConfig {
	

}
