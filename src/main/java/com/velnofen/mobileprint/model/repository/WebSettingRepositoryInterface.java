/*
 * Contract for reading and storing the browser's encoding, JavaScript switch and home URL.
 */
package com.velnofen.mobileprint.model.repository;

public interface WebSettingRepositoryInterface {
    String getEncode();

    void storeEncode(String encode);

    boolean isJavaScriptEnabled();

    void storeIsJavaScriptEnabled(boolean isJavaScriptEnabled);

    String getHomeUrl();

    void storeHomeUrl(String url);

}
