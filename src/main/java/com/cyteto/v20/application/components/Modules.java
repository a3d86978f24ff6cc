/*
 * Declares Modules, a class with no fields or methods.
 */
package com.cyteto.v20.application.components;

public class Modules
{
	
}
