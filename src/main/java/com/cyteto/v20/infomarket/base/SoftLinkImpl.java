/*
 * A directed, weighted link from a source Visitable to a target one, holding its strength and last
 * visit time; equality depends only on source and target, and the hash is fixed when the link is
 * built.
 */
package com.cyteto.v20.infomarket.base;

import com.cyteto.v20.infomarket.SoftLink;
import com.cyteto.v20.infomarket.Visitable;
import com.cyteto.v20.util.SimpleCompoundKey;

import java.util.Date;

public class SoftLinkImpl
	implements SoftLink
{

    /**
     * Computed from a SimpleCompoundKey of source and target, or copied from another link; the
     * no-argument constructor leaves it 0 with null ends.
     */
    protected int hashCode;

    protected Visitable source;

    protected Visitable target;

    protected float strength;

    protected Date lastVisit;

    public SoftLinkImpl()
    {
    }

    public SoftLinkImpl( Visitable source, Visitable target )
    {
        this.source = source;
        this.target = target;
        this.hashCode = new SimpleCompoundKey( (Object) source, (Object) target )
	    .hashCode();
    }

    /**
     * Copy constructor
     */
    public SoftLinkImpl( SoftLink original )
    {
        this.source = original.getSource();
        this.target = original.getTarget();
        this.lastVisit = original.getLastVisit();
        this.strength = original.getStrength();
        // Copying the original's hash rather than recomputing it makes the copy hash like the
        // original.
        this.hashCode = original.hashCode();
    }

    public Visitable getSource()
    {
        return source;
    }

    public Visitable getTarget()
    {
        return target;
    }

    public float getStrength()
    {
        return strength;
    }

    public void setStrength( float strength )
    {
        this.strength = strength;
    }

    public Date getLastVisit()
    {
        return lastVisit;
    }

    public void setLastVisit( Date lastVisit )
    {
        this.lastVisit = lastVisit;
    }

    public boolean equals( Object o )
    {
        // Any SoftLink implementation can be equal to this one when source and target match;
        // strength and last visit are ignored.
        if( !( o instanceof SoftLink ) ) return false;
        SoftLink other = (SoftLink) o;
        return this.source.equals( other.getSource() )
		&& this.target.equals( other.getTarget() );
    }

    public int hashCode()
    {
        return hashCode;
    }

    public String toString()
    {
        return source + " -> " + target;
    }
}
