package com.cyteto.v20.sql.query.lang;

/**
 * An Operand
 */
public abstract class Operand implements SqlElement {

}
