/*
 * Shared string constants: an event name and two ids that Stats uses as preference keys.
 */
package com.evritec.vidn.fb.util;

public class Constants {
    public static String itemChangedEvent = "ItemChanged";
    public static String primaryId = "10154246744831323";
    public static String secondaryId = "101546744831323";
}
