/*
 * Defines a contract for storing a text encoding, a home-view URL and a JavaScript switch, plus
 * clear().
 */
package settings;

public interface ConfigStore {

    String getEncoding();

    void setHomeView(String url);

    void setEncoding(String value);

    void clear();

    boolean isJavaScriptEnabled();

    void setJavaScriptEnabled(boolean status);

    String getHomeView();
}
