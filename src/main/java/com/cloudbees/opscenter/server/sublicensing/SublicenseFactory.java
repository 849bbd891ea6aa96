/*
 * Creates the RSA key pairs, PEM text and signed X.509 certificates used for sub-licenses. A
 * certificate names the instance as subject and the issuer certificate's subject as issuer, and it
 * is signed with the issuer's private key. The license terms travel as non-critical UTF-8 string
 * extensions under License's OIDs. A typical caller generates a key pair, issues a certificate for
 * its public key, and encodes either one with toPemString.
 */
package com.cloudbees.opscenter.server.sublicensing;

import hudson.license.License;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Makes the keys and certificates of the sub-licenses that the operations center issues to its controllers.
 */
public final class SublicenseFactory {

    /**
     * How long a sub-license certificate is valid: well past the window in which it is refreshed.
     */
    private static final long VALIDITY = TimeUnit.DAYS.toMillis(4);

    private SublicenseFactory() {
    }

    /**
     * Uses 2048-bit RSA with the public exponent F4 (65537), seeded from a fresh SecureRandom.
     */
    public static KeyPair generateKeyPair()
            throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidAlgorithmParameterException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4), new SecureRandom());
        return generator.generateKeyPair();
    }

    /**
     * Closing the writer flushes it before the buffer is read, so the returned text holds the
     * whole PEM block.
     */
    public static String toPemString(Object object) throws IOException {
        StringWriter out = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
            writer.writeObject(object);
        }
        return out.toString();
    }

    /**
     * A certificate for the instance's key, issued and signed with the operations center's license, carrying the
     * executors, the client's grant id and the test flag, and the user limit in the extended form.
     */
    public static X509Certificate generateLicenseCertificate(String instanceId, PublicKey publicKey, String grantId,
                                                             PrivateKey issuerKey, X509Certificate issuerCert,
                                                             int executors, boolean testMaster, int users,
                                                             boolean extended)
            throws GeneralSecurityException, IOException {
        // The certificate is valid from five minutes before now, so a verifier whose clock lags by
        // up to five minutes still accepts it. It ends VALIDITY (four days) after now. The serial
        // is a random non-negative number of up to 64 bits.
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuerCert.getSubjectX500Principal(),
                new BigInteger(64, new SecureRandom()), new Date(now - TimeUnit.MINUTES.toMillis(5)),
                new Date(now + VALIDITY), new X500Principal("CN=" + instanceId), publicKey);
        try {
            addAttribute(builder, License.OID_EXECUTORS, Integer.toString(executors));
            addAttribute(builder, License.OID_OPSCENTER_CLIENT, grantId);
            addAttribute(builder, License.OID_TEST_MASTER, Boolean.toString(testMaster));
            // Without the extended form no user attribute is written, whatever value users holds.
            if (extended) {
                addAttribute(builder, License.OID_USERS, Integer.toString(users));
            }
            return new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
        } catch (OperatorCreationException e) {
            // Failing to build the signer is rethrown as GeneralSecurityException, so callers
            // handle only the declared exception types.
            throw new GeneralSecurityException(e);
        }
    }

    private static void addAttribute(X509v3CertificateBuilder builder, String oid, String value) throws CertIOException {
        // The extension is marked non-critical and holds the value as text. Numbers are written in
        // decimal and flags as "true" or "false".
        builder.addExtension(new ASN1ObjectIdentifier(oid), false, new DERUTF8String(value));
    }
}
