package com.cyteto.v20.flow;

/**
 * Pipe is a transforming, linking Target that allows changes to a FlowItem and
 * in some cases new destinations.
 */
public interface Pipe extends Target {

}
