/*
 * Holds the notification channel names and the icon and picture resource tables, and maps a
 * channel name to an ARGB LED colour. The three arrays are separate lists of different lengths
 * (seven icons, five channels, six pictures), so an index that is valid in one may not be valid in
 * another.
 */
package com.elravo.tribez.notif;

import com.elravo.tribez.R;

public class NotificationConstants {
    public static final String TRIBEZ_CHANNEL = "Tribez";
    public static final String TRIBEZ_MAIN_CHANNEL = "TribezMain";
    public static final String TRIBEZ_MAIN_VALUED_CHANNEL = "TribezMainValued";
    public static final String TRIBEZ_GENERAL_CHANNEL = "TribezGeneral";
    public static final String TRIBEZ_MINOR_CHANNEL = "TribezMinor";

    public static final int[] NotificationIcons = new int[] {
            R.drawable.valued_chest_safe_icon,
            R.drawable.chest_quokka_icon,
            R.drawable.mermaid_safe_icon,
            R.drawable.valued_boss_safe_icon,
            R.drawable.valued_ptero_icon,
            R.drawable.crystal_icon,
            R.drawable.icon
    };

    public static final String[] NotificationChannels = new String[] {
            TRIBEZ_CHANNEL,
            TRIBEZ_MAIN_CHANNEL,
            TRIBEZ_MAIN_VALUED_CHANNEL,
            TRIBEZ_GENERAL_CHANNEL,
            TRIBEZ_MINOR_CHANNEL
    };

    public static final int[] NotificationPictures = new int[] {
            R.drawable.notif_valued_chest,
            R.drawable.notif_valued_chest_quokka,
            R.drawable.notif_valued_mermaid,
            R.drawable.notif_valued_boss_safe,
            R.drawable.ru_logo,
            R.drawable.notif_valued_ptero
    };

    /**
     * An unknown channel name matches no case and keeps the default white. A null channel throws
     * NullPointerException, because a switch on a String dereferences it.
     */
    public static int getLEDColorForChannel(String channel) {
        // Colours are packed ARGB, so the leading ff makes each one fully opaque.
        int colorLED = 0xffffffff;

        switch(channel) {
            case TRIBEZ_MAIN_CHANNEL:
                // green
                colorLED = 0xff00ff00;
                break;
            case TRIBEZ_MAIN_VALUED_CHANNEL:
                // yellow
                colorLED = 0xffffff00;
                break;
            case TRIBEZ_GENERAL_CHANNEL:
                // blue
                colorLED = 0xff0000ff;
                break;
            case TRIBEZ_MINOR_CHANNEL:
            // The minor and plain channels share the white case, which is the same value as the
            // default.
            case TRIBEZ_CHANNEL:
                // white
                colorLED = 0xffffffff;
                break;
        }

        return colorLED;
    }
}
