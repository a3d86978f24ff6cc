/*
 * Sorts soft links strongest first, using the current time and a private VerySimpleMemoryModel for
 * each comparison.
 */
package com.cyteto.v20.infomarket.base;

import com.cyteto.v20.infomarket.SoftLink;

import java.util.Comparator;

/**
 * Orders soft links by descending real strength.
 */
public class OrderByStrength
	implements Comparator<SoftLink>
{
    private static final MemoryModel memoryModel = new VerySimpleMemoryModel();
    
    public static OrderByStrength comparator = new OrderByStrength();
    
    public OrderByStrength()
    {
    }

    public int compare( SoftLink o1, SoftLink o2 )
    {
        // Strength depends on the time, so the same two links may order differently in later
        // comparisons.
        long now = System.currentTimeMillis();
        float s1 = memoryModel.getRealStrength( o1, now );
        float s2 = memoryModel.getRealStrength( o2, now );
        float diff = s1 - s2;
        if ( diff < 0 )
            return 1;
        if ( diff > 0 )
            return -1;
        // Equal strengths fall back to hash codes, so only links with equal strength and equal
        // hash compare as 0.
        return Integer.compare( o1.hashCode(), o2.hashCode() );
    }

    public boolean equals( Object obj )
    {
        return obj instanceof OrderByStrength;
    }
}
