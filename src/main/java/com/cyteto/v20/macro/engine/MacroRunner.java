package com.cyteto.v20.macro.engine;

import com.cyteto.v20.macro.Context;
import com.cyteto.v20.macro.Engine;
import com.cyteto.v20.macro.Macro;
import com.cyteto.v20.webtest.Config;

/**
 * Wraps one macro run as a Runnable so it can be handed to a thread. It performs the macro, logs
 * any exception through the context's Log instead of letting it escape, and then stops the engine
 * if the Config asks for it.
 */
public class MacroRunner implements Runnable {

    private Engine engine;
    private Macro macro;
    private Context context;
    private Config config;

    public MacroRunner(Engine engine, Macro macro, Context context, Config config) {
        this.engine = engine;
        this.macro = macro;
        this.context = context;
        this.config = config;
    }

    @Override
    public void run() {
        try {
            engine.perform(macro, context);
        } catch (Exception ex) {
            context.getLog().log(ex);
        } finally {
            // Placed in finally, so the stop happens after success or failure alike. With
            // shutDownAfterRun false the engine is left running.
            if( config.shutDownAfterRun ) {
                engine.stop();
            }
        }
    }

}
