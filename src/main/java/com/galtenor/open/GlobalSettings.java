package com.galtenor.open;

/**
 * Switches of the update platform, read by name through GlobalSettingsHelper.
 */
public class GlobalSettings {
    public static boolean USE_LEBIAN = true;
}
