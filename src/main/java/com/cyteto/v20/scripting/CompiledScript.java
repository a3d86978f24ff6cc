/*
 * Wraps a compiled Rhino script that Interpreter.execute runs in the calling thread's scope.
 */
package com.cyteto.v20.scripting;

import org.mozilla.javascript.Script;

public class CompiledScript {
    
    private Script script;

    public CompiledScript( Script script ) {
        this.script = script;
    }
    
    protected Script getScript() {
        return script;
    }
}
