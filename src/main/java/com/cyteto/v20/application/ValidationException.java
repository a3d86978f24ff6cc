/*
 * Declares ValidationException as an ApplicationException subtype with no added members.
 */
package com.cyteto.v20.application;

public class ValidationException
extends ApplicationException {

}
