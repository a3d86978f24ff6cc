/*
 * Exception that carries a Gui5Ref; its localized message is built from the Ref label and the ref
 * itself, and getRef returns the ref.
 */
package com.cyteto.v20.gui.gui5;

import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;

public class UnknownRefException extends BsmException {

    private static final long serialVersionUID = 1L;

    private Gui5Ref ref;

    public UnknownRefException(Gui5Ref ref) {
        super(Phrase.unknown(Loc.name("Ref").append(ref)));
        this.ref = ref;
    }

    public Gui5Ref getRef() {
        return ref;
    }

}
