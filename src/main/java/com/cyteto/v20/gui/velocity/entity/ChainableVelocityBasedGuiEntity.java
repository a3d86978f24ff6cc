/*
 * An abstract class with no members, usable only through subclasses.
 */
package com.cyteto.v20.gui.velocity.entity;

public abstract class ChainableVelocityBasedGuiEntity {

}
