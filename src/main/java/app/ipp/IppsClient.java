/*
 * Switches IppClient to https by overriding its two hooks: createUrl picks the scheme and port,
 * and open builds the connection that send then configures, optionally replacing its socket
 * factory and hostname check.
 */
package app.ipp;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * IPP over TLS (https://host/ipp, port 443; the setting mobileprint.port.https points it
 * elsewhere). With verify off, as the app's certificate setting allows, any printer certificate
 * is accepted, as printers mostly present self-signed ones.
 */
public class IppsClient extends IppClient {
    private final boolean verify;

    public IppsClient(boolean verify) {
        this.verify = verify;
    }

    @Override
    protected URL createUrl(String host) throws IOException {
        // Integer.getInteger falls back to 443 when the property is absent or not a number.
        return new URL("https", host, Integer.getInteger("mobileprint.port.https", 443), "/ipp");
    }

    @Override
    protected HttpURLConnection open(URL url) throws IOException {
        HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
        // The factory and verifier are set on this connection instance before send connects, so
        // they apply to it alone.
        if (!this.verify) {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[]{new AcceptAll()}, null);
                c.setSSLSocketFactory(context.getSocketFactory());
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
            c.setHostnameVerifier((hostname, session) -> true);
        }
        return c;
    }

    /**
     * Both check methods return without throwing, so every chain passes; the empty issuer array
     * names no accepted authorities.
     */
    private static class AcceptAll implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
