/*
 * Signals that an assertion step in a macro did not hold, keeping the macro name, the step row
 * counted from 1, and the expected and actual strings so the message can say where the check
 * failed and why.
 */
package com.cyteto.v20.macro;

import com.cyteto.v20.application.BsmRuntimeException;

public class AssertionFailedException extends BsmRuntimeException {

    private String expected;
    private String actual;
    private int rowNum;
    private String macroName;

    private static final long serialVersionUID = 1L;

    public AssertionFailedException(String macroName, int rowNum, String expected, String actual) {
        this.macroName = macroName;
        this.rowNum = rowNum;
        this.expected = expected;
        this.actual = actual;
    }

    /**
     * The message names the macro and row first, then quotes both values, so a null actual appears
     * as 'null' inside the quotes.
     */
    public  String toString() {
        return "Macro " + macroName + ":" + rowNum + " Assertion failed. Expected value was '" + expected + "' but actual value is '" + actual +
            "'";
    }

    public String getExpected() {
        return expected;
    }

    public String getActual() {
        return actual;
    }

}
