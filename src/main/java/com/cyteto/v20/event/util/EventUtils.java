/*
 * Declares an empty utility class for the event util package.
 */
package com.cyteto.v20.event.util;

public class EventUtils {
}
