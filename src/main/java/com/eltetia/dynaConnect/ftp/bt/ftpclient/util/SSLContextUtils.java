/*
 * Builds an initialized SSLContext for a named protocol from key and trust managers, and reports
 * any security failure as an IOException. The single-manager overload wraps each argument in a
 * one-element array and passes it to the array overload.
 */
package com.eltetia.dynaConnect.ftp.bt.ftpclient.util;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class SSLContextUtils {
    /**
     * Only static helpers, so the private constructor keeps the class from being instantiated.
     */
    private SSLContextUtils() {
    }

    public static SSLContext createSSLContext(String protocol, KeyManager keyManager, TrustManager trustManager)
            throws IOException {
        // A null manager stays null instead of becoming an array holding null, so init searches
        // the installed providers for a default on that side.
        return createSSLContext(protocol,
                keyManager == null ? null : new KeyManager[]{keyManager},
                trustManager == null ? null : new TrustManager[]{trustManager});
    }

    public static SSLContext createSSLContext(String protocol, KeyManager[] keyManager, TrustManager[] trustManager)
            throws IOException {
        try {
            SSLContext result = SSLContext.getInstance(protocol);
            // A null SecureRandom lets the provider pick its default source.
            result.init(keyManager, trustManager, null);
            return result;
        } catch (GeneralSecurityException e) {
            IOException ioException = new IOException("Could not initialize SSL context");
            // initCause keeps the GeneralSecurityException, such as an unknown protocol name,
            // reachable from the IOException.
            ioException.initCause(e);
            throw ioException;
        }
    }
}
