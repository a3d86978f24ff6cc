/*
 * Marker subtype of VoterResolver that adds no methods of its own.
 */
package com.cyteto.v20.workflow;

public interface SingletonVoterResolver
    extends VoterResolver {

}
