/*
 * Checks how the operations center issues, refreshes, renews and removes the sublicenses held by
 * connected controllers. Each test licenses the operations center, then adds and connects
 * controllers and reads back controllerLicense. Refreshes are driven by onConnected, by onModified
 * followed by awaitTimer, or by the RenewalSource the controller gets over its channel. The
 * assertions cover the certificate's subject and issuer signature, the entitlements and
 * attributes, reuse of the controller's key, expiry windows, parsing of the force-refresh system
 * property, failed installs, and offline controllers.
 */
package com.cloudbees.opscenter.server.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cloudbees.jenkins.plugins.license.RenewalSource;
import com.cloudbees.jenkins.plugins.license.nectar.NectarEntitlement;
import com.cloudbees.jenkins.plugins.license.nectar.NectarUsersEntitlement;
import com.cloudbees.opscenter.server.model.ConnectedMaster;
import com.cloudbees.opscenter.server.model.OperationsCenter.LicensingMode;
import com.cloudbees.opscenter.server.properties.ConnectedMasterLicenseServerProperty.ClientMasterTestInstanceStrategy;
import com.cloudbees.opscenter.server.properties.ConnectedMasterLicenseServerProperty.FixedExecutorsStrategy;
import com.cloudbees.opscenter.server.properties.ConnectedMasterLicenseServerProperty.NoLicensingStrategy;
import com.cloudbees.opscenter.server.sublicensing.SublicenseFactory;
import hudson.license.License;
import hudson.license.LicenseManager;
import hudson.license.RegistrationHandler;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import javax.security.auth.x500.X500Principal;
import jenkins.model.Jenkins;
import org.junit.jupiter.api.Test;

class SublicenseTest extends LicensingTestBase {

    /**
     * Passed to connect the same way as the RenewalSource class name below; with it, the per-user
     * test receives a users entitlement.
     */
    private static final String EXTENDED = "com.cloudbees.jenkins.plugins.license.ExtendedSublicenseProperty";

    @Test
    void connectingControllerGetsSignedSublicenseAndKeepsItsKey() throws Exception {
        License server = licenseOperationsCenter(pool(5, 20, 1, LicensingMode.FULL));
        ConnectedMaster alpha = connect(add("alpha", new FixedExecutorsStrategy(3)), 4);
        ConnectedMaster test = connect(add("test", new ClientMasterTestInstanceStrategy()), 4);

        License issued = controllerLicense(alpha);
        String instanceId = alpha.getChannel().call(LicenseManager::getHudsonIdHash);
        // The subject CN is the instance id hash read on the controller through its channel.
        // verify throws unless the certificate was signed with the operations center's key.
        assertEquals(new X500Principal("CN=" + instanceId), issued.getCert().getSubjectX500Principal());
        issued.getCert().verify(server.getCert().getPublicKey());
        // The fixed strategy grants 3 executors even though the controller connects with 4.
        assertEquals(3, issued.getProperty(NectarEntitlement.class).executors);
        assertEquals(alpha.getGrantId(), issued.getStringAttribute(License.OID_OPSCENTER_CLIENT));
        assertEquals("false", issued.getStringAttribute(License.OID_TEST_MASTER));
        // Attributes are compared as the strings "false" and "true". The test instance gets 5
        // executors, not the 4 it connected with.
        assertEquals("true", controllerLicense(test).getStringAttribute(License.OID_TEST_MASTER));
        assertEquals(5, controllerLicense(test).getProperty(NectarEntitlement.class).executors);

        // A reconnect issues a new certificate but keeps the private key already on the
        // controller.
        alpha.onConnected(alpha.getChannel());
        License again = controllerLicense(alpha);
        assertNotEquals(issued.getCert(), again.getCert());
        assertEquals(issued.getPrivateKey(), again.getPrivateKey());
    }

    @Test
    void perUserSublicenseCarriesTheUserLimit() throws Exception {
        licenseOperationsCenter(new NectarUsersEntitlement(50), pool(5, 20, 0, LicensingMode.FULL));
        ConnectedMaster alpha = connect(add("alpha", null), 4, EXTENDED);

        License issued = controllerLicense(alpha);
        // The users limit of 50 comes from the operations center's entitlement, and the executor
        // entitlement is 0.
        assertEquals(50, issued.getProperty(NectarUsersEntitlement.class).users);
        assertEquals(0, issued.getProperty(NectarEntitlement.class).executors);
    }

