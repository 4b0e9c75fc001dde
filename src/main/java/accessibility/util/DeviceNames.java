/*
 * Builds a readable device name from the build's manufacturer and model: the model alone when it
 * already starts with the manufacturer, ignoring case, otherwise manufacturer, a space, then
 * model.
 */
package accessibility.util;

import android.os.Build;

public abstract class DeviceNames {
    /**
     * Null or empty input gives an empty string, and text that already starts uppercase comes back
     * unchanged.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }
}
