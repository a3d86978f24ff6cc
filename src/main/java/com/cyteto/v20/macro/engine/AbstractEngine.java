/*
 * Interprets a macro one step at a time. The flow-control, variable and assertion commands are
 * handled here, while every other command and every read of the current document, toolbar or
 * indicator goes through abstract hooks a subclass supplies. perform walks the steps with a row
 * counter starting at 1, and a CALL recurses into another macro with a copied sub-context. Any
 * failure is logged with its row and step, then rethrown unchecked, which ends the run.
 */
package com.cyteto.v20.macro.engine;

import static com.cyteto.v20.common.constants.LogLevel.ERROR;
import static com.cyteto.v20.common.constants.LogLevel.INFO;
import static com.cyteto.v20.macro.Command.ASSERT_EQUAL;
import static com.cyteto.v20.macro.Command.ASSERT_NOT_EQUAL;
import static com.cyteto.v20.macro.Command.CALL;
import static com.cyteto.v20.macro.Command.COMMENT;
import static com.cyteto.v20.macro.Command.EXIT;
import static com.cyteto.v20.macro.Command.GET;
import static com.cyteto.v20.macro.Command.MACRO;
import static com.cyteto.v20.macro.Command.SETVAR;

import com.cyteto.v20.J;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.macro.AssertionFailedException;
import com.cyteto.v20.macro.Command;
import com.cyteto.v20.macro.Context;
import com.cyteto.v20.macro.Engine;
import com.cyteto.v20.macro.ExecutionException;
import com.cyteto.v20.macro.Macro;
import com.cyteto.v20.macro.Step;

public abstract class AbstractEngine implements Engine {

    @Override
    public void perform(Macro macro, Context context) {
        // The counter rises before each step runs, so the first step is row 1, and this is the row
        // the exceptions and log entries report.
        int rowNum = 0;
        for (Step step : macro) {
            rowNum++;
            try {
                Command command = step.getCommand();
                // EXIT only leaves the loop, so the closing "OK" entry is still logged.
                if (command == EXIT) {
                    break;
                } else if (command == GET) {
                    // The source name is read raw, so special names like "$ref" or "$toolbar.Save"
                    // reach getValue intact. The target name is resolved, so a target "$t" stores
                    // the value under the name held in variable t.
                    String varName = step.getString(0, context, false);
                    String value = getValue(varName, context);
                    context.setValue(step.getString(1, context), value);
                } else if (command == SETVAR) {
                    // Both arguments are stored verbatim, so a value of "$a" is saved as the
                    // literal text "$a", not as a's value.
                    String varName = step.getString(0, context, false);
                    String value = step.getString(1, context, false);
                    context.setValue(varName, value);
                } else if (command == ASSERT_EQUAL) {
                    doAssert(true, step, context, macro, rowNum);
                } else if (command == ASSERT_NOT_EQUAL) {
                    doAssert(false, step, context, macro, rowNum);
                } else if (command == CALL) {
                    // The called macro runs on a copied context, so variables it sets are gone
                    // once it returns. An error inside it is logged by the inner perform and again
                    // by this level's catch before it propagates.
                    String macroName = step.getString( 0, context );
                    Macro subMacro = context.getMacro( macroName );
                    if( subMacro == null ) {
                        throw new ExecutionException(macro.getName(), rowNum, "Macro '" + macroName + "' not available.");
                    } else {
                        perform( subMacro, context.createSubContext() );
                    }
                } else if (command == MACRO) {
                    // A MACRO row begins another definition, so it ends this macro at once and,
                    // unlike EXIT, skips the "OK" log entry.
                    return;
                } else if (command == COMMENT) {
                    // do nothing
                } else {
                    performStep( macro.getName(), rowNum, step, context );
                }
            } catch (Exception ex) {
                context.getLog().log( ERROR, Loc
                        .name("Error")
                        .append(" row: " + rowNum + " step: " + step + "\n", ex) );
                // AssertionFailedException, ExecutionException and other runtime exceptions pass
                // through unchanged, and anything else is wrapped so callers need not catch
                // checked exceptions.
                if( ex instanceof RuntimeException )
                    throw (RuntimeException) ex;
                else
                    throw new RuntimeException( ex );
            }
        }
        context.getLog().log( INFO, Loc.untranslated( macro.getName() ).append("OK") );
    }

    /**
     * Serves both assert commands. The result of J.equal is inverted when equal is false, so the
     * exception is thrown whenever the outcome differs from what the command asks for.
     */
    private void doAssert(boolean equal, Step step, Context context, Macro macro, int rowNum) {
        // The expected value is taken raw, with no "$" resolution, and must be a String or the
        // cast throws ClassCastException.
        String expected = (String) step.getParameters().get( 0 );
        String varName = step.getString(1, context, false);
        String actual = getValue( varName, context );
        boolean result = J.equal( expected, actual );
        if( ! equal ) result = ! result;
        if( ! result ) {
            throw new AssertionFailedException( macro.getName(), rowNum, expected, actual );
        }
    }

    /**
     * The checks run in a fixed order. "$indicator" gives the current document's indicator as
     * "true" or "false", "$toolbar." names give whether that button exists, and exactly "$ref"
     * gives the current ref. Anything else is taken after an optional "$ref." prefix via J.after,
     * and is then read as a context variable if it starts with "$", or otherwise as a field of the
     * current document.
     */
    private String getValue( String varName, Context context ) {
        String actual = null;
        if (varName.equals("$indicator")) {
            // Booleans are turned into the strings "true" and "false" so asserts can compare them
            // with text from the macro.
            actual = getIndicator( getCurrentRef() ) ? "true" : "false";
        } else if (varName.startsWith("$toolbar.")) {
            String buttonName = J.after(varName, "$toolbar.");
            actual = hasToolbarButton(buttonName) ? "true" : "false";
        } else if (varName.equals("$ref")) {
            actual = getCurrentRef();
        } else {
            if( varName.startsWith( "$ref." ) ) varName = J.after( varName, "$ref." );
            if (varName.startsWith("$")) {
                actual = context.getValue(varName.substring(1));
            } else {
                actual = getFieldValue( varName );
            }
        }
        return actual;
    }

    protected abstract boolean hasToolbarButton(String buttonName);

    protected abstract String getCurrentRef();

    protected abstract String getFieldValue(String fieldName);

    protected abstract void performStep( String macroName, int rowNum, Step step, Context context );

    protected abstract boolean getIndicator(String ref);

}
