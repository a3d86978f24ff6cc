/*
 * Refs whose instance is a fresh id from one shared NiceIdGenerator; the entity is UID, a given
 * name or a class simple name.
 */
package com.cyteto.v20.gui.gui5;

import com.cyteto.v20.util.NiceIdGenerator;

public class NiceUidRef extends Gui5Ref {

    private static NiceIdGenerator id = new NiceIdGenerator();

    public NiceUidRef() {
        super("UID", id.newId());
    }

    public NiceUidRef(String entity) {
        super(entity, id.newId());
    }

    public NiceUidRef(Class<?> view) {
        super(view, id.newId());
    }

}
