package com.cyteto.v20.common;

/**
 * The months of the year; the ordinal is the zero-based month index, January being 0.
 */
public enum Month {
    January,
    February,
    March,
    April,
    May,
    June,
    July,
    August,
    September,
    October,
    November,
    December
}
