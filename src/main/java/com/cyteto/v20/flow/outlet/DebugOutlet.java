/*
 * Logs each pushed item at debug level as text from ItemUtils.debug.
 */
package com.cyteto.v20.flow.outlet;

import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.util.ItemUtils;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.FlowItem;
import com.cyteto.v20.locale.LocalizedString;

public class DebugOutlet extends AbstractOutlet {

    /**
     * Null when the no-argument constructor is used; passed to ItemUtils.debug as is.
     */
    private DocumentTemplate targetTemplate;

    public DebugOutlet() {
    }

    public DebugOutlet( DocumentTemplate targetTemplate ) {
        this.targetTemplate = targetTemplate;
    }


    @Override
    public void push( FlowItem item, FlowContext ctx ) {
        // A null first argument is given to LocalizedString with the formatted text.
        ctx.getLog().debug(
          new LocalizedString( null, ItemUtils.debug( item, targetTemplate ) ) );
    }

}