    @Test
    void configurationChangeRefreshesOnlyWhenNeeded() throws Exception {
        licenseOperationsCenter(pool(5, 20, 0, LicensingMode.FULL));
        ConnectedMaster alpha = connect(add("alpha", new FixedExecutorsStrategy(3)), 4);
        X509Certificate first = controllerLicense(alpha).getCert();

        // onModified with no configuration change keeps the same certificate after the timer runs;
        // only the strategy change below triggers a refresh.
        alpha.onModified();
        awaitTimer();
        assertEquals(first, controllerLicense(alpha).getCert());

        property(alpha).setStrategy(new FixedExecutorsStrategy(6));
        alpha.onModified();
        awaitTimer();
        assertEquals(6, controllerLicense(alpha).getProperty(NectarEntitlement.class).executors);
    }

    @Test
    void renewalSourceIsPublishedAndRenewsWhenCalled() throws Exception {
        licenseOperationsCenter(pool(5, 20, 0, LicensingMode.FULL));
        ConnectedMaster alpha = connect(add("alpha", new FixedExecutorsStrategy(2)), 2, RenewalSource.class.getName());
        // The controller finds the renewal service as a property of its channel. Its future gives
        // true once the changed strategy of 3 executors is in the license.
        RenewalSource source = (RenewalSource) alpha.getChannel().getProperty(RenewalSource.class);
        assertNotNull(source);

        property(alpha).setStrategy(new FixedExecutorsStrategy(3));
        assertTrue(source.submitRequest().get());
        assertEquals(3, controllerLicense(alpha).getProperty(NectarEntitlement.class).executors);

        // After licenseOperationsCenter is called with no arguments, a reconnect no longer
        // publishes a RenewalSource.
        licenseOperationsCenter();
        alpha.onConnected(alpha.getChannel(), RenewalSource.class.getName());
        assertNull(alpha.getChannel().getProperty(RenewalSource.class));
    }

    @Test
    void noLicenseStrategyPurgesOnlyIssuedLicenseAndReleasingRemovesIt() throws Exception {
        licenseOperationsCenter(pool(5, 20, 0, LicensingMode.FULL));
        ConnectedMaster alpha = connect(add("alpha", null), 2);
        assertNotNull(controllerLicense(alpha));

        // Switching to NoLicensingStrategy removes the sublicense the operations center issued.
        // The controller's servlet context then holds a RegistrationHandler under "app".
        property(alpha).setStrategy(new NoLicensingStrategy());
        alpha.onModified();
        awaitTimer();
        assertNull(controllerLicense(alpha));
        assertInstanceOf(RegistrationHandler.class, alpha.getChannel().call(() -> Jenkins.get().servletContext.getAttribute("app")));

        // A self-signed license (issuer and subject are both CN=own), valid for 30 days. It is
        // installed on the controller so that its survival under NoLicensingStrategy can be
        // checked.
        KeyPair pair = SublicenseFactory.generateKeyPair();
        X500Principal own = new X500Principal("CN=own");
        License independent = new License(pair.getPrivate(),
                certificate(own, pair.getPublic(), own, pair.getPrivate(), TimeUnit.DAYS.toMillis(30), Map.of()),
                new NectarEntitlement(4, false));
        alpha.getChannel().call(() -> {
            LicenseManager.getInstance().installForTest(independent, null);
            return null;
        });
        alpha.onModified();
        awaitTimer();
        assertSame(independent, controllerLicense(alpha));

        // onReleasing removes even the independently installed license.
        alpha.onReleasing();
        assertNull(controllerLicense(alpha));
    }

    @Test
    void forceRefreshSystemProperty() {
        // An absent property reads as true, "TRUE" also reads as true, and "yes" reads as false.
        // The finally block re-reads with the property cleared, so later tests start from the
        // absent case.
        String name = ConnectedMasterLicenseServerProperty.class.getName() + ".FORCE_SUBLICENSE_REFRESH";
        try {
            System.clearProperty(name);
            ConnectedMasterLicenseServerProperty.readForceSublicenseRefreshSystemProp();
            assertTrue(ConnectedMasterLicenseServerProperty.FORCE_SUBLICENSE_REFRESH);
            System.setProperty(name, "TRUE");
            ConnectedMasterLicenseServerProperty.readForceSublicenseRefreshSystemProp();
            assertTrue(ConnectedMasterLicenseServerProperty.FORCE_SUBLICENSE_REFRESH);
            System.setProperty(name, "yes");
            ConnectedMasterLicenseServerProperty.readForceSublicenseRefreshSystemProp();
            assertFalse(ConnectedMasterLicenseServerProperty.FORCE_SUBLICENSE_REFRESH);
        } finally {
            System.clearProperty(name);
            ConnectedMasterLicenseServerProperty.readForceSublicenseRefreshSystemProp();
        }
    }

