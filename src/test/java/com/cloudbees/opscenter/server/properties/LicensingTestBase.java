/*
 * Provides a fresh operations center for each test, plus helpers used in a fixed order. First
 * install a license on the operations center, then add controllers carrying a license server
 * property and an optional strategy. Next connect them over channels to their own instances with a
 * given executor count, then inspect the results through property, controllerLicense,
 * runPeriodicCheck or alert. Certificates are built by hand for self-signed licenses, and
 * awaitTimer and await cover work that finishes asynchronously.
 */
package com.cloudbees.opscenter.server.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cloudbees.opscenter.server.license.OperationsCenterEntitlement;
import com.cloudbees.opscenter.server.model.ConnectedMaster;
import com.cloudbees.opscenter.server.model.OperationsCenter.LicensingCount;
import com.cloudbees.opscenter.server.model.OperationsCenter.LicensingMode;
import com.cloudbees.opscenter.server.sublicensing.SublicenseFactory;
import hudson.ExtensionList;
import hudson.license.License;
import hudson.license.LicenseManager;
import hudson.license.LicenseProperty;
import hudson.remoting.Channel;
import hudson.util.StreamTaskListener;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import javax.security.auth.x500.X500Principal;
import jenkins.model.Jenkins;
import jenkins.util.Timer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeEach;

/**
 * A fresh operations center for each test, with controllers connected over channels to their own instances.
 */
public abstract class LicensingTestBase {
    /**
     * The counter is shared across tests in the JVM, so each installed license gets an issuer name
     * not used before, such as "CN=Test issuer 3".
     */
    private static final AtomicInteger ISSUERS = new AtomicInteger();

    protected Jenkins oc;

    @BeforeEach
    void startOperationsCenter() {
        // A new instance replaces the field before every test, so no items or controllers carry
        // over.
        oc = new Jenkins(2);
        oc.start();
    }

    protected ConnectedMaster add(String name, ConnectedMasterLicenseServerProperty.LicenseStrategy strategy) {
        ConnectedMaster master = new ConnectedMaster(oc, name);
        ConnectedMasterLicenseServerProperty property = new ConnectedMasterLicenseServerProperty();
        // A null strategy leaves the property's default strategy in place.
        if (strategy != null) {
            property.setStrategy(strategy);
        }
        // The property is attached before the item is registered. The controller stays offline
        // until connect is called.
        master.addProperty(property);
        oc.putItem(master);
        return master;
    }

    protected static ConnectedMaster connect(ConnectedMaster master, int executors, String... capabilities) {
        // The channel is named after the controller, and its far end is a new instance with the
        // given executor count. Capabilities are passed through unchanged.
        master.onConnected(new Channel(master.getName(), new Jenkins(executors)), capabilities);
        return master;
    }

    protected static ConnectedMasterLicenseServerProperty property(ConnectedMaster master) {
        return master.getProperties().get(ConnectedMasterLicenseServerProperty.class);
    }

    protected static OperationsCenterEntitlement pool(int masters, int executors, int testMasters, LicensingMode mode) {
        return new OperationsCenterEntitlement(new LicensingCount(masters, executors, testMasters), mode);
    }

    /** Installs on the operations center a license of a new issuer, through the test-only install. */
    protected static License licenseOperationsCenter(LicenseProperty... properties) throws Exception {
        KeyPair pair = SublicenseFactory.generateKeyPair();
        X500Principal name = new X500Principal("CN=Test issuer " + ISSUERS.incrementAndGet());
        // The certificate is self-signed: subject and issuer share the name, it is signed with its
        // own private key, it is valid for 365 days, and it has no attributes. The given
        // properties travel in the License itself.
        License license = new License(pair.getPrivate(),
                certificate(name, pair.getPublic(), name, pair.getPrivate(), TimeUnit.DAYS.toMillis(365), Map.of()), properties);
        LicenseManager.getInstance().installForTest(license, null);
        return license;
    }

    protected static X509Certificate certificate(X500Principal subject, PublicKey key, X500Principal issuer, PrivateKey signer,
                                                 long validMillis, Map<String, String> attributes) throws Exception {
        long now = System.currentTimeMillis();
        // The serial is the current time in milliseconds. Validity starts two days before now and
        // lasts validMillis from now.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(now),
                new Date(now - TimeUnit.DAYS.toMillis(2)), new Date(now + validMillis), subject, key);
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            // Each attribute is written as a non-critical UTF-8 string extension, the same
            // encoding that SublicenseFactory uses.
            builder.addExtension(new ASN1ObjectIdentifier(attribute.getKey()), false, new DERUTF8String(attribute.getValue()));
        }
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
    }

    protected static License controllerLicense(ConnectedMaster master) throws Exception {
        // The lookup runs through the channel on the controller's own instance, so it returns that
        // side's license. The controller must be connected, because getChannel is null otherwise.
        return master.getChannel().call(() -> LicenseManager.getInstance().getParsed());
    }

    /** Waits for the checks that a configuration change hands to the timer. */
    protected static void awaitTimer() throws Exception {
        // Waits until an empty task submitted after the pending ones has completed.
        Timer.get().submit(() -> { }).get();
    }

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to 20 seconds, then fails with an AssertionError.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Condition not met in time");
            }
            Thread.sleep(50);
        }
    }

    protected static String runPeriodicCheck() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Runs the periodic check with a listener that captures its output, and returns that log
        // text.
        ExtensionList.lookupSingleton(ConnectedMasterLicenseServerProperty.PeriodicWorkImpl.class).execute(new StreamTaskListener(out));
        return out.toString();
    }

    protected static ConnectedMasterLicenseServerProperty.LicensingAlert alert() {
        // Assumes the alert source's first condition is the LicensingAlert.
        return (ConnectedMasterLicenseServerProperty.LicensingAlert)
                ExtensionList.lookupSingleton(ConnectedMasterLicenseServerProperty.AlertSource.class).getConditions().get(0);
    }

    protected static void assertCount(int masters, int executors, int testMasters, LicensingCount count) {
        // The comparison uses toString, which includes users. The expected count has 0 users, so
        // any nonzero user count in the given count fails.
        assertEquals(new LicensingCount(masters, executors, testMasters).toString(), count.toString());
    }
}
