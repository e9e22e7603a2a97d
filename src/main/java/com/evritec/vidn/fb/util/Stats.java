/*
 * Keeps a launch count and a running counter in preferences under the two ids from Constants, and
 * formats a label showing the launch count. Every method needs Prefs.init to have run.
 */
package com.evritec.vidn.fb.util;

public class Stats {
    public static String launchKey = Constants.primaryId;
    public static String counterKey = Constants.secondaryId;
    public static String emojiFace = new String(Character.toChars(0x1F616));
    public static String emojiGem = new String(Character.toChars(0x1F48E));
    public static String emojiStar = new String(Character.toChars(0x2B50));
    public static String emojiCross = new String(Character.toChars(0x274E));

    public static int getLaunchCount() {
        return Prefs.getInt(launchKey, 0);
    }

    public static void setLaunchCount(int set) {
        Prefs.putInt(launchKey, set);
    }

    public static void addLaunchCount(int plus) {
        int value = Prefs.getInt(launchKey, 0);
        Prefs.putInt(launchKey, value + plus);
    }

    /**
     * Returns the new value, so the first call returns 1.
     */
    public static int  nextCount() {
        int value = Prefs.getInt(counterKey, 0);
        Prefs.putInt(counterKey, value + 1);
        return value + 1;
    }

    public static String formatCounterLabel() {
        // A leading space, the star string, a space and then the launch count.
        return String.format(" %s %d", emojiStar, getLaunchCount());
    }

}
