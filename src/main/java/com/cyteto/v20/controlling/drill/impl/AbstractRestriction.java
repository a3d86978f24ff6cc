package com.cyteto.v20.controlling.drill.impl;

import com.cyteto.v20.controlling.drill.Restriction;

/**
 * Optional default implementation of a restriction
 */
public abstract class AbstractRestriction implements Restriction {
	
}
