/*
 * Lists every macro step type, pairing a readable description with the ordered parameters that
 * step takes. AbstractEngine handles EXIT, GET, SETVAR, both asserts, CALL, MACRO and COMMENT
 * itself and passes every other constant to performStep.
 */
package com.cyteto.v20.macro;

import static com.cyteto.v20.macro.parameter.Simple.p;

public enum Command {

    // Steps

    ACTION("Perform view action", p("ActionName")),

    ASSERT_EQUAL("Test if two values are equal", p("ExpextedValue"), p("ActualValue")),

    ASSERT_NOT_EQUAL("Test if two values are not equal", p("ExpextedValue"), p("ActualValue")),

    CALL("Call a macro", p("MacroName")),

    COMMENT("Does nothing. Only for documenation purposes.", p("CommentText")),

    CREATE("Create a new document", p("DocumentType")),

    /**
     * Constants declared without parameters, like this one, get a zero-length array from the
     * varargs constructor, not null.
     */
    EXIT("Exit macro"),

    GET("Get value of current document and store it in context variable", p("FieldName"), p("Variable")),

    LIST_ACTION("Perform action for grid field", p("FieldName"), p("ActionName")),

    LOGIN("Login to system", p("Username"), p("Password")),

    LOGOUT("Log out"),

    OPEN("Open document by ref", p("Ref")),



    // Macro definitions

    MACRO("Start definition of a new macro", p("MacroName")),



    // Other

    SET("Set field value", p("FieldName"), p("FieldValue")),

    SETVAR("Set variable in context", p("Variable"), p("Value"));






    // Impl.

    private String description;
    private Parameter[] parameters;

    /**
     * The varargs array is kept as given, and getParameters hands back that same array, so writing
     * into it changes this enum constant for every caller.
     */
    private Command(String description, Parameter ... parameters) {
        this.description = description;
        this.parameters = parameters;
    }

    public String getDescription() {
        return description;
    }

    public Parameter[] getParameters() {
        return parameters;
    }

}
