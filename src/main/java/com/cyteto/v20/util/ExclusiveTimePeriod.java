package com.cyteto.v20.util;

/**
 * A TimePeriod that does not overlap any other object of class
 * ExclusiveTimePeriod.<br>
 *
 */

public class ExclusiveTimePeriod extends TimePeriod {

}
