/*
 * Link that names one step through a reflected field, using ObjectProfiler.fieldName with the flag
 * false.
 */
package com.cyteto.v20.profiler.memory;

import java.lang.reflect.Field;

final class ClassFieldLink implements ILink {


    private final Field m_field;


    @Override
    public String name() {

        return ObjectProfiler.fieldName( m_field, false );

    }


    ClassFieldLink( Field field ) {

        m_field = field;

    }


}
