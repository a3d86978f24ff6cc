/*
 * A server component supplying flows; FlowManager reloads each provider before reading its flows.
 */
package com.cyteto.v20.flow;

import com.cyteto.v20.application.components.ServerComponent;

import java.util.Collection;

/**
 * FlowProvider provides  {@link Flow}s.
 */
public interface FlowProvider extends ServerComponent {

    public Collection<Flow> getFlows();

}
