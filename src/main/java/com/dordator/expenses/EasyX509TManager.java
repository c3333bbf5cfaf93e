/*
 * Checks TLS certificate chains by delegating to the platform default X509 trust manager, built
 * from the first key store argument. Server chains of exactly one certificate are first checked
 * for date validity before the same delegated check. Private helpers can order a chain from leaf
 * to root by matching issuer and subject names, and can flag null entries or an empty auth type.
 */
package com.dordator.expenses;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class EasyX509TManager implements X509TrustManager {
    private X509TrustManager standardTrustManager = null;
    private boolean isTrusted = false;
    /**
     * Set from the second key store argument; the delegate is built from the first one.
     */
    private final KeyStore trustStore;

    public EasyX509TManager(KeyStore truststore, KeyStore trustStore) throws NoSuchAlgorithmException, KeyStoreException {
        super();
        this.trustStore = trustStore;
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory
                .getDefaultAlgorithm());
        factory.init(truststore);
        TrustManager[] trustmanagers = factory.getTrustManagers();
        if (trustmanagers.length == 0) {
            throw new NoSuchAlgorithmException("no trust manager found");
        }
        // If the factory's first manager were some other TrustManager type, this cast would throw
        // ClassCastException.
        this.standardTrustManager = (X509TrustManager)trustmanagers[0];
    }

    public void checkClientTrusted(X509Certificate[] certificates,String authType) throws CertificateException
    {
        standardTrustManager.checkClientTrusted(certificates, authType);
    }

    public void checkServerTrusted(X509Certificate[] certificates,String authType) throws CertificateException {
        // checkValidity throws on an expired or not-yet-valid certificate, which ends the call
        // before delegation.
        if(certificates != null && certificates.length == 1) {
            X509Certificate certificate = certificates[0];
            certificate.checkValidity();
        }
        standardTrustManager.checkServerTrusted(certificates, authType);
    }

    public X509Certificate[] getAcceptedIssuers()
    {
        return new X509Certificate[0];
    }

    /**
     * Only the last certificate decides the result, since every pass overwrites isTrusted; an
     * empty chain returns isTrusted as the previous call left it.
     */
    private boolean isVerifiedTrusted(X509Certificate[] chain, String str) throws CertificateException {
        for (X509Certificate certificate : chain) {
            if (certificate == null || str.isEmpty()) {
                isTrusted = false;
            } else {
                isTrusted = true;
            }

        }
        return isTrusted;
    }

    /**
     * The root fills the last slot, then each certificate issued by the previous one fills the
     * next lower slot. Example: [leaf, root, intermediate] puts root at 2, intermediate at 1 and
     * leaf at 0; slots stay null if the walk ends early.
     */
    private X509Certificate[] reorderCertificateChain(X509Certificate[] chain) {
        X509Certificate[] ordered_chain = new X509Certificate[chain.length];

        List<X509Certificate> cert_list = Arrays.asList(chain);
        int i = chain.length - 1;

        X509Certificate root_cert = findRootCert(cert_list);
        ordered_chain[i] = root_cert;

        X509Certificate next_cert = root_cert;
        X509Certificate signed_cert;

        while((signed_cert = findSignedCert(next_cert, cert_list)) != null
                && (i > 0)) {
            ordered_chain[--i] = signed_cert;
            next_cert = signed_cert;
        }
        return ordered_chain;
    }

    /**
     * Picks the first certificate that has no issuer in the list, or whose first DN-matching
     * issuer is itself.
     */
    private X509Certificate findRootCert(List<X509Certificate> cert_list) {
        X509Certificate possible_root;
        X509Certificate signer;

        for (X509Certificate certificate : cert_list) {
            possible_root = certificate;
            signer = findSigner(possible_root, cert_list);
            if (signer == null)
                return possible_root;
            if (signer.equals(possible_root))
                return possible_root;
        }
        return null;
    }

    private X509Certificate findSignedCert(X509Certificate root, List<X509Certificate> cert_list) {
        X509Certificate possible_signed;

        for (X509Certificate x509Certificate : cert_list) {
            possible_signed = x509Certificate;
            Principal issuer  = root.getSubjectDN();
            Principal subject = possible_signed.getIssuerDN();
            // Excluding root stops a self-signed root from matching as its own child.
            if (subject.equals(issuer) && !possible_signed.equals(root)) {
                return possible_signed;
            }
        }
        return null;
    }

    private X509Certificate findSigner(X509Certificate signed, List<X509Certificate> cert_list) {
        X509Certificate possible_signer;
        for (X509Certificate x509Certificate : cert_list) {
            possible_signer = x509Certificate;
            Principal subject = possible_signer.getSubjectDN();
            Principal issuer  = signed.getIssuerDN();
            // Matching is by distinguished name only; no signature is verified.
            if (subject.equals(issuer)) {
                return possible_signer;
            }
        }
        return null;
    }
}
