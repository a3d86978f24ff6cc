/*
 * One macro row: a Command plus an untyped, ordered argument list. The fixed-arity constructors
 * and the varargs one fill that list in order. getString turns an argument into text, and by
 * default reads an argument that starts with "$" as the name of a context variable.
 */
package com.cyteto.v20.macro;

import com.cyteto.v20.J;
import com.cyteto.v20.util.StringList;

import java.util.ArrayList;
import java.util.List;

public class Step {

    private Command command;
    /**
     * Holds arguments in step order, so index 0 is the first value after the command.
     */
    private List<Object> parameters = new ArrayList<>();

    public Step(Command command) {
        this.command = command;
    }

    public Step(Command command, Object first) {
        this.command = command;
        addParameter(first);
    }

    public Step(Command command, Object first, Object second) {
        this.command = command;
        addParameter(first);
        addParameter(second);
    }

    public Step(Command command, Object first, Object second, Object third) {
        this.command = command;
        addParameter(first);
        addParameter(second);
        addParameter(third);
    }

    public Step(Command command, Object first, Object second, Object third, Object fourth) {
        this.command = command;
        addParameter(first);
        addParameter(second);
        addParameter(third);
        addParameter(fourth);
    }

    public Step(Command command, Object first, Object second, Object third, Object fourth, Object fifth) {
        this.command = command;
        addParameter(first);
        addParameter(second);
        addParameter(third);
        addParameter(fourth);
        addParameter(fifth);
    }

    /**
     * Java picks the fixed one-to-five argument constructors over this varargs one whenever they
     * fit, so this one only runs for zero or six or more arguments, or when an array is passed.
     */
    public Step(Command command, Object... parameters) {
        this.command = command;
        J.addAll( this.parameters, J.iterable(parameters) );
    }

    public Command getCommand() {
        return command;
    }

    public List<Object> getParameters() {
        return parameters;
    }

    public void addParameter(Object parameter) {
        parameters.add(parameter);
    }

    /**
     * Prints the command followed by its arguments joined with ", ".
     */
    public String toString() {
        return command + " " + StringList.toString(parameters, ", ");
    }

    public String getString( int index, Context context ) {
        return getString( index, context, true );
    }

    public String getString( int index, Context context, boolean resolveVariables ) {
        // Concatenating with "" turns any object into text, so a null argument becomes "null"
        // instead of failing. An index past the end throws IndexOutOfBoundsException.
        String parameter = "" + parameters.get( index );
        // For example, "$user" with resolving on returns the context value of user, or null if it
        // was never set. "user", or any argument when resolving is off, comes back unchanged.
        if( parameter.startsWith("$") && resolveVariables ) {
            final String value = context.getValue( parameter.substring( 1 ) );
            return value == null ? null : value;
        } else {
            return parameter;
        }
    }

}
