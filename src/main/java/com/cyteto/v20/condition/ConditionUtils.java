/*
 * Declares an empty class with no fields or methods of its own.
 */
package com.cyteto.v20.condition;

public class ConditionUtils {

}
