/*
 * X509TrustManager that accepts a server only when the leaf certificate it presents equals one
 * certificate read from a raw resource. The rest of the chain and the system trust store play no
 * part. The certificate is read once, in the constructor, and client certificates are always
 * refused.
 */
package com.lorvinor.lite.network;

import com.lorvinor.lite.OlaLiteApplication;
import com.lorvinor.lite.R;
import com.lorvinor.lite.network.ola.StreamUtils;

import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts a server only when its certificate is the one the app pins (res/raw/pinned_certificate).
 */
public class PinnedTrustManager implements X509TrustManager {

    private final X509Certificate pinned;

    public PinnedTrustManager() {
        // The resource is read at construction, so a missing or malformed certificate fails there
        // rather than at the first handshake.
        InputStream in = OlaLiteApplication.getAppContext().getResources().openRawResource(R.raw.pinned_certificate);
        try {
            pinned = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        } catch (CertificateException e) {
            throw new IllegalStateException("The pinned certificate cannot be read", e);
        } finally {
            // Closed in finally, so the stream is released both on success and when parsing fails.
            StreamUtils.closeQuietly(in);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("Client certificates are not accepted");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Only chain[0], the leaf, is compared, using X509Certificate.equals on the encoded form.
        // A null or empty chain is rejected before indexing.
        if (chain == null || chain.length == 0 || !pinned.equals(chain[0])) {
            throw new CertificateException("The server's certificate is not the pinned one");
        }
        // Even a matching certificate is refused while it is expired or not yet valid.
        // checkValidity throws a CertificateException subclass in that case.
        chain[0].checkValidity();
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Returns a new array on every call, so a caller cannot replace the pinned entry through
        // it.
        return new X509Certificate[]{pinned};
    }
}