    @Test
    void expiryWindowsDecideTheRefresh() throws Exception {
        License server = licenseOperationsCenter(pool(5, 20, 0, LicensingMode.FULL));
        ConnectedMaster alpha = connect(add("alpha", new FixedExecutorsStrategy(2)), 2);
        X500Principal subject = controllerLicense(alpha).getCert().getSubjectX500Principal();
        KeyPair pair = SublicenseFactory.generateKeyPair();
        // expired, before the next check, under the minimum, soon, not soon
        Map<Long, Boolean> refreshedAfterHours = Map.of(-1L, true, 1L, true, 5L, true, 9L, true, 20L, false);
        for (Map.Entry<Long, Boolean> window : refreshedAfterHours.entrySet()) {
            X509Certificate cert = certificate(subject, pair.getPublic(), server.getCert().getSubjectX500Principal(),
                    server.getPrivateKey(), TimeUnit.HOURS.toMillis(window.getKey()),
                    Map.of(License.OID_OPSCENTER_CLIENT, alpha.getGrantId(), License.OID_TEST_MASTER, "false"));
            License installed = new License(pair.getPrivate(), cert, new NectarEntitlement(2, true));
            alpha.getChannel().call(() -> {
                LicenseManager.getInstance().installForTest(installed, null);
                return null;
            });
            alpha.onModified();
            awaitTimer();
            // The message carries the hours so that a failure names its window.
            assertEquals(window.getValue(), !cert.equals(controllerLicense(alpha).getCert()), window.getKey() + " hours");
        }
    }

    @Test
    void undecodableKeyOnControllerIsReplacedByNewPair() throws Exception {
        licenseOperationsCenter(pool(5, 20, 0, LicensingMode.FULL));
        ConnectedMaster alpha = connect(add("alpha", new FixedExecutorsStrategy(2)), 2);
        License first = controllerLicense(alpha);
        alpha.getChannel().call(() -> {
            // The existing license is reinstalled with a key string that cannot be decoded. The
            // reconnect then gives the controller a different private key and logs the decoding
            // error.
            LicenseManager.getInstance().installForTest(first, "not a key");
            return null;
        });

        alpha.onConnected(alpha.getChannel());
        assertNotEquals(first.getPrivateKey(), controllerLicense(alpha).getPrivateKey());
        assertTrue(alpha.getLog().contains("Error decoding license"));
    }

    @Test
    void refusedInstallFailsTheCheckAndKeepsItDue() throws Exception {
        KeyPair other = SublicenseFactory.generateKeyPair();
        License server = licenseOperationsCenter(pool(5, 20, 0, LicensingMode.FULL));
        // The operations center's own license is reinstalled with a private key from another pair
        // than the one in its certificate. Issuing to alpha then fails to install, the alert turns
        // active, and the check still lists a controller as never checked.
        LicenseManager.getInstance().installForTest(new License(other.getPrivate(), server.getCert(),
                pool(5, 20, 0, LicensingMode.FULL)), null);
        ConnectedMaster alpha = connect(add("alpha", null), 2);

        assertNull(controllerLicense(alpha));
        assertTrue(alpha.getLog().contains("Could not install license key and certificate"));
        assertTrue(alert().isActive());
        assertTrue(runPeriodicCheck().contains("Never checked"));
    }

    @Test
    void offlineControllerIsToleratedForADay() throws Exception {
        licenseOperationsCenter(pool(5, 20, 0, LicensingMode.FULL));
        ConnectedMaster checked = connect(add("checked", null), 2);
        ConnectedMaster never = add("never", null);
        // checked had a license before going offline, while never was added and never connected;
        // after the timer, only never is counted as failed.
        checked.onDisconnected();

        checked.onModified();
        never.onModified();
        awaitTimer();
        assertTrue(alert().isActive());
        assertEquals("Sub-license check failed for 1 controllers: never", alert().getStatus());
    }
}
