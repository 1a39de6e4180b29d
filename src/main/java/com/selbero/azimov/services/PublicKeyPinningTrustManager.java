/*
 * Rejects every client chain. A server chain is accepted only after each default platform trust
 * manager accepts it and the lowercase hex of the leaf's DER-encoded public key equals the pin.
 * The pin is trimmed and lowercased once in the constructor to match the lowercase output of
 * hex().
 */
package com.selbero.azimov.services;

import android.support.annotation.NonNull;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts a server only when the platform trusts its certificate chain and the leaf certificate's
 * public key is the pinned one: the hex of the key's DER encoding (as in "30820122300d...").
 */
public class PublicKeyPinningTrustManager implements X509TrustManager {
    private final String mPinnedPublicKey;

    public PublicKeyPinningTrustManager(@NonNull String pinnedPublicKey) {
        mPinnedPublicKey = pinnedPublicKey.trim().toLowerCase(Locale.US);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("Client certificates are not accepted");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Refused before chain[0] is read below.
        if (chain == null || chain.length == 0) {
            throw new CertificateException("No server certificate");
        }
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance("X509");
            // A null KeyStore makes the factory use the platform's default trusted certificates.
            factory.init((KeyStore) null);
            for (TrustManager trustManager : factory.getTrustManagers()) {
                ((X509TrustManager) trustManager).checkServerTrusted(chain, authType);
            }
        } catch (CertificateException e) {
            // Rethrown unchanged; other failures, such as a missing algorithm, are wrapped so
            // callers only see CertificateException.
            throw e;
        } catch (Exception e) {
            throw new CertificateException(e);
        }

        // Only chain[0], the leaf, is compared with the pin.
        if (!mPinnedPublicKey.equals(hex(chain[0].getPublicKey().getEncoded()))) {
            throw new CertificateException("The server's public key is not the pinned one");
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // b & 0xff gives 0 to 255, so a byte of -1 becomes "ff" and every byte gives exactly
            // two digits.
            sb.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return sb.toString();
    }
}
