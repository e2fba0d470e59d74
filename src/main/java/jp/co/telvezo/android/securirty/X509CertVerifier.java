/*
 * Does a light check of an X.509 certificate against an array of trusted certificates. verify()
 * first checks the target's validity dates. On request it also checks that the target is not
 * self-signed and that its key usage fits code signing. It then climbs the chain by repeatedly
 * finding, in the trusted array, a certificate whose subject matches the current issuer name and
 * whose key verifies the current signature. Failures surface as CertificateException, while the
 * listed signature errors inside the lookup become false.
 */
package jp.co.telvezo.android.securirty;

import android.util.Log;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * X.509 証明書の簡易なチェックを行う
 * 
 */
public class X509CertVerifier {
    private static final String TAG = X509CertVerifier.class.getSimpleName();
    private static final String ERR_NO_KEY_USAGE = "no key usage.";
    /**
     * Number of lookup passes allowed above the target's issuer before the chain counts as too
     * deep.
     */
    private static final int MAX_PATH = 5;

    /**
     * Setting checksTargetIsSelfSigned to true makes a self-signed target fail.
     * checksTargetIsCodeSigned accepts missing or unparsable usage extensions but rejects present
     * ones lacking a signing bit or a code-signing purpose.
     */
    public static void verify(X509Certificate target, X509Certificate[] trusted,
            boolean checksTargetIsCodeSigned, boolean checksTargetIsSelfSigned) throws CertificateException {
        if (target == null) {
            throw new NullPointerException("target is null.");
        }
        if (trusted == null) {
            throw new NullPointerException("trusted is null.");
        }
        if (trusted.length <= 0) {
            throw new IllegalArgumentException("trusted is empty.");
        }

        target.checkValidity();

        if (checksTargetIsSelfSigned) {
            verifyNotSelfSigned(target);
        }

        if (checksTargetIsCodeSigned) {
            verifyKeyUsage(target, true, false);
            verifyExtendedKeyUsage(target, true, false);
        }

        // The target's direct issuer must be in trusted, otherwise findIssuer throws; a
        // self-signed root found here simply finds itself on the next lookup.
        X509Certificate issuer = findIssuer(target, trusted);
        X509Certificate tip = issuer;

        // Path は最大 5 として証明書チェーンを検証する
        for (int i = 0; i < MAX_PATH; ++i) {
            tip.checkValidity();

            issuer = findIssuer(tip, trusted);
            if (isSelfSigned(issuer)) {
                return;
            }

            tip = issuer;
        }

        throw new CertificateException("certificate chain is too deep.");
    }

    private static X509Certificate findIssuer(X509Certificate subject, X509Certificate[] certs) throws CertificateException {
        X509Certificate issuer = findIssuerSafe(subject, certs);
        if (issuer == null) {
            throw new CertificateException(String.format("issuer for %s not found.", subject.getSubjectDN()));
        }

        return issuer;
    }

    private static X509Certificate findIssuerSafe(X509Certificate subject, X509Certificate[] certs) {
        // Returns the first match in array order, so when two trusted certificates qualify the
        // earlier one wins.
        for (X509Certificate cert : certs) {
            if (isIssuer(subject, cert)) {
                return cert;
            }
        }

        return null;
    }

    private static boolean isIssuer(X509Certificate subject, X509Certificate issuer) {
        return subject.getIssuerDN().equals(issuer.getSubjectDN()) && isSignedBy(subject, issuer.getPublicKey());
    }

    private static void verifyNotSelfSigned(X509Certificate cert) throws CertificateException {
        if (isSelfSigned(cert)) {
            String msg = cert.getSubjectDN() + " is self signed.";
            throw new CertificateException(msg);
        }
    }

    private static boolean isSelfSigned(X509Certificate cert) {
        return isSignedBy(cert, cert.getPublicKey());
    }

    /**
     * Verification failures of the listed kinds become false instead of propagating, which lets
     * findIssuerSafe keep scanning past non-matching keys.
     */
    private static boolean isSignedBy(X509Certificate cert, PublicKey key) {
        boolean result = false;
        try {
            cert.verify(key);
            result = true;
        } catch (SignatureException
           | InvalidKeyException
           | CertificateException
           | NoSuchAlgorithmException
           | NoSuchProviderException e) {
            // 何もせずそのまま
        }

        return result;
    }

    private static void verifyKeyUsage(X509Certificate cert, boolean acceptsNoKeyUsage, boolean acceptsBadKeyUsage) throws CertificateException {
        boolean[] keyUsage = cert.getKeyUsage();
        if (keyUsage == null) {
            if (!acceptsNoKeyUsage) {
                throw new CertificateException(ERR_NO_KEY_USAGE);
            }
            Log.i(TAG, ERR_NO_KEY_USAGE);
        }
        else {
            // 0(digitalSignature):
            // 1(nonRepudiation):
            if (keyUsage.length != 9) {
                throw new CertificateException("unexpected key usage.");
            }

            // Passes when digitalSignature or nonRepudiation is set; e.g. an array with only
            // keyCertSign true fails unless acceptsBadKeyUsage is true.
            if (!keyUsage[0] && !keyUsage[1] && !acceptsBadKeyUsage) {
                throw new CertificateException("bad key usage.");
            }
        }
    }

    private static void verifyExtendedKeyUsage(X509Certificate cert, boolean acceptsNoExtendedKeyUsage, boolean acceptsBadExtendedKeyUsage) throws CertificateException {
        try {
            List<String> keyUsage = cert.getExtendedKeyUsage();
            if (keyUsage == null) {
                if (!acceptsNoExtendedKeyUsage) {
                    throw new CertificateException("no extended key usage.");
                }
                Log.i(TAG, "no extended key usage.");
            }
            else {
                verifyExtendedKeyUsage(keyUsage, acceptsBadExtendedKeyUsage);
            }
        } catch (CertificateParsingException e) {
            if (!acceptsNoExtendedKeyUsage) {
                throw new CertificateException("invalid extended key usage.");
            }
            Log.i(TAG, "invalid extended key usage.");
        }
    }

    private static void verifyExtendedKeyUsage(List<String> keyUsage, boolean acceptsBadExtendedKeyUsage) throws CertificateException {
        // These are the standard anyExtendedKeyUsage and id-kp-codeSigning object identifiers;
        // either one is enough.
        boolean hasAnyUsage = keyUsage.contains("2.5.29.37.0");
        boolean hasCodeSigning = keyUsage.contains("1.3.6.1.5.5.7.3.3");
        if (!hasAnyUsage && !hasCodeSigning && !acceptsBadExtendedKeyUsage) {
            throw new CertificateException("bad extended key usage.");
        }
    }
}
