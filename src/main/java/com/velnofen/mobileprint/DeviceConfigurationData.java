/*
 * Mutable holder for a device's reported configuration: name, address, supported formats, colors
 * and resolutions, maximum platen and ADF sizes, and flags for automatic document size detection,
 * brightness and contrast. The list and size getters return the internal objects themselves, so
 * callers fill or read them in place.
 */
package com.velnofen.mobileprint;

import java.util.ArrayList;

public class DeviceConfigurationData {
    private String friendlyName;
    private String address;
    /**
     * These lists start empty and are never replaced; there are no setters for them.
     */
    private final ArrayList<String> formats = new ArrayList<>();
    private final int[] platenMaxSize = new int[2];
    private final ArrayList<String> colors = new ArrayList<>();
    private final ArrayList<String> resolutions = new ArrayList<>();
    private final int[] adfMaxSize = new int[2];
    private boolean documentSizeAutoDetectSupported;
    private boolean brightness;
    private boolean contrast;

    /**
     * Strings start empty rather than null and flags start false, while both size arrays hold 0
     * and 0.
     */
    public DeviceConfigurationData(){
        friendlyName = "";
        address = "";
        documentSizeAutoDetectSupported = false;
        brightness = false;
        contrast = false;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String a_strFriendlyName) {
        friendlyName = a_strFriendlyName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String a_strBdAddress) {
        address = a_strBdAddress;
    }

    public ArrayList<String> getFormats() {
        return formats;
    }

    public ArrayList<String> getColors() {
        return colors;
    }

    public ArrayList<String> getResolutions() {
        return resolutions;
    }

    public boolean isDocumentSizeAutoDetect() {
        return documentSizeAutoDetectSupported;
    }

    public void setDocumentSizeAutoDetect(boolean a_isSupported) {
        documentSizeAutoDetectSupported = a_isSupported;
    }

    public boolean isBrightness() {
        return brightness;
    }

    public void setBrightness(boolean a_isBrightness) {
        brightness = a_isBrightness;
    }

    public boolean isContrast() {
        return contrast;
    }

    public void setContrast(boolean a_isContrast) {
        contrast = a_isContrast;
    }

    public int[] getPlatenMaximumSize() {
        return platenMaxSize;
    }

    /**
     * Copies only the first two elements, so later changes to the caller's array do not affect
     * this object; an array shorter than two throws ArrayIndexOutOfBoundsException.
     */
    public void setPlatenMaximumSize(int[] a_MaxSize) {
        platenMaxSize[0] = a_MaxSize[0];
        platenMaxSize[1] = a_MaxSize[1];
    }

    /**
     * Returns the same list as getColors, not a separate platen list.
     */
    public ArrayList<String> getPlatenColor() {
        return colors;
    }

    /**
     * Returns the same list as getResolutions.
     */
    public ArrayList<String> getPlatenResolution() {
        return resolutions;
    }

    public int[] getADFMaximumSize() {
        return adfMaxSize;
    }

    /**
     * Same copying rule as setPlatenMaximumSize, applied to the ADF size.
     */
    public void setADFMaximumSize(int[] a_MaxSize) {
        adfMaxSize[0] = a_MaxSize[0];
        adfMaxSize[1] = a_MaxSize[1];
    }
}
