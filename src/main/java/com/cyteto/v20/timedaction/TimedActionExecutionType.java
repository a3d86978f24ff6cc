/*
 * Maps a stored name to an execution type by exact, case-sensitive match on the constant name.
 */
package com.cyteto.v20.timedaction;

public enum TimedActionExecutionType {

    User,
    Recipients;

    public static TimedActionExecutionType getTypeByName(String name) {
        if (name != null) {
            for (TimedActionExecutionType type : values()) {
                if (type.name().equals(name)) {
                    return type;
                }
            }

        }

        // Null or unmatched names, such as "recipients" in lower case, fall back to User.
        return TimedActionExecutionType.User;
    }

}
