/*
 * Reports a macro step that could not be carried out, such as a CALL to an unknown macro. It keeps
 * the macro name, the row counted from 1 and an error text, and toString joins them into one line.
 */
package com.cyteto.v20.macro;

import com.cyteto.v20.application.BsmRuntimeException;

public class ExecutionException extends BsmRuntimeException {

    private int rowNum;
    private String error;
    private String macroName;

    private static final long serialVersionUID = 1L;

    public ExecutionException(String macroName, int rowNum, String error) {
        this.macroName = macroName;
        this.rowNum = rowNum;
        this.error = error;
    }

    public  String toString() {
        return "Macro " + macroName + ":" + rowNum + " execution error: " + error;
    }

    public int getRowNum() {
        return rowNum;
    }

    public String getError() {
        return error;
    }

}
