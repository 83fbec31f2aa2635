package com.galvemex.interfaces;

/**
 * Allows an object to find out if the user has cancelled the update of the GPS settings.
 */
public interface SxGPSSettingsListener {
    /**
     * Called if the user has cancelled the alert box asking them to enable GPS.
     * @param tag The tag identifying the request
     */
    void GPSSettingsCancelled(String tag);
}
