/*
 * Refs whose instance is the next id from one shared SimpleIdGenerator, as text; the entity
 * defaults to UID.
 */
package com.cyteto.v20.gui.gui5;

import com.cyteto.v20.util.SimpleIdGenerator;

public class UidRef extends Gui5Ref {

    private static SimpleIdGenerator id = new SimpleIdGenerator();

    public UidRef() {
        super("UID", "" + id.newId());
    }

    public UidRef(String entity) {
        super(entity, "" + id.newId());
    }


}
