package com.cyteto.v20.util;

/**
 * Handles collections of non-overlapping ExclusiveTimePeriod objects.<br>
 */

public class ExclusiveTimePeriods {

}
