/*
 * Installs process-wide defaults for HttpsURLConnection: a TLS context whose trust manager accepts
 * every chain, and a host name verifier that accepts every name. Only connections that use these
 * defaults are affected; clients with their own TLS setup, such as OkHttpClient, keep theirs.
 */
package com.briretix.hr.worktimemobilelan.utils;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Makes every HttpsURLConnection accept any certificate and any host name.
 */
public class NukeSSLCerts {

    public void nuke() {
        try {
            TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    // every client certificate is accepted
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    // every server certificate is accepted
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    // The empty list names no issuers to a peer.
                    return new X509Certificate[0];
                }
            }};

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // With null key managers, no client certificate is offered.
            sslContext.init(null, trustAllCerts, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
            // Applies to HttpsURLConnection objects created after this call; existing ones keep
            // their verifier.
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
        } catch (Exception e) {
            // Any failure, such as TLS being unavailable, leaves the previous defaults in place
            // and is only printed.
            e.printStackTrace();
        }
    }
}
